/*
 * Holds a rom number and package path, each set through a setter, the same pair that
 * RebootResponse exposes for reading.
 */
package com.brimevia.services.newapiretrofit.models;

public class RomRegister {
    private String romNumber;
    private String packagePath;

    public void setRomNumber(String romNumber) {
        this.romNumber = romNumber;
    }

    public void setPackagePath(String packagePath) {
        this.packagePath = packagePath;
    }
}
