/*
 * Ids rise from 1 for ALPHA to 4 for STABLE, each being the ordinal plus one.
 */
package com.brimevia.wbclibrary.connector

/**
 * The release cycles (early programs) a device can follow; id is the backend's.
 */
enum class ReleaseCycle(val id: Int) {
    ALPHA(1),
    BETA(2),
    RC(3),
    STABLE(4)
}
