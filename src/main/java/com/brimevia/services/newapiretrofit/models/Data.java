/*
 * Reply of the handshake and refresh endpoints: the session id plus lock flag, grace period and
 * timeout.
 */
package com.brimevia.services.newapiretrofit.models;

public class Data {
    private String id;
    /**
     * Boxed types let a missing value stay null instead of defaulting to false or 0.
     */
    private Boolean lock;
    private Integer gracePeriod; // days
    private Integer timeout; // minutes

    public String getId() {
        return id;
    }

    public Boolean getLock() {
        return lock;
    }

    public Integer getGracePeriod() {
        return gracePeriod;
    }

    public Integer getTimeout() {
        return timeout;
    }
}
