/*
 * Holds one status integer, set only through its setter.
 */
package com.brimevia.services.newapiretrofit.models;

public class SocketStatus {
    private int status;

    public void setStatus(int status) {
        this.status = status;
    }
}
