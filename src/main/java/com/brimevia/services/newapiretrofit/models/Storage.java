/*
 * Holds a volume's total and available size in bytes, as Utils.getExternalStorage3 fills them from
 * StatFs.
 */
package com.brimevia.services.newapiretrofit.models;

public class Storage {
    private long total;
    private long available;

    public void setTotal(long total) {
        this.total = total;
    }

    public void setAvailable(long available) {
        this.available = available;
    }
}
