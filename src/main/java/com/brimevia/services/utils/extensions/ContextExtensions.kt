/*
 * Reads device facts from a Context: whether the active network is connected, the upper-cased MAC
 * address (colons removed) of the interface named in resources, and the serial number.
 */
package com.brimevia.services.utils.extensions

import android.content.Context
import android.net.ConnectivityManager
import com.brimevia.services.R
import com.brimevia.services.utils.NetworkUtils
import com.brimevia.services.utils.Utils
import java.util.Locale

val Context.hasInternet: Boolean
    get() {
        // A missing ConnectivityManager or no active network yields false rather than null.
        return (getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.activeNetworkInfo?.isConnected
            ?: false
    }
val Context.macAddress: String
    get() = NetworkUtils.getMacAddress(getString(R.string.mac_network_interface)).replace(":", "")
        .uppercase(Locale.getDefault())
val Context.serialNumber: String
    get() = Utils.getSerialNumber(this)
