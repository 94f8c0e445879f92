/*
 * Holds a mobile-link snapshot: SIM state, operator, roaming, mcc and mnc as strings, two
 * MobileNetworkType values, and the same availability, status, address and traffic counter fields
 * that Ethernet carries. Every field is write-only through setters.
 */
package com.brimevia.services.newapiretrofit.models;

public class Mobile {
    private String simState;
    private String operator;
    /**
     * isRoaming is held as a String, not a boolean, so callers pass text and the serialized form
     * keeps it as text.
     */
    private String isRoaming;
    /**
     * network and networkType share one enum type but are separate fields with separate setters;
     * setting one leaves the other untouched, possibly still null.
     */
    private MobileNetworkType network;
    private MobileNetworkType networkType;
    private String mcc;
    private String mnc;
    private boolean isAvailable;
    private int status;
    private String macAddress;
    private long rxBytes;
    private long txBytes;
    private long rxPackageErrors;
    private long txPackageErrors;
    private String ipAddress;

    public void setSimState(String simState) {
        this.simState = simState;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public void setIsRoaming(String isRoaming) {
        this.isRoaming = isRoaming;
    }

    public void setNetwork(MobileNetworkType network) {
        this.network = network;
    }

    public void setNetworkType(MobileNetworkType networkType) {
        this.networkType = networkType;
    }

    public void setMcc(String mcc) {
        this.mcc = mcc;
    }

    public void setMnc(String mnc) {
        this.mnc = mnc;
    }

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
