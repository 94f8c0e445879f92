package com.android.devicecontrol.core.addons

/**
 * Every member has a default that throws NotImplementedError, so an implementation overrides only
 * what it supports and any other call fails at runtime, not at compile time.
 */
interface IAndroidSystem<AndroidSystem : Any> {

    /**
     * Reading this property without an override throws too, so an implementation must override it
     * before callers use it.
     */
    val androidSystem: AndroidSystem
        get() {
            throw NotImplementedError("An operation is not implemented: Not yet implemented")
        }

    fun destroy() {
        throw NotImplementedError("An operation is not implemented: Not yet implemented")
    }

    /**
     * The default throws rather than ignoring the callback, so even registering one needs an
     * override.
     */
    fun setCheckLockStatusFunc(block: () -> Unit) {
        throw NotImplementedError("An operation is not implemented: Not yet implemented")
    }

    suspend fun getScreenshot(): String?  {
        throw NotImplementedError("An operation is not implemented: Not yet implemented")
    }

    suspend fun tapScreen(x: Int, y: Int): Boolean  {
        throw NotImplementedError("An operation is not implemented: Not yet implemented")
    }

    suspend fun inputText(text: String): Boolean  {
        throw NotImplementedError("An operation is not implemented: Not yet implemented")
    }

    suspend fun clearInputText(length: Int)  {
        throw NotImplementedError("An operation is not implemented: Not yet implemented")
    }

    suspend fun triggerVirtualKeyPress(keyCode: Int, isLongPress: Boolean): Boolean  {
        throw NotImplementedError("An operation is not implemented: Not yet implemented")
    }

    suspend fun executeCommand(command: String): Pair<Boolean, String>  {
        throw NotImplementedError("An operation is not implemented: Not yet implemented")
    }

    suspend fun executeAdbCommand(command: String): Boolean  {
        throw NotImplementedError("An operation is not implemented: Not yet implemented")
    }

    suspend fun getLogs(lineNumbers: Int): String?  {
        throw NotImplementedError("An operation is not implemented: Not yet implemented")
    }

    suspend fun setVolume(volume: Int): Boolean  {
        throw NotImplementedError("An operation is not implemented: Not yet implemented")
    }

    suspend fun volumeInfo(): Any?  {
        throw NotImplementedError("An operation is not implemented: Not yet implemented")
    }

    suspend fun displayOnOff(): Boolean  {
        throw NotImplementedError("An operation is not implemented: Not yet implemented")
    }

    /**
     * Not suspending, unlike displayOnOff, so it can be called outside a coroutine.
     */
    fun isDisplayOn(): Boolean  {
        throw NotImplementedError("An operation is not implemented: Not yet implemented")
    }

    suspend fun connectToWifiNetwork(ssid: String): Boolean  {
        throw NotImplementedError("An operation is not implemented: Not yet implemented")
    }

    /**
     * Parameters are in alphabetical order, not ssid first; named arguments avoid mixing up these
     * three Strings.
     */
    suspend fun addNewWifiConfiguration(password: String, security: String, ssid: String): Boolean  {
        throw NotImplementedError("An operation is not implemented: Not yet implemented")
    }

    suspend fun deleteAppData(packageName: String): Boolean  {
        throw NotImplementedError("An operation is not implemented: Not yet implemented")
    }

    suspend fun doFactoryReset()  {
        throw NotImplementedError("An operation is not implemented: Not yet implemented")
    }

    suspend fun reboot(recovery: Boolean)  {
        throw NotImplementedError("An operation is not implemented: Not yet implemented")
    }

    /**
     * goHome, triggerUpdate and launchApplication are plain functions and can be called outside a
     * coroutine.
     */
    fun goHome()  {
        throw NotImplementedError("An operation is not implemented: Not yet implemented")
    }

    fun triggerUpdate()  {
        throw NotImplementedError("An operation is not implemented: Not yet implemented")
    }

    fun launchApplication(packageName: String)  {
        throw NotImplementedError("An operation is not implemented: Not yet implemented")
    }

    suspend fun checkSpeedTest(actionId: String)  {
        throw NotImplementedError("An operation is not implemented: Not yet implemented")
    }

}
