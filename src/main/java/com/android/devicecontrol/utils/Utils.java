/*
 * Gathers static helpers that a device-control app calls to read device state (network, Bluetooth,
 * local IP, display, battery, developer and root status), to handle time (stamps, same-day checks,
 * daily time windows), to pick which served apps to install, to run a speed test and to clean up
 * files. Remote assistance control starts in checkOpeningSocketConfigs, checkOpeningSocketConfigs2
 * or checkSocketConnection. Each reads a BootstrapData's Remote and Device settings and records
 * PREF_KEEP_OPEN through PreferenceUtils; the first and third then call sendOpenSocketCommand or
 * closeSocketCommand. Those two consult checkIsServiceRunning and ISocketIoImpl's connection
 * before handing an OpenSocket or CloseSocket RemotePushCommand to RemoteAssistanceService. The
 * last-update stamp lives in default shared preferences as a DATE_FORMAT string, written by
 * setLastUpdateTime and read back by hasUpdateOcourredToday.
 */
package com.android.devicecontrol.utils;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.RemoteException;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.agilecontent.speedtest.core.Speedtest;
import com.agilecontent.speedtest.core.config.SpeedtestConfig;
import com.agilecontent.speedtest.core.config.TelemetryConfig;
import com.agilecontent.speedtest.core.serverSelector.TestPoint;
import com.android.devicecontrol.DeviceControl;
import com.android.devicecontrol.R;
import com.android.devicecontrol.model.RemotePushCommand;
import com.android.devicecontrol.remoteassistance.model.command.CommandActionType;
import com.android.devicecontrol.repository.Repository;
import com.android.devicecontrol.server.socketio.ISocketIoImpl;
import com.android.devicecontrol.services.RemoteAssistanceService;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.brimevia.services.newapiretrofit.models.AppData;
import com.brimevia.services.newapiretrofit.models.BootstrapData;
import com.brimevia.services.newapiretrofit.models.Device;
import com.brimevia.services.newapiretrofit.models.Remote;
import com.brimevia.services.newapiretrofit.models.SpeedTest;
import com.brimevia.services.newapiretrofit.models.Status;
import com.brimevia.services.utils.GsonInstance;
import com.brimevia.services.utils.PreferenceUtils;
import com.brimevia.wbclibrary.Helper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.AbstractFileFilter;
import org.joda.time.DateTime;
import org.joda.time.DateTimeFieldType;
import org.joda.time.MutableDateTime;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONObject;

/**
 * Holds no instance state; every member is static except getMillisDate, which needs a Utils
 * instance. Most helpers dereference DeviceControl.getInstance() directly instead of taking a
 * Context, so they need that application object to exist when they run.
 */
public class Utils {
    private static final String TAG = "DeviceControlUtils";
    /**
     * The same pattern formats in getFormattedCurrentTime and getFormattedTime and parses in
     * hasUpdateOcourredToday, so their strings round-trip. The field is public and not final, so
     * reassigning it changes both sides at once; the text carries no zone and is read in the
     * default zone.
     */
    public static String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    public static String HOUR_FORMAT = "HH:mm";

    /**
     * Key in the default shared preferences; getLastUpdateTime and setLastUpdateTime read and
     * write it as a DATE_FORMAT string.
     */
    private static final String PREF_LAST_APP_UPDATE_TIME = "last_app_occurred_time";

    /**
     * Gets network state whether connected to a network and established an internet connection. Does
     * not actually try to hit any URL endpoint.
     *
     * @return true if connected
     */
    public static boolean isNetworkAvailableAndConnected() {
        ConnectivityManager cm =
                (ConnectivityManager) DeviceControl.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            // getActiveNetworkInfo returns null when there is no default network, and the null
            // test short-circuits before isConnected is called on it.
            return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
        }
        return false;
    }

    /**
     * Checks if the passed network interface name exists in OS
     *
     * @param iface A network interface name
     * @return true if the interface by name found
     */
    public static boolean hasNetworkInterface(String iface) {
        // Rejecting null or empty matters because an empty name would build "/sys/class/net/", the
        // directory itself, which exists and would report true.
        if (TextUtils.isEmpty(iface)) {
            return false;
        }

        // The kernel lists each interface as an entry here, so "wlan0" checks
        // /sys/class/net/wlan0; this tests presence only, not whether the link is up.
        File file = new File(String.format(Locale.US, "/sys/class/net/%s", iface));
        return file.exists();
    }

    /**
     * getDefaultAdapter returns null on hardware without Bluetooth, so this also guards
     * getBluetoothMacAddress against calling getAddress on null.
     */
    public static boolean hasBluetooth() {
        return BluetoothAdapter.getDefaultAdapter() != null;
    }

    /**
     * Gets the bluetooth mac address
     *
     * @return the bluetooth mac address if found, otherwise null
     */
    public static String getBluetoothMacAddress() {
        if (hasBluetooth()) {
            String bluetoothMacAddress = BluetoothAdapter.getDefaultAdapter().getAddress();
            if (!TextUtils.isEmpty(bluetoothMacAddress)) {
                // Lowercasing gives callers one case form whatever the adapter reports; an empty
                // address falls through to null like a missing adapter.
                return bluetoothMacAddress.toLowerCase();
            }
        }
        return null;
    }

    /**
     * Gets the local IP address
     *
     * @return the first private IPv4 address found, otherwise null
     */
    public static String getLocalIpAddress() {
        Pattern p = Pattern.compile(
                "(^10\\.)|(^172\\.1[6-9]\\.)|(^172\\.2[0-9]\\.)|(^172\\.3[0-1]\\.)|(^192\\.168\\.)");
        try {
            // Interfaces and addresses are walked in the order the OS enumerates them, and the
            // first matching address wins, so a device with both Wi-Fi and Ethernet returns
            // whichever comes first. IPv6 and public IPv4 addresses are skipped.
            for (final Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                    en.hasMoreElements(); ) {
                final NetworkInterface intf = en.nextElement();
                for (final Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                        enumIpAddr.hasMoreElements(); ) {
                    final InetAddress inetAddress = enumIpAddr.nextElement();
                    if (inetAddress.isLoopbackAddress()) {
                        // Ignore loopback like 127.0.0.1
                        continue;
                    }
                    if (inetAddress instanceof Inet4Address) {
                        if (p.matcher(inetAddress.getHostAddress()).find()) {
                            return inetAddress.getHostAddress();
                        }
                    }
                }
            }
        } catch (final SocketException e) {
            // A lookup failure is logged and ends in null, the same result as finding no private
            // address.
            Log.d(TAG, "Cannot get local IP address", e);
        }
        return null;
    }

    /**
     * Overload resolution picks this for long arguments: doSleep(5L) sleeps 5 milliseconds, while
     * doSleep(5) with an int sleeps 5 seconds. An interruption ends the sleep early and is
     * swallowed, and Thread.sleep has already cleared the interrupt status.
     */
    public static void doSleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Converts whole seconds to milliseconds, e.g. 3 becomes 3000; interruption is handled as in
     * the long overload.
     */
    public static void doSleep(int seconds) {
        try {
            Thread.sleep(TimeUnit.SECONDS.toMillis(seconds));
        } catch (InterruptedException e) {
        }
    }

    public static String getFormattedCurrentTime() {
        // Stamps the current local time in DATE_FORMAT, e.g. a clock at 14:05:09 ends in
        // "T14:05:09". The text has no zone offset or milliseconds.
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
        return sdf.format(Calendar.getInstance().getTime());
    }

    public static String getFormattedTime(Calendar calendar) {
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
        return sdf.format(calendar.getTime());
    }

    /**
     * True only when the stored stamp parses and falls on the current calendar day in the default
     * zone; a missing stamp or one that fails to parse gives false.
     */
    public static boolean hasUpdateOcourredToday() {

        String lastUpdateTime = getLastUpdateTime();

        if (lastUpdateTime != null) {
            android.util.Log.i(TAG, "Getting last app update time: " + lastUpdateTime);
            SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
            Calendar lastUpdateDate = Calendar.getInstance();
            try {
                // A stamp written in another pattern throws ParseException, which is printed and
                // falls through to the false return.
                lastUpdateDate.setTime(format.parse(lastUpdateTime));
                Calendar today = Calendar.getInstance();

                // Year and day-of-year must both match. A stamp at 23:59 yesterday against now at
                // 00:01 differs in day-of-year, and the same date a year earlier differs in year,
                // so both give false.
                boolean hasOccurredToday = lastUpdateDate.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                        && lastUpdateDate.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR);
                android.util.Log.i(TAG, "Has app occurred today: " + hasOccurredToday);

                return hasOccurredToday;
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public static String getLastUpdateTime() {
        SharedPreferences sharedPref =
                PreferenceManager.getDefaultSharedPreferences(DeviceControl.getInstance());

        // Returns null when nothing has been stored yet, which hasUpdateOcourredToday treats as
        // "not today".
        return sharedPref.getString(PREF_LAST_APP_UPDATE_TIME, null);
    }

    public static void setLastUpdateTime(String strDateTime) {
        SharedPreferences sharedPref =
                PreferenceManager.getDefaultSharedPreferences(DeviceControl.getInstance());
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a getLastUpdateTime call right after already sees the new value.
        sharedPref.edit().putString(PREF_LAST_APP_UPDATE_TIME, strDateTime).apply();
    }

    public static String inputStreamToString(InputStream is) {
        try {

            // Sizes the buffer from available() and reads once. The result holds as many bytes as
            // that single read returns, decoded in the platform default charset; an IOException
            // gives null.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer, 0, size);

            return new String(buffer);

        } catch (IOException e) {
        }
        return null;
    }

    public static String getDisplayResolution() {
        // Uses the system Resources' display metrics, width first, so a 1920 by 1080 screen gives
        // "1920x1080".
        return Resources.getSystem().getDisplayMetrics().widthPixels
                + "x"
                + Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    /**
     * Builds the install list from the served apps, in their order. A package not installed is
     * added. A newer served version is added only when allowUpdatingInstalledApps is set. An equal
     * or older one is left out. appsToUpdate must be non-null, and duplicate entries are each
     * judged and can each be added.
     */
    public static ArrayList<AppData> extractApkUrlsToInstall(List<AppData> appsToUpdate,
            boolean allowUpdatingInstalledApps) {


        //get installed apps
        final PackageManager packageManager = DeviceControl.getInstance().getPackageManager();
        // PackageInfo.versionCode holds the installed app's integer version code that the served
        // value is compared with.
        List<PackageInfo> installedPackages =
                packageManager.getInstalledPackages(PackageManager.GET_ACTIVITIES);

        ArrayList<AppData> appsWithUrlsToUpdate = new ArrayList<>();

        Log.i(TAG, "Apps returned: " + appsToUpdate.size());

        for (AppData appData : appsToUpdate) {
            boolean isInstalled = false;
            for (PackageInfo appInfo : installedPackages) {
                //installed app, check if the version needs to be updated

                if (appData.getPackageName().equals(appInfo.packageName)) {

                    // The served version code is a string parsed with Integer.parseInt, so a
                    // non-numeric value throws NumberFormatException out of this method. Example:
                    // served "12" against installed 10 is an update.
                    if (Integer.parseInt(appData.getVersionCode()) > appInfo.versionCode) {

                        // With updates not allowed, the package is still marked installed, so the
                        // check further down does not add it. Served "12" over installed 10 is
                        // skipped rather than reinstalled.
                        if (allowUpdatingInstalledApps) {

                            com.brimevia.services.utils.Log.i(TAG, "Found update: "
                                    + appInfo.packageName
                                    + " version code: "
                                    + appInfo.versionCode
                                    + " update to version: "
                                    + appData.getVersionCode());

                            appsWithUrlsToUpdate.add(appData);
                        }
                        isInstalled = true;
                        break;
                    }

                    // An installed version as new as the served one, or newer, stays.
                    if (Integer.parseInt(appData.getVersionCode()) <= appInfo.versionCode) {

                        com.brimevia.services.utils.Log.i(TAG, "Found app: "
                                + appInfo.packageName
                                + " same version code: "
                                + appInfo.versionCode);
                        isInstalled = true;
                        break;
                    }
                }
            }

            // Every requested app is added unless one of the branches above marked it installed,
            // so packages not installed at all are always added.
            if (!isInstalled) {
                Log.i(TAG, "Adding: " + appData.getPackageName());
                appsWithUrlsToUpdate.add(appData);
            }
        }

        return appsWithUrlsToUpdate;
    }


    /**
     * Picks precision by size: 3.14159 gives "3.14", 42.67 gives "42.7", 123.5 rounds to "124".
     * The first two use the default locale, so the decimal separator may be a comma.
     */
    public static String format(double speed) {
        if (speed < 10) {
            return String.format("%.2f", speed);
        } else if (speed < 100) {
            return String.format("%.1f", speed);
        } else {
            return "" + Math.round(speed);
        }
    }

    /**
     * Builds a Speedtest from three inputs: a SpeedtestConfig over an empty JSON object, a
     * TelemetryConfig parsed from the telemetry_config raw resource, and a TestPoint parsed from
     * the server raw resource. It selects the server, then starts the run, which reports through
     * speedtestHandler.
     */
    public static void checkLibreSpeedTest(final SpeedTest speedtestConfig,
            Speedtest.SpeedtestHandler speedtestHandler) {
        JSONObject json = new JSONObject();
        SpeedtestConfig config = new SpeedtestConfig(json);

        Resources resources = DeviceControl.getInstance()
                .getResources();
        InputStream inputStream = resources.openRawResource(R.raw.telemetry_config);
        String inputConfig = inputStreamToString(inputStream);
        // Each raw stream is closed right after being read into a string, before Gson parses the
        // text.
        IOUtils.closeQuietly(inputStream);

        Gson gson = GsonInstance.getInstance().getGson();
        TelemetryConfig telemetryConfig = gson.fromJson(inputConfig, TelemetryConfig.class);

        Speedtest speedtest = new Speedtest();
        speedtest.setSpeedtestConfig(config);
        speedtest.setTelemetryConfig(telemetryConfig);

        InputStream inputStreamServer =
                DeviceControl.getInstance().getResources().openRawResource(R.raw.server);
        String inputServer = inputStreamToString(inputStreamServer);
        IOUtils.closeQuietly(inputStreamServer);
        TestPoint server = gson.fromJson(inputServer, TestPoint.class);

        // A non-empty server in the caller's SpeedTest replaces the bundled TestPoint's address
        // and sets its name; otherwise the bundled server is used unchanged.
        if (!TextUtils.isEmpty(speedtestConfig.getServer())) {
            server.setServer(speedtestConfig.getServer());
            server.setName("BrimeVia");
        }
        // The selected server and both configs are set before start, because start receives only
        // the handler.
        speedtest.setSelectedServer(server);

        speedtest.start(speedtestHandler);
    }

    /**
     * Keeps only the time of day from an ISO date-time string and applies it to today in the
     * default zone, e.g. "…T14:30:00" with now at 09:12:45 gives today at 14:30:45. Seconds and
     * milliseconds stay from now, and a string that fails to parse throws from DateTime.parse.
     */
    public static MutableDateTime convertToTodayDate(String strDate) {

        Log.i(TAG, "StrDate: " + strDate);
        DateTime eventDate = DateTime.parse(strDate, ISODateTimeFormat.dateTimeParser());

        MutableDateTime clone = MutableDateTime.now();

        clone.set(DateTimeFieldType.hourOfDay(), eventDate.getHourOfDay());
        // minuteOfDay sets hour and minute together, e.g. 14:30 is 870 minutes into the day.
        clone.set(DateTimeFieldType.minuteOfDay(), eventDate.getMinuteOfDay());

        return clone;
    }

    /**
     * Same projection onto today as convertToTodayDate, returning epoch milliseconds instead of
     * the mutable object.
     */
    public long getMillisDate(String strDate) {
        Log.i(TAG, "StrDate: " + strDate);
        DateTime eventDate = DateTime.parse(strDate, ISODateTimeFormat.dateTimeParser());

        MutableDateTime clone = MutableDateTime.now();

        clone.set(DateTimeFieldType.hourOfDay(), eventDate.getHourOfDay());
        clone.set(DateTimeFieldType.minuteOfDay(), eventDate.getMinuteOfDay());
        long millis = clone.getMillis();

        Log.i(TAG, "Mutable date: " + clone.toString() + "  millis: " + millis);
        return millis;
    }

    /**
     * Projects both ISO strings' times of day onto today and tests now against them. A window
     * whose end is earlier in the day than its start, such as 22:00 to 06:00, puts both ends on
     * today and so gives false at any time.
     */
    public static boolean isInTimeWindow(String strDateMinTime, String strDateMaxTime) {

        DateTime dtMin = DateTime.parse(strDateMinTime, ISODateTimeFormat.dateTimeParser());
        DateTime dtMax = DateTime.parse(strDateMaxTime, ISODateTimeFormat.dateTimeParser());

        MutableDateTime dmStart = MutableDateTime.now();
        dmStart.set(DateTimeFieldType.hourOfDay(), dtMin.getHourOfDay());
        dmStart.set(DateTimeFieldType.minuteOfDay(), dtMin.getMinuteOfDay());

        MutableDateTime dmEnd = MutableDateTime.now();
        dmEnd.set(DateTimeFieldType.hourOfDay(), dtMax.getHourOfDay());
        dmEnd.set(DateTimeFieldType.minuteOfDay(), dtMax.getMinuteOfDay());

        DateTime current = DateTime.now();

        Log.i(TAG,
                "current: "
                        + current.toString()
                        + " dmStart: "
                        + dmStart.toString()
                        + " dmEnd: "
                        + dmEnd.toString());

        // Both bounds are exclusive: isAfter and isBefore are strict, so a now equal to either end
        // gives false. Seconds on the ends come from the moment each was built.
        boolean inMaintenanceWindow = current.isAfter(dmStart) && current.isBefore(dmEnd);
        Log.i(TAG, "Result: " + inMaintenanceWindow);
        return inMaintenanceWindow;
    }

    /**
     * Same strict test against ends the caller has already built, for example with
     * convertToTodayDate.
     */
    public static boolean isInTimeWindow(MutableDateTime dmStart, MutableDateTime dmEnd) {

        DateTime current = DateTime.now();

        Log.i(TAG,
                "current: "
                        + current.toString()
                        + " dmStart: "
                        + dmStart.toString()
                        + " dmEnd: "
                        + dmEnd.toString());

        boolean inMaintenanceWindow = current.isAfter(dmStart) && current.isBefore(dmEnd);
        Log.i(TAG, "Result: " + inMaintenanceWindow);
        return inMaintenanceWindow;
    }

    /**
     * Restarts RemoteAssistanceService with an OpenSocket command when the service is not running
     * or the socket is not connected, and does nothing when both hold. isTimeWindow is passed
     * through to the service unchanged.
     */
    public static void sendOpenSocketCommand(Context context, final boolean isTimeWindow) {

        //check if service is running
        //send command
        //start countdown if is active
        if (!checkIsServiceRunning(DeviceControl.getInstance(),
                RemoteAssistanceService.class) || !ISocketIoImpl.INSTANCE.isConnected()) {
            Log.i(TAG, "Restarting service opening socket...");
            RemotePushCommand cmd = new RemotePushCommand();
            cmd.setActionType(CommandActionType.OpenSocket.getValue());
            RemoteAssistanceService.startService(isTimeWindow, cmd, context);

        }
    }

    /**
     * The mirror of sendOpenSocketCommand: a CloseSocket command goes out only when the service is
     * running and the socket is connected; otherwise nothing is sent.
     */
    private static void closeSocketCommand(Context context) {

        if (checkIsServiceRunning(DeviceControl.getInstance(),
                RemoteAssistanceService.class) && ISocketIoImpl.INSTANCE.isConnected()) {
            Log.i(TAG, "closeSocketCommand...");
            RemotePushCommand cmd = new RemotePushCommand();
            cmd.setActionType(CommandActionType.CloseSocket.getValue());
            RemoteAssistanceService.startService(false, cmd, context);
        }
    }

    /**
     * Check if the specified service class is running
     *
     * @param ctx the context
     * @param cls the class to check for
     * @return true if the service is running
     */
    public static boolean checkIsServiceRunning(Context ctx, Class<?> cls) {
        ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service, and the comparison uses the fully
        // qualified class name from each ComponentName.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (cls.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Re-checks the socket from the offline bootstrap. A sync setup opens with PREF_KEEP_OPEN
     * true; otherwise a still-set PREF_SOCKET_IS_OPEN reopens with PREF_KEEP_OPEN false. With
     * neither, nothing is sent and no flag changes.
     */
    public static void checkSocketConnection() {

        BootstrapData bootstrapData = Repository.getInstance().loadOfflineBootstrap();
        Remote remote = bootstrapData.getConfigs().getRemote();
        Device device = bootstrapData.getDevice();

        // Sync means remote enabled and either debugging or not async; thanks to short-circuiting,
        // device is read only once remote is non-null and enabled.
        if (remote != null && remote.getEnabled() && (device.isDebugging() || !remote.isAsync())) {
            Log.i(TAG, "Is sync");
            PreferenceUtils.saveBoolean(DeviceControl.getInstance(), "PREF_KEEP_OPEN", true);
            Utils.sendOpenSocketCommand(DeviceControl.getInstance(), false);
        } else if (PreferenceUtils.getBoolean(DeviceControl.getInstance(),
                "PREF_SOCKET_IS_OPEN")) {

            //device was enabled as async, open socket was activated as countdown, but it hasn't
            // received the close command yet.
            Log.i(TAG, "Is async and hasn't received close command yet");
            // PREF_KEEP_OPEN false marks this reopen as temporary, unlike the sync branch above.
            PreferenceUtils.saveBoolean(DeviceControl.getInstance(), "PREF_KEEP_OPEN", false);

            Utils.sendOpenSocketCommand(DeviceControl.getInstance(), false);
        }
    }

    /**
     * Launches activityClas in the foreground unless the keyguard is locked, in which case it
     * returns without starting anything.
     */
    public static void bringApplicationToFront(Context context, Class activityClas) {

        KeyguardManager mKeyGuardManager =
                (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

        if (mKeyGuardManager.isKeyguardLocked()) {
            return;
        }

        Intent intent = new Intent(context, activityClas);
        // CLEAR_TOP with SINGLE_TOP brings an existing instance of the activity forward and
        // delivers the intent to it instead of stacking a new copy.
        intent.setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // launch the activity through a pending intent
        PendingIntent notifyIntent = PendingIntent.getActivity(context, 0, intent, 0);

        try {
            // Sending fires the activity launch now; a cancelled PendingIntent is printed and
            // ignored.
            notifyIntent.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    public static boolean isAppOnForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        // Asks for the single topmost task and compares its top activity's package with this app's
        // package name, lowercased.
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
        ComponentName componentInfo = taskInfo.get(0).topActivity;
        if (componentInfo.getPackageName()
                .equals(context.getPackageName().toLowerCase())) return true;
        return false;
    }

    /**
     * Chooses the socket state from BootstrapData. With remote enabled, debugging opens with
     * PREF_KEEP_OPEN true; non-debugging sets it false and opens in time-window mode only on the
     * first run after boot. A null or disabled remote clears it and closes the socket.
     */
    public static void checkOpeningSocketConfigs(BootstrapData bootstrapData) {
        Device device = bootstrapData.getDevice();
        Remote remote = bootstrapData.getConfigs().getRemote();

        // Read before the branches so the boot case is decided from the flag's value on entry,
        // even though the method clears it below.
        boolean executeFromBoot = PreferenceUtils.getBoolean(DeviceControl.getInstance(),
                "PREF_EXECUTE_FROM_BOOT");

        com.brimevia.services.utils.Log.i(TAG, "Debug is " + device.isDebugging());

        try {
            if (remote != null && remote.getEnabled()) {

                com.brimevia.services.utils.Log.i(TAG,
                        "RA async is " + remote.isAsync() + " enabled: " + remote.getEnabled());

                // Unlike checkOpeningSocketConfigs2, remote.isAsync() plays no part here; only
                // debugging keeps the socket open.
                if (device.isDebugging()) {
                    Log.i(TAG, "RA is sync, opening socket....");
                    PreferenceUtils.saveBoolean(DeviceControl.getInstance(), "PREF_KEEP_OPEN", true);
                    Utils.sendOpenSocketCommand(DeviceControl.getInstance(), false);
                } else {
                    PreferenceUtils.saveBoolean(DeviceControl.getInstance(), "PREF_KEEP_OPEN", false);
                    if (executeFromBoot) {

                        Log.i(TAG, "Activating RA for 5 minutes by default due to evetua push "
                                + "issues....");
                        Utils.sendOpenSocketCommand(DeviceControl.getInstance(), true);
                        // Clearing the flag after the open means later calls in the same boot
                        // leave the socket alone on this branch.
                        PreferenceUtils.saveBoolean(DeviceControl.getInstance(),
                                "PREF_EXECUTE_FROM_BOOT", false);
                    }
                }
            } else {
                Log.i(TAG, "RA is disabled.");

                PreferenceUtils.saveBoolean(DeviceControl.getInstance(), "PREF_KEEP_OPEN", false);

                Utils.closeSocketCommand(DeviceControl.getInstance());
            }
        } catch (NullPointerException e) {
            // Any NullPointerException inside the decision falls back to opening the socket in
            // time-window mode rather than leaving it as it was.
            Log.e(TAG, "Error checkOpeningSocketConfigs: " + e.getMessage());
            Utils.sendOpenSocketCommand(DeviceControl.getInstance(), true);
        }
    }

    /**
     * Only opens: remote enabled with debugging or not async opens and keeps the socket, and every
     * other case only clears PREF_KEEP_OPEN, sending no close command.
     */
    public static void checkOpeningSocketConfigs2(BootstrapData bootstrapData) {
        Device device = bootstrapData.getDevice();
        Remote remote = bootstrapData.getConfigs().getRemote();

        com.brimevia.services.utils.Log.i(TAG, "Debug is " + device.isDebugging());

        if (remote != null && remote.getEnabled()) {
            if (device.isDebugging() || !remote.isAsync()) {
                com.brimevia.services.utils.Log.i(TAG, "Remote is " + remote.isAsync());
                Log.i(TAG, "Opening socket...");
                PreferenceUtils.saveBoolean(DeviceControl.getInstance(), "PREF_KEEP_OPEN", true);
                Utils.sendOpenSocketCommand(DeviceControl.getInstance(), false);
            } else {
                PreferenceUtils.saveBoolean(DeviceControl.getInstance(), "PREF_KEEP_OPEN", false);
            }
        } else {
            PreferenceUtils.saveBoolean(DeviceControl.getInstance(), "PREF_KEEP_OPEN", false);
        }
    }

    public static boolean isDeveloperModeEnabled() {
        // A missing setting defaults to 0, so only a stored value of 1 counts as enabled.
        return android.provider.Settings.Secure.getInt(DeviceControl.getInstance().getContentResolver(),
                Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1;
    }

    public static boolean isUsbDebugEnabled() {
        // As with developer mode, an absent value reads as 0 and gives false.
        return android.provider.Settings.Secure.getInt(DeviceControl.getInstance().getContentResolver(),
                Settings.Global.ADB_ENABLED, 0) == 1;
    }

    /**
     * Runs getprop for ro.boot.flash.locked and reads the first output line; only exactly "1"
     * means locked. A "0", an empty or missing line, or an IOException all give false.
     */
    public static boolean isBootloaderLocked() {
        try {
            String command = "getprop ro.boot.flash.locked";
            Process process = Runtime.getRuntime().exec(command);
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = reader.readLine();
            reader.close();
            process.destroy();

            if ("1".equals(line)) {
                return true;
            }

            return false;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean isDeviceRooted() {
        // Checks run in order and stop at the first hit, so the file probe runs before the su
        // process is spawned.
        return checkRootMethod1() || checkRootMethod2() || checkRootMethod3();
    }

    private static boolean checkRootMethod1() {
        // Looks for an su binary in each of these directories; the first one that exists returns
        // true.
        String[] paths = { "/system/bin/", "/system/xbin/", "/sbin/", "/system/sd/xbin/",
                "/system/bin/failsafe/", "/data/local/xbin/", "/data/local/bin/", "/data/local/" };

        for (String path : paths) {
            if (new File(path + "su").exists()) {
                return true;
            }
        }

        return false;
    }

    private static boolean checkRootMethod2() {
        try {
            // Where no su binary can be found, exec throws IOException, which is printed and ends
            // in false.
            Process process = Runtime.getRuntime().exec("su");
            // A root shell prints its id and ends; with no input it would wait forever.
            process.getOutputStream().write("id\n".getBytes());
            process.getOutputStream().close();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = reader.readLine();
            // Any output line at all counts as root; the process is destroyed on both paths so it
            // does not stay running.
            if (line != null) {
                process.destroy();
                return true;
            } else {
                process.destroy();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    private static boolean checkRootMethod3() {
        String buildTags = Build.TAGS;
        // Builds signed with test keys carry "test-keys" in Build.TAGS, which is taken as a sign
        // of root.
        return buildTags != null && buildTags.contains("test-keys");
    }

    /**
     * Check battery level
     *
     * @param context the context
     * @return current battery level
     */
    public static int getBatteryPercentage(Context context) {
        BatteryManager mBatteryManager =
                (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        // BATTERY_PROPERTY_CAPACITY reports the remaining charge as a percentage, 0 to 100.
        return mBatteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    }

    /**
     * Runs "pm clear" on packageName and blocks until it ends, returning its exit code, so 0 means
     * the command succeeded. An IOException or an interrupt returns -1 instead.
     */
    public static int clearData(String packageName) {
        String command = "pm clear " + packageName;

        Log.i(TAG, "[executeAdbCommand] Executing " + command);

        try {
            Process process = Runtime.getRuntime().exec(command);
            return process.waitFor();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
        return -1; //failed
    }

    public static long getBootDurationInSecs() {
        long currentTime = System.currentTimeMillis();
        long diff = currentTime - SystemClock.elapsedRealtime();

        // Algebraically currentTime minus diff equals elapsedRealtime, e.g. 1,000,000 minus
        // 700,000 gives 300,000 ms, so the value is time since boot, including deep sleep, here
        // 300 seconds.
        long bootTimeInMilliss = currentTime - diff;

        return TimeUnit.MILLISECONDS.toSeconds(bootTimeInMilliss);
    }
    
    private static JsonObject getInfoToAppendToStatus() {

        // PREF_APPEND_3APPS holds one JSON object as text; an empty or missing value yields null,
        // which makes appendInfo leave the status untouched.
        String strJson = PreferenceUtils.getString(DeviceControl.getInstance(), "PREF_APPEND_3APPS");
        if (!TextUtils.isEmpty(strJson)) {
            GsonInstance gson = GsonInstance.getInstance();
            return gson.getGson().fromJson(strJson, JsonObject.class);
        }

        return null;
    }

    /**
     * Puts the stored object into the status's app list, replacing an entry with the same package
     * name: a list [A, B] with a stored B' becomes [A, B']. A null list becomes a new list holding
     * just that object.
     */
    public static Status appendInfo(Status status) {

        JsonObject jsonObject = getInfoToAppendToStatus();

        if (jsonObject != null) {
            List<JsonObject> appEndList = status.getAppEndList();
            if (status.getAppEndList() != null) {
                for (JsonObject data : appEndList) {

                    // Only the first entry with a matching package name is removed; the break
                    // right after stops iteration, so the loop never continues over a list it has
                    // just changed.
                    if (data.get(Helper.BUNDLE_PACKAGE_NAME)
                            .equals(jsonObject.get(Helper.BUNDLE_PACKAGE_NAME))) {
                        appEndList.remove(data);
                        break;
                    }
                }
            } else {
                appEndList = new ArrayList<>();
            }
            appEndList.add(jsonObject);
            status.setAppEndList(appEndList);
        }

        return status;
    }

    public static void sendBroadCast(Context context, Intent intent) {
        // Sends to the user this process runs as.
        context.sendBroadcastAsUser(intent, android.os.Process.myUserHandle());
    }

    /**
     * Empties the internal, external and code cache directories one level deep. File.delete
     * removes files and empty folders only, so subdirectories with contents stay. An exception
     * stops the remaining directories and is printed, not thrown.
     */
    public static void deleteCacheFiles() {

        try {

            File dir = DeviceControl.getInstance().getCacheDir();
            if (dir != null && dir.isDirectory()) {

                Log.i(TAG, "Deleting cache files: " + dir.getAbsolutePath());
                File[] children = dir.listFiles();
                if (children != null) {
                    for (File file : children) {
                        file.delete();
                    }
                }
            }

            File externalCacheDir = DeviceControl.getInstance().getExternalCacheDir();
            if (externalCacheDir != null && externalCacheDir.isDirectory()) {

                Log.i(TAG, "Deleting external cache files: " + externalCacheDir.getAbsolutePath());
                File[] children = externalCacheDir.listFiles();
                if (children != null) {
                    for (File file : children) {
                        file.delete();
                    }
                }
            }

            File codeCacheDir =
                    DeviceControl.getInstance().getCodeCacheDir();
            if (codeCacheDir != null && codeCacheDir.isDirectory()) {

                Log.i(TAG, "Deleting external cache files: " + codeCacheDir.getAbsolutePath());
                File[] children = codeCacheDir.listFiles();
                if (children != null) {
                    for (File file : children) {
                        file.delete();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void deleteDownloadedFiles(File downloadedFilesFolder) {

        try {
            Log.i(TAG, "Deleting files on: " + downloadedFilesFolder.getAbsolutePath());

            // The filter keeps names ending in "apk", which also matches a name like "myapk" with
            // no dot. A null directory filter makes commons-io skip subdirectories, so only files
            // directly in the folder are deleted.
            Iterator it = FileUtils.iterateFiles(downloadedFilesFolder,
                    new AbstractFileFilter() {
                        @Override
                        public boolean accept(final File dir, final String name) {
                            return name.endsWith("apk");
                        }
                    }, null);

            while (it.hasNext()) {
                // deleteQuietly returns false instead of throwing when a file cannot be removed.
                boolean isDeleted = FileUtils.deleteQuietly((File) it.next());
                Log.i(TAG, "Deleted file: " + it.toString() + " " + isDeleted);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean checkSpaceForFile(File downloadedFilesFolder, int fileSizeinBytes)
            throws RemoteException {
        // Counts 98 percent of the usable space, e.g. 1000 usable bytes become 980.
        long freeBytesInternal =
                Math.round(downloadedFilesFolder.getUsableSpace() * 0.98f);

        Log.i(TAG,
                "File size in bytes: " + fileSizeinBytes + " available space: " + freeBytesInternal);

        // Requires room for twice the file: 980 free with a 400-byte file leaves 580, more than
        // 400, so true; with 500 bytes 480 remains, so false. Equality also gives false.
        return freeBytesInternal - fileSizeinBytes > fileSizeinBytes;
    }

    public static void storeOfflineConfigs(BootstrapData bootstrapData) {
        // Saves the bootstrap under PREF_BOOTSTRAP and then sets allow_bindings to true, in that
        // order.
        PreferenceUtils.saveInPreferences(DeviceControl.getInstance(), "PREF_BOOTSTRAP", bootstrapData);
        PreferenceUtils.saveBoolean(DeviceControl.getInstance(), "allow_bindings", true);
    }

    public static void turnOffChatty() {
        StringBuilder command = new StringBuilder();
        // Runs logcat's -P prune-list option with this process's pid and waits for it to finish.
        command.append("logcat -P ")
                .append(android.os.Process.myPid());
        String commandLine = command.toString();
        Process process;
        try {
            process = Runtime.getRuntime().exec(commandLine);
            process.waitFor();
        } catch (InterruptedException e) {
            // Unlike most helpers here, failures are rethrown as RuntimeException instead of being
            // printed and ignored.
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
