/*
 * Groups Ethernet, Mobile, Vpn, Wireless and Internet snapshots. toString has Gson serialize the
 * nested objects too, so one call yields the full network picture as JSON, with unset sections
 * left out.
 */
package com.brimevia.services.newapiretrofit.models;

import com.google.gson.Gson;

public class Network {
    private Ethernet ethernet;
    private Mobile mobile;
    private Vpn vpn;
    private Wireless wireless;
    private Internet internet;

    public void setEthernet(Ethernet ethernet) {
        this.ethernet = ethernet;
    }

    public void setMobile(Mobile mobile) {
        this.mobile = mobile;
    }

    public void setVpn(Vpn vpn) {
        this.vpn = vpn;
    }

    public void setWireless(Wireless wireless) {
        this.wireless = wireless;
    }

    public void setInternet(Internet internet) {
        this.internet = internet;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
