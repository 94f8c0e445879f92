/*
 * Two maps, receive and transmit, that start empty and are filled by whatever parses the counters.
 * The getters return the live maps, not copies, so writes through them change this object.
 */
package com.brimevia.services.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Counters of one interface from /proc/net/dev, keyed by that file's column names ("bytes",
 * "packets", "errs", "drop", ...), receive side and transmit side.
 */
public class NetworkStats {

    private final Map<String, Long> rxInfo = new HashMap<>();
    private final Map<String, Long> txInfo = new HashMap<>();

    public Map<String, Long> getRxInfo() {
        return rxInfo;
    }

    public Map<String, Long> getTxInfo() {
        return txInfo;
    }
}
