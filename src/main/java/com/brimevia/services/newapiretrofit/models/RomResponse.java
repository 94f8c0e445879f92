/*
 * Wraps a list of Rom entries behind one getter; the shown code never assigns the list.
 */
package com.brimevia.services.newapiretrofit.models;

import java.util.List;

public class RomResponse {
    private List<Rom> roms;

    public List<Rom> getRoms() {
        return roms;
    }
}
