package com.android.devicecontrol.core.addons

interface IHardware<Hardware> {
    val hardware: Hardware
        get() = TODO("Not yet implemented")

    /**
     * The power switch and the three CEC options travel together in one suspending call.
     */
    suspend fun controlHdmiCec(
        on: Boolean,
        oneKeyPlay: Boolean,
        oneKeyPowerOff: Boolean,
        autoLanguage: Boolean
    ) {
        TODO("Not yet implemented")
    }

    suspend fun isHdmiCecOn(): Boolean {
        TODO("Not yet implemented")
    }

    suspend fun isHdmiCablePlugged(): Boolean {
        TODO("Not yet implemented")
    }

    suspend fun currentResolution(): String {
        TODO("Not yet implemented")
    }

    fun setResolution(resolution: String) {
        TODO("Not yet implemented")
    }

    fun destroy() {
        TODO("Not yet implemented")
    }
}
