/*
 * Bound service that hands app configurations to clients over the IWBCAppConfigsService interface.
 * It answers a request from the repository's offline copy when one exists, and otherwise from an
 * API call. In both cases the configurations' toString text is delivered in a Bundle under
 * JSON_RESPONSE, and API errors go to the client's onError instead. The lifecycle methods only
 * log, and every bind returns the same binder.
 */
package com.android.devicecontrol.services;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.devicecontrol.repository.IRepositoryResponse;
import com.android.devicecontrol.repository.Repository;
import com.brimevia.services.newapiretrofit.models.AppConfigs;
import com.brimevia.wbcotalibrary.aidl.IResponseAppConfigs;
import com.brimevia.wbcotalibrary.aidl.IWBCAppConfigsService;

public class AppsUpdateConfigsService extends Service {
    private static final String TAG = "AUConfigsService";

    private IWBCAppConfigsService.Stub binder = new IWBCAppConfigsService.Stub() {

        @Override
        public void getAppConfigurations(IResponseAppConfigs iResponseAppConfigs) throws RemoteException {
            // A null offline copy is the only case that triggers the API request.
            AppConfigs appConfigs = Repository.getInstance().loadOfflineAppsConfigs();
            if (appConfigs == null) {
                Log.i(TAG, "No cached app configs, getting from api...");
                Repository.getInstance().getAppsConfigurations(new IRepositoryResponse() {
                    @Override
                    public void onSuccess(Object response) {
                        // The response is taken to be AppConfigs, and its text goes through the
                        // same delivery path as a cached copy.
                        String json = ((AppConfigs) response).toString();
                        Log.i(TAG, "Received app configs: " + json);
                        processResponse(json, iResponseAppConfigs);
                    }

                    @Override
                    public void onError(com.brimevia.services.newapiretrofit.models.Error error) {
                        try {
                            // The error title is passed as is, and the code as an integer parsed
                            // from its text.
                            iResponseAppConfigs.onError(error.getTitle(), Integer.parseInt(error.getCode()));
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                String json = appConfigs.toString();
                Log.i(TAG, "Cached configs: " + json);
                processResponse(json, iResponseAppConfigs);
            }
        }

        // A RemoteException from the client, for example when its process is gone, is logged and
        // dropped, so the service itself does not fail.
        private void processResponse(String json, IResponseAppConfigs iResponseAppConfigs) {
            Bundle responseBundle = new Bundle();
            responseBundle.putString("JSON_RESPONSE", json);
            try {
                iResponseAppConfigs.onAppConfigurationsResult(responseBundle);
            } catch (RemoteException e) {
                e.printStackTrace();
                android.util.Log.e(TAG, String.valueOf(e.getMessage()));
            }
        }
    };

    public AppsUpdateConfigsService() {
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(TAG, "onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public IBinder onBind(final Intent intent) {
        Log.i(TAG, "onBind");
        return binder;
    }
}
