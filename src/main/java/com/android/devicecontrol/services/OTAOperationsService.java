/*
 * Exposes OTA update operations to other apps through a bound AIDL interface that is handed out
 * only for the ACTION_OTA bind action. Each call on binderOTA2 either refuses at once or passes
 * the request to Repository or the Koin-supplied syncRepository, and the answer comes back later
 * through the client's callback, not through a return value. ROM and file results travel as JSON
 * strings inside a Bundle, and failures arrive as a message plus a numeric code. registerRom and
 * checkReboot work as a pair around a reboot: the first records a ROM, and the second clears that
 * record once the repository's reboot check reports back.
 */
package com.android.devicecontrol.services;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.devicecontrol.DeviceControl;
import com.android.devicecontrol.repository.IRepositoryResponse;
import com.android.devicecontrol.repository.Repository;
import com.android.devicecontrol.utils.Log;
import com.android.devicecontrol.utils.Preferences;
import com.android.devicecontrol.utils.Utils;
import com.brimevia.services.data.model.ApiErrorStatus;
import com.brimevia.services.data.repository.ISyncRepository;
import com.brimevia.services.newapiretrofit.models.BootstrapData;
import com.brimevia.services.newapiretrofit.models.ConfigDataNew;
import com.brimevia.services.newapiretrofit.models.ErrorFailure;
import com.brimevia.services.newapiretrofit.models.OtaData;
import com.brimevia.services.newapiretrofit.models.RebootResponse;
import com.brimevia.services.newapiretrofit.models.Rom;
import com.brimevia.services.newapiretrofit.models.RomRegister;
import com.brimevia.services.utils.GsonInstance;
import com.brimevia.services.utils.PreferenceUtils;
import com.brimevia.wbcotalibrary.aidl.IBundleCallbackResponse;
import com.brimevia.wbcotalibrary.aidl.IBundleCallbackTest;
import com.brimevia.wbcotalibrary.aidl.IResponseConfigsCallback;
import com.brimevia.wbcotalibrary.aidl.IWBCOTABundleService;

import java.util.List;

import kotlin.Unit;

import org.koin.java.KoinJavaComponent;

public class OTAOperationsService extends Service {

  private static final String TAG = "OTAOperationsService";
  private static final String ACTION_OTA = "com.wbc.ACTION_OTA";

  /**
   * Resolved from Koin when the service instance is constructed; only getFile uses it, while the
   * other calls go through the Repository singleton.
   */
  ISyncRepository syncRepository = (ISyncRepository) KoinJavaComponent.inject(ISyncRepository.class).getValue();
  @Override public IBinder onBind(Intent intent) {

    // Any other action gets null, so the client receives no interface from this bind.
    if (intent.getAction() != null && intent.getAction().equals(ACTION_OTA)) {
      Log.i(TAG, "onBind action: " + intent.getAction());
      return binderOTA2;
    }
    return null;
  }

  /**
   * Binder calls arrive on binder threads, and every method that reports back does so through the
   * callback object it was given.
   */
  private final IWBCOTABundleService.Stub binderOTA2 =
      new IWBCOTABundleService.Stub() {

        @Override public void checkOTAUpdate(final IBundleCallbackTest cb)
            throws RemoteException {
          // The allow_bindings preference gates checkOTAUpdate, getOTAByCascadeId and getFile; a
          // refusal is reported with code 0.
          final boolean allowOperation =
              PreferenceUtils.getBoolean(DeviceControl.getInstance(), "allow_bindings");
          Log.i(TAG, "Can check OTA update: " + allowOperation);
          if (!allowOperation) {
            cb.onOTAError("Operation not allowed", 0);
            return;
          }

          Repository.getInstance().getOTAUpdate(new IRepositoryResponse() {
            @Override public void onSuccess(Object data) {
              // Only the first Rom in the list is forwarded, serialized to JSON under
              // JSON_RESPONSE. An empty list sends a null Bundle, which is how the client learns
              // there is no update.
              List<Rom> otas = (List<Rom>) data;
              Bundle extras = null;
              if (!otas.isEmpty()) {
                Rom ota = otas.get(0);
                Log.i(TAG,"Found rom: "+ ota.toString());
                final String json = GsonInstance.getInstance().getGson().toJson(ota);

                extras = new Bundle();
                extras.putString("JSON_RESPONSE", json);
              }
              try {
                // notifies the binder
                cb.onOTAResult(extras);
              } catch (RemoteException e) {
                // A RemoteException here means the calling process is gone; it is only printed,
                // and nothing is retried.
                e.printStackTrace();
              }
            }

            @Override public void onError(com.brimevia.services.newapiretrofit.models.Error error) {
              try {
                // notifies the binder
                if (error != null) {
                  // The status string is parsed to an int code, so "404" reaches the client as
                  // 404. A null error sends a fixed message with code 0.
                  cb.onOTAError(error.getAdditionalErrorInfo(), Integer.parseInt(error.getStatus()));
                } else {
                  cb.onOTAError("Error from API is null", 0);
                }
              } catch (RemoteException e) {
                e.printStackTrace();
              }
            }
          });
        }

        // Follows the same flow and result shape as checkOTAUpdate, but asks the repository for
        // the ROM that matches cascadeRomId.
        @Override public void getOTAByCascadeId(String cascadeRomId, IBundleCallbackTest cb)
            throws RemoteException {
          final boolean allowOperation =
              PreferenceUtils.getBoolean(DeviceControl.getInstance(), "allow_bindings");
          Log.i(TAG, "Can check ROM by cascade id : " + allowOperation);
          if (!allowOperation) {
            cb.onOTAError("Operation not allowed", 0);
            return;
          }

          Repository.getInstance().getROMByCascadeId(cascadeRomId, new IRepositoryResponse() {
            @Override public void onSuccess(Object data) {
              List<Rom> otas = (List<Rom>) data;
              Bundle extras = null;
              if (!otas.isEmpty()) {
                Rom ota = otas.get(0);
                Log.i(TAG,"Found cascade rom: "+ ota.toString());
                final String json = GsonInstance.getInstance().getGson().toJson(ota);
                extras = new Bundle();
                extras.putString("JSON_RESPONSE", json);
              }
              try {
                // notifies the binder
                cb.onOTAResult(extras);
              } catch (RemoteException e) {
                e.printStackTrace();
              }
            }

            @Override public void onError(com.brimevia.services.newapiretrofit.models.Error error) {
              try {
                // notifies the binder
                if (error != null) {
                  cb.onOTAError(error.getAdditionalErrorInfo(), Integer.parseInt(error.getStatus()));
                } else {
                  cb.onOTAError("Error from API is null", 0);
                }
              } catch (RemoteException e) {
                e.printStackTrace();
              }
            }
          });
        }

        @Override public void getFile(String fileId, IBundleCallbackResponse cb) throws RemoteException {
          final boolean allowOperation =
              PreferenceUtils.getBoolean(DeviceControl.getInstance(), "allow_bindings");
          Log.i(TAG, "Can getFile: allowOperation=" + allowOperation + " | fileId="+fileId);
          // This runs before the allow_bindings and network checks, so a null callback ends the
          // call without any callback attempt.
          if(cb==null) {
            Log.i(TAG, "getFile: iBundleCallbackResponse == null");
            return;
          }
          if (!allowOperation) {
            cb.onError("Operation not allowed", 0);
            return;
          }
          // A missing connection is reported with the internal-server-error code rather than 0,
          // before the repository is contacted.
          if (!Utils.isNetworkAvailableAndConnected()) {
            android.util.Log.i(TAG, "No network connection.");
            cb.onError("No network connection.",
                ApiErrorStatus.HTTP_SERVER_INTERNAL_ERROR.getCode());
            return;
          }
          // The first lambda handles errors and the second handles success. Both return
          // Unit.INSTANCE because they implement Kotlin function types that must return a value.
          syncRepository.file(fileId, error -> {
            // These defaults cover a null error or its null fields. For example, an error with
            // info but no status reports that info with the internal-error code.
            String additionalInfo = "HTTP_SERVER_INTERNAL_ERROR";
            int statusCode = ApiErrorStatus.HTTP_SERVER_INTERNAL_ERROR.getCode();
            if (error != null && error.getAdditionalErrorInfo() != null) {
              additionalInfo = error.getAdditionalErrorInfo();
            }
            if (error != null && error.getStatus() != null) {
              statusCode = error.getStatus().getCode();
            }
            try {
              cb.onError(additionalInfo, statusCode);
            } catch (RemoteException e) {
              e.printStackTrace();
            }
            return Unit.INSTANCE;
          }, file -> {
            // The whole file object is sent as JSON under JSON_FILE_RESPONSE, a different key from
            // the one the ROM lookups use.
            final String json = GsonInstance.getInstance().getGson().toJson(file);
            Bundle extras = new Bundle();
            extras.putString("JSON_FILE_RESPONSE", json);
            try {
              cb.onSuccessResult(extras);
            } catch (RemoteException e) {
              e.printStackTrace();
            }
            return Unit.INSTANCE;
          });
        }

        @Override public void getConfigurations(IResponseConfigsCallback cb) throws RemoteException {

          // Reads the stored bootstrap instead of calling the network. Every path below invokes
          // the callback exactly once.
          BootstrapData bootstrapData = Repository.getInstance().loadOfflineBootstrap();
          if (bootstrapData != null && bootstrapData.getConfigs() != null) {
            final ConfigDataNew configs = bootstrapData.getConfigs();
            OtaData otaData = configs.getOta();
            if (otaData != null) {
              // With no maintenance section, both maintenance flags stay false and the start and
              // end times are sent as null.
              boolean maintenanceOn = false;
              boolean downloadUrgentOTA = false;
              if (configs.getMaintenance() != null) {
                maintenanceOn = configs.getMaintenance().isEnabled();
                downloadUrgentOTA = configs.getMaintenance().isIncludeOTAForce();
                Log.i(TAG, "Maintenance: " + configs.getMaintenance().toString());
              }
              cb.onResultMaintenance(otaData.getEnabled(),otaData.getInterval(),maintenanceOn,downloadUrgentOTA,
                  otaData.isAllowLocal(),
                  configs.getMaintenance() != null ? configs.getMaintenance().getStartTime() : null,
                  configs.getMaintenance() != null ? configs.getMaintenance().getEndTime() : null);
              return;
            }
          }
          // This is the fallback when the bootstrap, its configs or its OTA section is missing:
          // OTA disabled, interval 0, every flag false, no times.
          cb.onResultMaintenance(false,0,false,false,false, null, null);
        }

        @Override public void submitErrorinfo(int errorCode, String info) throws RemoteException {
          // Fire-and-forget: the failure is handed to the repository, and the client gets no
          // result.
          ErrorFailure failure = new ErrorFailure();
          failure.setErrorCode(errorCode);
          failure.setErrorData(info);
          Log.i(TAG,"Submitting error in OTA: "+ failure.toString());
          Repository.getInstance().sendOTAFailure(failure);
        }

        @Override public void registerRom(String id, String path) throws RemoteException {

          Log.i(TAG,"Registering rom before reboot: " + id + "  path: " + path);
          // Records the ROM number and package path, the registration that checkReboot later
          // removes through unregisterRom.
          RomRegister registro = new RomRegister();
          registro.setPackagePath(path);
          registro.setRomNumber(id);
          Repository.getInstance().registerRom(registro);
        }

      @Override
      public void checkReboot() throws RemoteException {

        Log.i(TAG,"checkReboot Thread: "+Thread.currentThread().getName());
        final boolean handshakeFromBoot = Preferences.getBooleanPreference("handshake_from_boot", false);
        // The whole check is skipped while handshake_from_boot is true.
        if(!handshakeFromBoot){
          Log.i(TAG, "Checking reboot after an ota installation...");
          Repository.getInstance().checkReboot(new IRepositoryResponse() {
            @Override public void onSuccess(Object data) {
              RebootResponse response = (RebootResponse) data;
              // A success clears the registration only when the response carries both a ROM number
              // and a package path; otherwise the registration is kept.
              if(response!=null && !TextUtils.isEmpty(response.getRomNumber())
                  && !TextUtils.isEmpty(response.getPackagePath())) {
                Log.i(TAG, "Reboot checked success, unregistering rom... ");
                Repository.getInstance().unregisterRom();
              }

            }

            @Override public void onError(com.brimevia.services.newapiretrofit.models.Error error) {
                Log.e(TAG, "An error occurred, unregistering rom... ");
                // Unlike the success path, an error clears the registration unconditionally.
                Repository.getInstance().unregisterRom();
            }
          });
        }
        }

      };

}
