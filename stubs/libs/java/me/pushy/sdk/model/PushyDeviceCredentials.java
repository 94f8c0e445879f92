// Stand-in for Pushy's PushyDeviceCredentials: the device token of this registration.
package me.pushy.sdk.model;

public class PushyDeviceCredentials {
    public String token;

    public PushyDeviceCredentials(String token) {
        this.token = token;
    }
}
