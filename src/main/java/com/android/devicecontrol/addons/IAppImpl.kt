package com.android.devicecontrol.addons

import android.content.Context
import com.android.devicecontrol.core.addons.IApp
import com.brimevia.services.newapiretrofit.models.AppData

/**
 * The interface's type arguments are App and AppData, so this wrapper exposes the concrete App and
 * takes AppData lists.
 */
class IAppImpl(context: Context) : IApp<App, AppData> {

    override val app = App()

    init {
        app.init(context)
    }

    override fun destroy() {
        app.destroy()
    }

    override fun setSendDeviceStatusFunc(block: () -> Unit) {
        app.setSendDeviceStatusFunc(block)
    }

    override suspend fun install(
        actionId: String, fileSize: Int,
        packageName: String, url: String
    ) {
        // App.install takes url first and actionId last, the reverse of this interface's order;
        // keep the mapping aligned.
        app.install(url, packageName, fileSize, actionId)
    }

    override suspend fun installOrUpdate(apkUrls: List<AppData>) {
        app.installOrUpdate(apkUrls)
    }

    override suspend fun uninstall(actionId: String, packageName: String) {
        // Arguments are swapped: packageName before actionId.
        app.uninstall(packageName, actionId)
    }
}
