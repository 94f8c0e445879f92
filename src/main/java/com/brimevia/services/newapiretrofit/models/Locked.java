/*
 * Wraps one lock flag with a getter and setter; an instance built with new reads false.
 */
package com.brimevia.services.newapiretrofit.models;

public class Locked {
    private boolean isLocked;

    public boolean getIsLocked() {
        return isLocked;
    }

    public void setIsLocked(boolean isLocked) {
        this.isLocked = isLocked;
    }
}
