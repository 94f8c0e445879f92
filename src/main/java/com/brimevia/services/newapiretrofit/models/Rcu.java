/*
 * Holds one battery integer, set only through its setter.
 */
package com.brimevia.services.newapiretrofit.models;

public class Rcu {
    private int battery;

    public void setBattery(int battery) {
        this.battery = battery;
    }
}
