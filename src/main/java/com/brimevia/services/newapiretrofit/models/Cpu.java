/*
 * Outgoing CPU summary of temperature, core count and a list of CoresItem; totalCores is set on
 * its own and is not derived from the list size.
 */
package com.brimevia.services.newapiretrofit.models;

import java.util.List;

public class Cpu {
    private int temperature;
    private int totalCores;
    private List<CoresItem> cores;

    public void setTemperature(int temperature) {
        this.temperature = temperature;
    }

    public void setTotalCores(int totalCores) {
        this.totalCores = totalCores;
    }

    public void setCores(List<CoresItem> cores) {
        this.cores = cores;
    }
}
