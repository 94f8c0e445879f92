/*
 * Holds a public IP, a connectivity flag and integer download and upload bandwidth figures,
 * written through setters with no way to read them back in this class.
 */
package com.brimevia.services.newapiretrofit.models;

public class Internet {
    private String publicIp;
    private boolean isConnected;
    private int downloadBandwidth;
    private int uploadBandwidth;

    public void setPublicIp(String publicIp) {
        this.publicIp = publicIp;
    }

    public void setIsConnected(boolean isConnected) {
        this.isConnected = isConnected;
    }

    public void setDownloadBandwidth(int downloadBandwidth) {
        this.downloadBandwidth = downloadBandwidth;
    }

    public void setUploadBandwidth(int uploadBandwidth) {
        this.uploadBandwidth = uploadBandwidth;
    }
}
