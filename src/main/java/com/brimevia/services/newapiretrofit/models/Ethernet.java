/*
 * Holds a wired-link snapshot: an availability flag, a status integer, MAC and IP address strings,
 * and receive and transmit byte and error counters. All fields are write-only through setters, and
 * the same set appears in Mobile.
 */
package com.brimevia.services.newapiretrofit.models;

public class Ethernet {
    private boolean isAvailable;
    private int status;
    private String macAddress;
    /**
     * The counters are long, so byte totals beyond Integer.MAX_VALUE, roughly 2.1 billion, fit
     * without wrapping negative.
     */
    private long rxBytes;
    private long txBytes;
    private long rxPackageErrors;
    private long txPackageErrors;
    private String ipAddress;

    public void setIsAvailable(boolean isAvailable) {
        this.isAvailable = isAvailable;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setRxBytes(long rxBytes) {
        this.rxBytes = rxBytes;
    }

    public void setTxBytes(long txBytes) {
        this.txBytes = txBytes;
    }

    public void setRxPackageErrors(long rxPackageErrors) {
        this.rxPackageErrors = rxPackageErrors;
    }

    public void setTxPackageErrors(long txPackageErrors) {
        this.txPackageErrors = txPackageErrors;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }
}
