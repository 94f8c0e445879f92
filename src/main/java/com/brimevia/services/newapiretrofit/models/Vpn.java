/*
 * Describes the VPN state: whether one is available, its type and status as raw ints, and its
 * addresses as a single string, all set through write-only setters.
 */
package com.brimevia.services.newapiretrofit.models;

public class Vpn {
    private boolean isAvailable;
    private int type;
    private int status;
    private String addresses;

    public void setIsAvailable(boolean isAvailable) {
        this.isAvailable = isAvailable;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setAddresses(String addresses) {
        this.addresses = addresses;
    }
}
