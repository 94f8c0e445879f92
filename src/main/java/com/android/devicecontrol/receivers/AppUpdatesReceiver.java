/*
 * Routes app-install broadcasts to two outside handlers. Install and self-update requests carry a
 * list of AppData that is handed to installAppsFunc. Installer result broadcasts are forwarded to
 * the App addon. The base class registers the single inner receiver for the actions passed to
 * super, requires the TRIGGER_APP_UPDATE permission of senders, and runs onReceive on its own
 * handler thread.
 */
package com.android.devicecontrol.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.util.Log;

import com.android.devicecontrol.addons.App;
import com.brimevia.services.newapiretrofit.models.AppData;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class AppUpdatesReceiver extends BaseReceiver {
    private static final String TAG = "AppUpdatesReceiver";
    private static final String TRIGGER_APP_UPDATE = "com.android.devicecontrol.TRIGGER_APP_UPDATE";

    private App appAddon;
    private final Function1<List<AppData>, Unit> installAppsFunc;

    public AppUpdatesReceiver(App appAddon, Function1<List<AppData>, Unit> installAppsFunc) {
        // The first argument is the permission a sender must hold. The same string is also the
        // first action, so a TRIGGER_APP_UPDATE broadcast is admitted but matches no branch in
        // onReceive and is only logged.
        super(TRIGGER_APP_UPDATE, TRIGGER_APP_UPDATE, "SESSION_API_PACKAGE_INSTALLED", "SESSION_API_PACKAGE_UNINSTALLED", "INSTALL_OR_UPDATE_APPS", "SELF_UPDATE");
        this.appAddon = appAddon;
        this.installAppsFunc = installAppsFunc;
    }

    @Override
    protected BroadcastReceiver getBroadcastReceiver() {
        return receiver;
    }

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null) {
                Log.i(TAG, "received action: " + intent.getAction());
                if(intent.getAction().equals("SELF_UPDATE") || intent.getAction().equals("INSTALL_OR_UPDATE_APPS")) {
                    // The packages come under the "EXTRA_APK_URL" key even though the list holds
                    // AppData objects. A missing or empty list, or a null installAppsFunc, skips
                    // the install call.
                    List<AppData> packages = intent.getParcelableArrayListExtra("EXTRA_APK_URL");
                    if (packages != null && !packages.isEmpty() && installAppsFunc != null) {
                        installAppsFunc.invoke(packages);
                    }
                } else if (intent.getAction().equals("SESSION_API_PACKAGE_INSTALLED") || intent.getAction().equals("SESSION_API_PACKAGE_UNINSTALLED")) {
                    // A missing status extra defaults to STATUS_FAILURE, so a result broadcast
                    // without one is passed on as a failure.
                    int extra = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
                    String packageName = intent.getStringExtra("EXTRA_PACKAGE_NAME");
                    Log.i(TAG, "Received extra: " + extra + " " + packageName);
                    // Results reach the addon only when one was supplied to the constructor.
                    // EXTRA_IS_COMMAND, false by default, chooses between showResult and
                    // processInstallationResult, and only the latter receives the package name.
                    if ((intent.getAction().equals("SESSION_API_PACKAGE_INSTALLED") || intent.getAction().equals("SESSION_API_PACKAGE_UNINSTALLED")) && appAddon != null) {
                        boolean isCommand = intent.getBooleanExtra("EXTRA_IS_COMMAND", false);
                        if (isCommand) {
                            appAddon.showResult(intent.getAction(), extra);
                        } else {
                            appAddon.processInstallationResult(intent.getAction(), extra, packageName);
                        }
                    }
                }
            }
        }
    };
}
