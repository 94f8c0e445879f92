/*
 * Reply of the pairing endpoint, carrying only the pairing code.
 */
package com.brimevia.services.newapiretrofit.models;

public class DataPairing {
    private String pairingCode;

    public String getPairingCode() {
        return pairingCode;
    }
}
