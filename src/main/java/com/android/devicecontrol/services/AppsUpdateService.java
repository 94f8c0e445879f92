/*
 * Bound service that checks which apps need installing or updating and reports back through an
 * IResponseUpdateCallback. checkAppsToUpdate asks the repository, broadcasts the APK list as
 * INSTALL_OR_UPDATE_APPS and at once returns the count. It also keeps the callback so that later
 * installation results can be relayed. Each result arrives as a start command carrying
 * INSTALLATION_RESULT and becomes a progress count or an error while a client is bound.
 */
package com.android.devicecontrol.services;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.devicecontrol.repository.IRepositoryResponse;
import com.android.devicecontrol.repository.Repository;
import com.android.devicecontrol.utils.Log;
import com.android.devicecontrol.utils.Utils;
import com.brimevia.wbcotalibrary.aidl.IResponseUpdateCallback;
import com.brimevia.wbcotalibrary.aidl.IWBCAppUpdatesService;

import java.util.ArrayList;
import java.util.List;

public class AppsUpdateService extends Service {
    private static final String TAG = "AppsUpdateService";
    /**
     * Static count of successful installs in the current batch, reset to 0 when a new batch is
     * broadcast.
     */
    private static int progress = 0;
    /**
     * Callback from the last successful check, reused for progress reports and cleared in
     * onDestroy.
     */
    private IResponseUpdateCallback iResponseUpdate;
    /**
     * Static flag set in onBind and cleared in onUnbind; results that arrive while it is false
     * stop the service instead of being reported.
     */
    private static boolean isBound = false;

    private IWBCAppUpdatesService.Stub binder = new IWBCAppUpdatesService.Stub() {
        @Override
        public void checkConfigurations(IResponseUpdateCallback iResponseUpdateCallback) throws RemoteException {

        }

        @Override
        public void checkAppsToUpdate(IResponseUpdateCallback iResponseUpdateCallback) throws RemoteException {
            Log.i(TAG, "Checking apps to update...");
            Repository.getInstance().checkAppsToInstallOrUpdate(new IRepositoryResponse() {
                @Override
                public void onSuccess(Object response) {
                    List appsToUpdate = (List) response;
                    Log.i(TAG, "Found " + (appsToUpdate != null ? appsToUpdate.size() : 0) + " apps");
                    // Stored before the list is examined, so even an empty result replaces the
                    // earlier callback.
                    iResponseUpdate = iResponseUpdateCallback;

                    if (appsToUpdate != null && !appsToUpdate.isEmpty()) {
                        // Turns the app list into the APK entries to install; if this comes back
                        // empty, nothing is broadcast and 0 is reported.
                        ArrayList apksToUpdate = Utils.extractApkUrlsToInstall(appsToUpdate, true);
                        Log.i(TAG, "Apps to install: " + apksToUpdate.size());

                        if (!apksToUpdate.isEmpty()) {
                            progress = 0;
                            Log.i(TAG, "Sending broadcast installation...");
                            Intent i = new Intent("INSTALL_OR_UPDATE_APPS");
                            i.putParcelableArrayListExtra("EXTRA_APK_URL", apksToUpdate);
                            sendBroadcast(i);
                        }

                        Log.i(TAG, "Sending result...");
                        try {
                            // The count is reported right after the broadcast, before any install
                            // finishes: for three APKs the client gets 3 here and later onProgress
                            // with 1, 2 and 3.
                            iResponseUpdateCallback.onUpdateResult(apksToUpdate.size());
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Log.i(TAG, "Empty list to send...");
                        try {
                            iResponseUpdateCallback.onUpdateResult(0);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onError(com.brimevia.services.newapiretrofit.models.Error error) {
                    proceedErrorResponse(error, iResponseUpdateCallback);
                }
            });
        }
    };

    private void proceedErrorResponse(com.brimevia.services.newapiretrofit.models.Error error, IResponseUpdateCallback iResponseUpdateCallback) {
        try {
            if (error != null) {
                Log.i(TAG, "Error is not null, sending response...");
                // The status text is parsed to an integer, while a null error is reported with
                // code 0.
                iResponseUpdateCallback.onError(error.getTitle(), Integer.parseInt(error.getStatus()));
            } else {
                Log.i(TAG, "Error is null, sending response...");
                iResponseUpdateCallback.onError("Error is null from API", 0);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "Service started thread: ");

        // Both a bound client and the extra are needed; any other start command, including one
        // after unbinding, stops the service.
        if (isBound && intent.hasExtra("INSTALLATION_RESULT")) {
            Log.i(TAG, "Received installation result: " + intent.getIntExtra("INSTALLATION_RESULT", 0));
            if (iResponseUpdate != null) {
                // Only STATUS_SUCCESS advances progress; any other status is reported as an
                // installation error and leaves the count unchanged.
                if (intent.getIntExtra("INSTALLATION_RESULT", 0) == PackageInstaller.STATUS_SUCCESS) {
                    progress++;
                    try {
                        iResponseUpdate.onProgress(progress);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        iResponseUpdate.onError("Installation error", 0);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "Service destroyed");
        iResponseUpdate = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        Log.i(TAG, "onBind");
        isBound = true;
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(TAG, "onUnbind");
        isBound = false;
        return super.onUnbind(intent);
    }
}
