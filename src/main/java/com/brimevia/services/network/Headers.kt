/*
 * Header names are held in value, so build header maps with value, not the constant name.
 */
package com.brimevia.services.network

/**
 * Request header names the backend identifies the device by.
 */
enum class Headers(val value: String) {
    MAC_ADDRESS("Mac-Address"),
    SERIAL_NUMBER("Serial-Number")
}
