package com.brimevia.services.data.repository

import java.net.InetAddress
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.apache.commons.net.ntp.NTPUDPClient

class TimeRepository(
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO
) : ITimeRepository {
    /**
     * Asks an NTP server for the current time and returns its transmit timestamp in epoch
     * milliseconds, ignoring round-trip delay. runBlocking lets callers use this as a plain
     * function, but their thread waits until the reply arrives or the query fails.
     */
    override fun getCurrentTime(): Long = runBlocking(dispatcher) {
        val client = NTPUDPClient()
        client.open()
        try {
            client.getTime(InetAddress.getByName(NTP_HOST), NTP_PORT)
        } finally {
            client.close()
        }.message.transmitTimeStamp.time
    }

    companion object {
        const val GOOGLE_HOST = "time.google.com"

        // The NTP server asked, GOOGLE_HOST on the NTP port unless the system properties ntp.host
        // and ntp.port name another.
        val NTP_HOST: String = System.getProperty("ntp.host", GOOGLE_HOST)
        val NTP_PORT: Int = Integer.getInteger("ntp.port", NTPUDPClient.DEFAULT_PORT)
    }

}
