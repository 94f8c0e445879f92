/*
 * Groups Storage, Memory, Cpu and Rcu snapshots. toString serializes the nested objects with Gson,
 * so the Rcu appears under the field name remote.
 */
package com.brimevia.services.newapiretrofit.models;

import com.google.gson.Gson;

public class Resources {
    private Storage storage;
    private Memory memory;
    private Cpu cpu;
    private Rcu remote;

    public void setStorage(Storage storage) {
        this.storage = storage;
    }

    public void setMemory(Memory memory) {
        this.memory = memory;
    }

    public void setCpu(Cpu cpu) {
        this.cpu = cpu;
    }

    public void setRemote(Rcu remote) {
        this.remote = remote;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
