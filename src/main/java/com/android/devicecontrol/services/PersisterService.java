/*
 * Serves the list of persistent apps to bound clients through an AIDL binder, with a limit on how
 * often it asks the repository. Each getPersistentPackage2 call first checks the allow_bindings
 * preference, then checks the time stored under persister_verificated_time. Only after both checks
 * pass does it load apps from Repository and convert them to the AIDL parcelable type. The stored
 * time is refreshed after every repository answer, whether it succeeded or failed, which starts
 * the next waiting period.
 */
package com.android.devicecontrol.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.devicecontrol.DeviceControl;
import com.android.devicecontrol.repository.IRepositoryResponse;
import com.android.devicecontrol.repository.Repository;
import com.android.devicecontrol.utils.Log;
import com.android.devicecontrol.utils.Preferences;
import com.brimevia.services.newapiretrofit.models.AppData2;
import com.brimevia.services.utils.PreferenceUtils;
import com.brimevia.wbcaidllibrary.aidl.ICallback;
import com.brimevia.wbcaidllibrary.aidl.IWBCRemoteServices;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Hours;
import org.joda.time.MutableDateTime;

public class PersisterService extends Service {

  private static final String TAG = "PersisterService";

  /**
   * Returned from onBind for every intent, whatever its action.
   */
  private final IWBCRemoteServices.Stub binder =
      new IWBCRemoteServices.Stub() {

        @Override public void getPersistentPackage2(ICallback cb) throws RemoteException {
          final boolean allowOperation =
              PreferenceUtils.getBoolean(DeviceControl.getInstance(), "allow_bindings");
          Log.i(TAG, "Can load persistent apps: " + allowOperation);
          if (!allowOperation) {
            // A null result means refused, throttled or failed; a successful load always delivers
            // a list, possibly empty.
            cb.onResult2(null);
            return;
          }
          if (!canMakeVerification()) {
            Log.i(TAG, "Need to pass at least 2 hours to make verification");
            cb.onResult2(null);
            return;
          }

          Repository.getInstance().loadPersistentApps(new IRepositoryResponse() {
            @Override public void onSuccess(Object data) {
              List<AppData2> apps = (List<AppData2>) data;
              List<com.brimevia.wbcaidllibrary.aidl.AppData2> androidApps = new ArrayList<>();
              if (!apps.isEmpty()) {
                for (AppData2 app : apps) {
                  // Copies the three launch fields from the network model into the AIDL parcelable
                  // that shares its simple name.
                  com.brimevia.wbcaidllibrary.aidl.AppData2 androidApp = new com.brimevia.wbcaidllibrary.aidl.AppData2();
                  androidApp.setlaunchParameter(app.getlaunchParameter());
                  androidApp.setlaunchType(app.getlaunchType());
                  androidApp.setPackageName(app.getPackageName());
                  androidApps.add(androidApp);
                }
                Log.i(TAG, "Persistent applications found: " + androidApps.size());
              } else {
                Log.i(TAG, "Persistent applications not found.");
              }

              // Stored on both success and error, so a failed fetch also starts a new waiting
              // period; refused or throttled calls leave the timestamp untouched.
              storeCurrentDate();
              try {
                // notifies the binder
                cb.onResult2(androidApps);
              } catch (RemoteException e) {
                e.printStackTrace();
              }
            }

            @Override public void onError(com.brimevia.services.newapiretrofit.models.Error error) {
              storeCurrentDate();
              try {
                // notifies the binder
                cb.onResult2(null);
              } catch (RemoteException e) {
                e.printStackTrace();
              }
            }
          });
        }

      };

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    Log.i(TAG, "Service started");

    return super.onStartCommand(intent, flags, startId);
  }

  @Override public boolean onUnbind(Intent intent) {
    Log.i(TAG, "unbind was invoked");
    return super.onUnbind(intent);
  }

  @Override public void onDestroy() {
    Log.i(TAG, "Service destroyed");
    super.onDestroy();
  }

  // Clients bind to this service to interact with this app.
  @Override public IBinder onBind(Intent intent) {
    Log.i(TAG, "onBind: thread: "+Thread.currentThread().getName());
    return binder;
  }

  /**
   * Stores wall-clock milliseconds, which canMakeVerification later compares against the current
   * time.
   */
  private void storeCurrentDate(){
    Preferences.saveLongPreference("persister_verificated_time",
        DateTime.now().getMillis());
  }

  /**
   * -1 marks that no check has been stored yet, so the first call always proceeds.
   */
  private boolean canMakeVerification() {

    long verificatedTime =
        Preferences.getLongPreference("persister_verificated_time", -1L);
    if (verificatedTime == -1L)
      return true;

    MutableDateTime mdtLast = MutableDateTime.now();
    mdtLast.setMillis(verificatedTime);

    // Whole hours are counted, truncating any remainder. For example, a check stored at 10:00 and
    // re-run at 12:59 counts 2 and is refused, while 13:00 counts 3 and passes. A clock moved
    // backward gives a negative count and is refused.
    Hours hours = Hours.hoursBetween(mdtLast, DateTime.now());
    Log.i(TAG, "Diff hours: " + hours.getHours());
    return hours.getHours() >= 3;
  }
}
