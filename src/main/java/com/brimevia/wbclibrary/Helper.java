/*
 * Holds constants that both sides of the connector must agree on, so changing a value breaks the
 * side that was not rebuilt.
 */
package com.brimevia.wbclibrary;

/**
 * Keys and error values shared by IWBCConnector and the app's IWBCService.
 */
public final class Helper {
    // Keys of the JSON appendToStatus stores and the status report carries in its appEndList.
    public static final String BUNDLE_PACKAGE_NAME = "packageName";
    public static final String BUNDLE_DATA = "data";

    // Bundle keys.
    public static final String EXTRA_APPEND = "EXTRA_APPEND";
    public static final String EXTRA_STATUS = "EXTRA_STATUS";

    public static final int GENERIC_ERROR_CODE = -1;
    public static final String GENERIC_ERROR_MESSAGE = "Request to the device control service failed";

    /**
     * The private constructor leaves only the static constants in use.
     */
    private Helper() {
    }
}
