package com.android.devicecontrol.core.addons

/**
 * AppData has no bound and may be nullable, while App must be non-null through its Any bound.
 */
interface IApp<App : Any, AppData> {

    val app: App
        get() {
            throw NotImplementedError("An operation is not implemented: Not yet implemented")
        }

    fun destroy() {
        throw NotImplementedError("An operation is not implemented: Not yet implemented")
    }

    fun setSendDeviceStatusFunc(block: () -> Unit) {
        throw NotImplementedError("An operation is not implemented: Not yet implemented")
    }

    /**
     * Parameters are listed alphabetically; implementations may forward them in another order, as
     * IAppImpl does.
     */
    suspend fun install(
        actionId: String,
        fileSize: Int,
        packageName: String,
        url: String
    ) {
        throw NotImplementedError("An operation is not implemented: Not yet implemented")
    }

    suspend fun installOrUpdate(apkUrls: List<AppData>) {
        throw NotImplementedError("An operation is not implemented: Not yet implemented")
    }

    suspend fun uninstall(actionId: String, packageName: String) {
        throw NotImplementedError("An operation is not implemented: Not yet implemented")
    }
}
