/*
 * installPackage streams an APK into a new PackageInstaller session and commits it, and
 * deletePackage asks PackageInstaller to uninstall. Both hand the system an IntentSender that
 * broadcasts back to statusReceiver, with the package name and flags stored as extras.
 * statusReceiver is static and is registered once per process by the first constructor call, so a
 * helper must be constructed before any result can arrive. On a result, statusReceiver may clear
 * the app's data, then rebroadcasts the status under the operation's result action, and for
 * non-command installs tells AppsUpdateService.
 */
package com.android.devicecontrol.utils;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import com.android.devicecontrol.DeviceControl;
import com.android.devicecontrol.services.AppsUpdateService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Installs and deletes packages through PackageInstaller sessions. Each session reports to
 * ACTION_SESSION_STATUS, which is turned into SESSION_API_PACKAGE_INSTALLED or
 * SESSION_API_PACKAGE_UNINSTALLED for AppUpdatesReceiver.
 */
public class PackageManagerHelper {

    private static final String TAG = "PackageManagerHelper";
    private static final String ACTION_SESSION_STATUS = "com.android.devicecontrol.PACKAGE_SESSION_STATUS";
    private static final String PERMISSION = "com.android.devicecontrol.TRIGGER_APP_UPDATE";
    private static final String INSTALLED = "SESSION_API_PACKAGE_INSTALLED";
    private static final String UNINSTALLED = "SESSION_API_PACKAGE_UNINSTALLED";
    private static final String EXTRA_RESULT_ACTION = "EXTRA_RESULT_ACTION";
    private static final String EXTRA_CLEAR_DATA = "EXTRA_CLEAR_DATA";

    /**
     * Shared by all instances and read under the class lock, so later constructions do not
     * register the receiver again.
     */
    private static boolean receiverRegistered;

    public PackageManagerHelper() {
        registerStatusReceiver();
    }

    private static synchronized void registerStatusReceiver() {
        if (!receiverRegistered) {
            // Passing PERMISSION means only senders holding it reach the receiver.
            DeviceControl.getInstance().registerReceiver(statusReceiver,
                    new IntentFilter(ACTION_SESSION_STATUS), PERMISSION, null);
            receiverRegistered = true;
        }
    }

    public void installPackage(String apkPath, String pkgName, boolean clearAfterInstall, boolean isCommand)
            throws IOException {
        Context context = DeviceControl.getInstance();
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(pkgName);
        File apk = new File(apkPath);
        // Declaring the size lets the installer check space before any bytes are written; the same
        // length bounds the write stream below.
        params.setSize(apk.length());
        int sessionId = installer.createSession(params);
        PackageInstaller.Session session = installer.openSession(sessionId);
        try (InputStream in = new FileInputStream(apk);
             OutputStream out = session.openWrite(apk.getName(), 0, apk.length())) {
            // Copies in 64 KiB chunks, so a 1 MiB APK takes 16 full reads before read returns -1.
            byte[] buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // fsync forces the written bytes to storage before commit reads them.
            session.fsync(out);
        } catch (IOException e) {
            // A failed copy abandons the session so no half-written session is left behind, then
            // rethrows to the caller.
            session.abandon();
            throw e;
        }
        Log.i(TAG, "Committing session " + sessionId + " for " + pkgName);
        // commit returns at once and the outcome arrives later at statusReceiver, so returning
        // from this method says nothing about success.
        session.commit(statusSender(context, sessionId, INSTALLED, pkgName, clearAfterInstall, isCommand));
        session.close();
    }

    public void deletePackage(String pkgName, boolean isCommand) {
        Context context = DeviceControl.getInstance();
        Log.i(TAG, "Uninstalling " + pkgName);
        context.getPackageManager().getPackageInstaller().uninstall(pkgName,
                statusSender(context, pkgName.hashCode(), UNINSTALLED, pkgName, false, isCommand));
    }

    private static IntentSender statusSender(Context context, int requestCode, String resultAction, String pkgName,
                                             boolean clearData, boolean isCommand) {
        // The action and package are the same for every operation, so only the request code tells
        // the PendingIntents apart. With FLAG_UPDATE_CURRENT, a second operation with the same
        // code overwrites the first one's extras.
        Intent intent = new Intent(ACTION_SESSION_STATUS)
                .setPackage(context.getPackageName())
                .putExtra(EXTRA_RESULT_ACTION, resultAction)
                .putExtra("EXTRA_PACKAGE_NAME", pkgName)
                .putExtra(EXTRA_CLEAR_DATA, clearData)
                .putExtra("EXTRA_IS_COMMAND", isCommand);
        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT)
                .getIntentSender();
    }

    private static final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String resultAction = intent.getStringExtra(EXTRA_RESULT_ACTION);
            String pkgName = intent.getStringExtra("EXTRA_PACKAGE_NAME");
            boolean isCommand = intent.getBooleanExtra("EXTRA_IS_COMMAND", false);
            // A missing status reads as STATUS_FAILURE, and the code is relayed as it is, so
            // listeners also receive failures and intermediate codes.
            int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
            Log.i(TAG, resultAction + " " + pkgName + " status= " + status + " "
                    + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
            if (INSTALLED.equals(resultAction) && status == PackageInstaller.STATUS_SUCCESS
                    && intent.getBooleanExtra(EXTRA_CLEAR_DATA, false)) {
                // Runs before the rebroadcast and blocks until pm exits, so listeners hear of the
                // install only after the data is cleared.
                clearData(pkgName);
            }
            context.sendBroadcast(new Intent(resultAction)
                    .putExtra(PackageInstaller.EXTRA_STATUS, status)
                    .putExtra("EXTRA_PACKAGE_NAME", pkgName)
                    .putExtra("EXTRA_IS_COMMAND", isCommand));
            // AppsUpdateService counts the installs it asked for; a remote command is not one.
            if (INSTALLED.equals(resultAction) && !isCommand) {
                context.startService(new Intent(context, AppsUpdateService.class)
                        .putExtra("INSTALLATION_RESULT", status));
            }
        }
    };

    private static void clearData(String pkgName) {
        try {
            // Runs pm clear as a child process; the exit code is only logged, and failures never
            // reach the caller.
            int exit = Runtime.getRuntime().exec(new String[]{"pm", "clear", pkgName}).waitFor();
            Log.i(TAG, "pm clear " + pkgName + " exit= " + exit);
        } catch (IOException | InterruptedException e) {
            Log.e(TAG, "Cannot clear " + pkgName + ": " + e.getMessage());
        }
    }
}
