/*
 * Assembles a one-shot device status report from live system queries and from values that other
 * code has already cached in preferences. preLoadInfoStatus fills the identification, power,
 * resources, display, sound, security, apps, location and network sections in turn, and attaches
 * each to one Status object. getMobileInfo, getVpnData and getInternetData supply parts of the
 * network section. A cached section with no stored value is left unset rather than given a
 * default. loadInfoStatus starts GetStatusInfoService with the speed-test settings, but only when
 * that service reports it is not already running.
 */
package com.android.devicecontrol.utils;

import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaCas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.android.devicecontrol.DeviceControl;
import com.android.devicecontrol.R;
import com.android.devicecontrol.addons.AndroidSystem;
import com.android.devicecontrol.services.GetStatusInfoService;
import com.brimevia.services.model.NetworkStats;
import com.brimevia.services.newapiretrofit.WBCRetroService2;
import com.brimevia.services.newapiretrofit.models.Apps;
import com.brimevia.services.newapiretrofit.models.Bluetooth;
import com.brimevia.services.newapiretrofit.models.CoresItem;
import com.brimevia.services.newapiretrofit.models.Cpu;
import com.brimevia.services.newapiretrofit.models.CustomLocale;
import com.brimevia.services.newapiretrofit.models.Display;
import com.brimevia.services.newapiretrofit.models.DisplayColorMode;
import com.brimevia.services.newapiretrofit.models.Drm;
import com.brimevia.services.newapiretrofit.models.Ethernet;
import com.brimevia.services.newapiretrofit.models.Identification;
import com.brimevia.services.newapiretrofit.models.Internet;
import com.brimevia.services.newapiretrofit.models.Location;
import com.brimevia.services.newapiretrofit.models.MediaApp;
import com.brimevia.services.newapiretrofit.models.Mediacas;
import com.brimevia.services.newapiretrofit.models.Mobile;
import com.brimevia.services.newapiretrofit.models.MobileNetworkType;
import com.brimevia.services.newapiretrofit.models.Network;
import com.brimevia.services.newapiretrofit.models.Power;
import com.brimevia.services.newapiretrofit.models.Rcu;
import com.brimevia.services.newapiretrofit.models.Remote;
import com.brimevia.services.newapiretrofit.models.Resources;
import com.brimevia.services.newapiretrofit.models.Security;
import com.brimevia.services.newapiretrofit.models.Sound;
import com.brimevia.services.newapiretrofit.models.SoundDevice;
import com.brimevia.services.newapiretrofit.models.SoundFormat;
import com.brimevia.services.newapiretrofit.models.SoundType;
import com.brimevia.services.newapiretrofit.models.SpeedTest;
import com.brimevia.services.newapiretrofit.models.Status;
import com.brimevia.services.newapiretrofit.models.Vpn;
import com.brimevia.services.newapiretrofit.models.Wireless;
import com.brimevia.services.utils.PreferenceUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class StatusUtils {

    /**
     * Created lazily by getInstance; every method shown is static, so the instance holds no state
     * of its own.
     */
    private static StatusUtils instance;
    private static final String TAG = "StatusUtils";

    public static StatusUtils getInstance() {
        if (instance == null) {
            instance = new StatusUtils();
        }
        return instance;
    }

    /**
     * Builds a Mobile section only when the SIM state is ABSENT or READY; any other state, such as
     * a locked or not-yet-ready SIM, returns null, and the caller then leaves the mobile entry
     * unset.
     */
    private static Mobile getMobileInfo(Context context) {
        TelephonyManager telephonyManager =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int simState = telephonyManager.getSimState();
        if (simState == TelephonyManager.SIM_STATE_ABSENT ||
                simState == TelephonyManager.SIM_STATE_READY) {
            Mobile mobile = new Mobile();
            mobile.setSimState(String.valueOf(simState));
            mobile.setOperator(telephonyManager.getSimOperatorName());
            mobile.setIsRoaming(telephonyManager.isNetworkRoaming() + "");
            MobileNetworkType mobileNetworkType = MobileNetworkType.fromTelephonyManager(telephonyManager);
            mobile.setNetwork(mobileNetworkType);
            mobile.setNetworkType(mobileNetworkType);
            // MCC and MNC default to empty strings so they are never null when there is no active
            // subscription.
            mobile.setMcc("");
            mobile.setMnc("");
            SubscriptionManager subscriptionManager =
                    (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            List<SubscriptionInfo> subscriptionInfoList = subscriptionManager.getActiveSubscriptionInfoList();
            // The subscription list can be null; the loop stops after the first entry, so with
            // several active subscriptions only the first one's codes are reported.
            if (subscriptionInfoList != null) {
                for (SubscriptionInfo subscriptionInfo : subscriptionInfoList) {
                    Log.i(TAG, "mcc = " +
                            subscriptionInfo.getMcc() + " mnc = " + subscriptionInfo.getMnc());
                    mobile.setMcc(subscriptionInfo.getMcc() + "");
                    mobile.setMnc(subscriptionInfo.getMnc() + "");
                    break;
                }
            }
            // The mobile data interface counts as available just when it has a local IP address;
            // with no address the IP field reads "Not available".
            String mobileIpAddress = com.brimevia.services.utils.NetworkUtils.getLocalIpAddress("rmnet0");
            mobile.setIsAvailable(mobileIpAddress != null);
            mobile.setStatus(com.brimevia.services.utils.NetworkUtils.getMobileNetworkType(context));
            mobile.setMacAddress(com.brimevia.services.utils.NetworkUtils.getMacAddress("rmnet0"));
            // The stats maps are keyed by "bytes" and "errs" for each direction, and the receive
            // and transmit figures are copied from them as they are.
            NetworkStats networkStats = com.brimevia.services.utils.NetworkUtils.getNetworkStats("rmnet0");
            mobile.setRxBytes(networkStats.getRxInfo().get("bytes"));
            mobile.setTxBytes(networkStats.getTxInfo().get("bytes"));
            mobile.setRxPackageErrors(networkStats.getRxInfo().get("errs"));
            mobile.setTxPackageErrors(networkStats.getTxInfo().get("errs"));
            mobile.setIpAddress(mobileIpAddress == null ? "Not available" : mobileIpAddress);
            return mobile;
        }
        return null;
    }

    /**
     * Always returns a Vpn object; its fields keep their defaults unless a VPN network is
     * connected or connecting. The addresses field is filled from the PREF_ISP preference, the
     * same value that getInternetData reports as the public IP.
     */
    private static Vpn getVpnData(Context context) {
        Vpn vpn = new Vpn();
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_VPN);
        if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
            vpn.setIsAvailable(true);
            vpn.setType(networkInfo.getType());
            vpn.setStatus(1);
            vpn.setAddresses(PreferenceUtils.getString(context, "PREF_ISP"));
        }
        return vpn;
    }

    /**
     * The resolution, HDMI and CEC values are copied into the display section, a null
     * androidSystem gives a volume of -1, and showInstalledApps decides whether the apps section
     * is built. Runs every query on the calling thread.
     */
    public static Status preLoadInfoStatus(Context context, String resolution,
            AndroidSystem androidSystem, Remote remote, boolean showInstalledApps,
            boolean hdmiStatus, boolean cecStatus) {
        Status status = new Status();
        Identification identification = new Identification();
        identification.setSerialNumber(com.brimevia.services.utils.Utils.getSerialNumber(context));
        identification.setMacAddress(com.brimevia.services.utils.NetworkUtils.getMacAddress("eth0"));
        identification.setAndroidVersion(Build.VERSION.RELEASE);
        identification.setKernelVersion(com.brimevia.services.utils.Utils.getKernelVersion());
        identification.setSession(WBCRetroService2.getHanshakeId(context));
        // Each property read has its own try block, so if the device name read throws, the model
        // is skipped but the build number is still attempted.
        try {
            identification.setDeviceName(com.brimevia.services.utils.Utils.getSystemProp("ro.product.name"));
            identification.setModel(com.brimevia.services.utils.Utils.getSystemProp("ro.product.model"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            identification.setBuildNumber(com.brimevia.services.utils.Utils.getSystemProp("ro.build.display.id"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        status.setIdentification(identification);
        Log.i(TAG, "Status Identification: " + identification);

        // Bluetooth appears only when the resource flag is on and a Bluetooth object has been
        // cached under PREF_BLUETOOTH.
        if (DeviceControl.getInstance().getResources().getBoolean(R.bool.is_bluetooth_enabled)) {
            Bluetooth bluetooth =
                    PreferenceUtils.getFromPreferences(context, "PREF_BLUETOOTH", Bluetooth.class);
            if (bluetooth != null) {
                Log.i(TAG, "Status bluetooth: " + bluetooth);
                status.setBluetooth(bluetooth);
            }
        }
        Power power = new Power();
        // uptimeMillis does not count time spent in deep sleep, and the conversion truncates, so
        // 125,900 ms becomes 125 s.
        long upTime = SystemClock.uptimeMillis();
        Log.i(TAG, "Uptime millis: " + upTime);
        upTime = TimeUnit.MILLISECONDS.toSeconds(upTime);
        Log.i(TAG, "Uptime sec: " + upTime);
        Log.i(TAG, "up time secs: " + upTime);
        power.setUpTime(upTime);
        // Boot duration is not measured here; it is the value some other code stored under
        // PREF_BOOT_TIME, logged as seconds.
        long bootDuration = PreferenceUtils.getLong(DeviceControl.getInstance(), "PREF_BOOT_TIME");
        Log.i(TAG, "boot duration secs: " + bootDuration);
        power.setBootTime(bootDuration);
        power.setBatteryLevel(Utils.getBatteryPercentage(context));
        status.setPower(power);
        Log.i(TAG, "Status Power: " + power);
        Resources resources = new Resources();
        resources.setStorage(com.brimevia.services.utils.Utils.getExternalStorage3());
        resources.setMemory(com.brimevia.services.utils.Utils.getMemoryInfo4(context));
        Cpu cpu = new Cpu();
        cpu.setTemperature(com.android.devicecontrol.hardware.Cpu.getCpuTemperature(DeviceControl.getInstance()));
        int coreCount = com.android.devicecontrol.hardware.Cpu.getTotalCount();
        cpu.setTotalCores(coreCount);
        List<CoresItem> coresList = new ArrayList<>();
        // A core whose info is null is skipped, so the list can be shorter than totalCores while
        // ids keep the core index; with core 2 unreadable the ids are 0, 1, 3. The values are read
        // in the order current, minimum, maximum.
        for (int i = 0; i < coreCount; i++) {
            String[] cpuInfo = com.android.devicecontrol.hardware.Cpu.getCpuInfo(i);
            if (cpuInfo != null) {
                CoresItem coresItem = new CoresItem();
                coresItem.setId(String.valueOf(i));
                // Status is 1 only when exactly three values came back, otherwise 0.
                coresItem.setStatus(cpuInfo != null && cpuInfo.length == 3 ? 1 : 0);
                // A non-numeric frequency string throws NumberFormatException, which is not caught
                // in this method, so the whole status build fails.
                coresItem.setCurrentFrequency(Integer.parseInt(cpuInfo[0]));
                coresItem.setMinFrequency(Integer.parseInt(cpuInfo[1]));
                coresItem.setMaxFrequency(Integer.parseInt(cpuInfo[2]));
                coresList.add(coresItem);
            }
        }
        cpu.setCores(coresList);
        resources.setCpu(cpu);
        // The remote control battery level reads 0 when that preference has never been stored.
        int battery = Preferences.getIntPreference("PREF_REMOTE_BATTERY", 0);
        Rcu rcu = new Rcu();
        rcu.setBattery(battery);
        resources.setRemote(rcu);
        status.setResources(resources);
        Log.i(TAG, "Status Resources: " + resources);
        Display display = new Display();
        display.setResolution(resolution);
        display.setDensity(context.getResources().getDisplayMetrics().densityDpi);
        // Both booleans are reported as 1 for true and 0 for false.
        display.setCec(cecStatus ? 1 : 0);
        display.setHdmiStatus(hdmiStatus ? 1 : 0);
        DisplayColorMode displayColorMode =
                DisplayColorMode.fromConfiguration(context.getResources().getConfiguration());
        display.setColor(displayColorMode.getValue());
        status.setDisplay(display);
        Log.i(TAG, "Status Display: " + display);
        Sound sound = new Sound();
        int volume = androidSystem == null ? -1 : androidSystem.getCurrentVolume();
        sound.setVolume(volume);
        // Any non-empty value of this system property sets the flag, whatever it says; an empty or
        // missing property leaves it false.
        String dolbyState = SystemProperties.get("dolby.ds.state");
        sound.setDolby(!TextUtils.isEmpty(dolbyState));
        AudioManager mAudioManager =
                (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        final AudioDeviceInfo[] devices =
                mAudioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        ArrayList<SoundDevice> soundDevices = new ArrayList<>();
        // The top-level format and output type are set only while the format is still null, so
        // normally they come from the first output device; every device is also added to the list.
        // With no output devices the format stays unset and the list is empty.
        for (AudioDeviceInfo deviceInfo : devices) {
            if (sound.getFormat() == null) {
                sound.setFormat(SoundFormat.fromEncodings(deviceInfo.getEncodings()));
                sound.setOutputType(SoundType.fromType(deviceInfo.getType()));
            }
            soundDevices.add(new SoundDevice(SoundFormat.fromEncodings(deviceInfo.getEncodings()),
                    SoundType.fromType(deviceInfo.getType())));
        }
        sound.setDevices(soundDevices);
        status.setSound(sound);
        Log.i(TAG, "Status Sound: " + sound);
        Security security = new Security();
        Drm drm = new Drm();
        drm.setHasPlayready(com.brimevia.services.utils.Utils.isPlayReadySupported());
        // Support at either of the two security levels counts as having that DRM.
        drm.setHasWidevine(com.brimevia.services.utils.Utils.isWidevineSupported("L1") ||
                com.brimevia.services.utils.Utils.isWidevineSupported("L3"));
        security.setDrm(drm);
        security.setDeveloperModeEnabled(com.brimevia.services.utils.Utils.isDeveloperModeEnabled(context));
        security.setDebugModeEnabled(com.brimevia.services.utils.Utils.isDebugEnabled(context));
        security.setHdcp(com.brimevia.services.utils.Utils.getHdcpInfo());
        Mediacas mediacas = new Mediacas();
        // Media CAS is marked supported whenever the plugin array is non-null, even if it is
        // empty, in which case the type is an empty string. With plugins named A and B the builder
        // holds "A,B," and the trim below leaves "A,B".
        MediaCas.PluginDescriptor[] pluginDescriptors = MediaCas.enumeratePlugins();
        if (pluginDescriptors != null) {
            mediacas.setIsSupported(true);
            StringBuilder names = new StringBuilder();
            for (MediaCas.PluginDescriptor pluginDescriptor : pluginDescriptors) {
                names.append(pluginDescriptor.getName()).append(",");
            }
            // drop the trailing separator
            if (names.length() > 0) {
                names.replace(names.toString().length() - 1, names.toString().length(), "");
            }
            mediacas.setType(names.toString());
        }
        security.setMediacas(mediacas);
        status.setSecurity(security);
        Log.i(TAG, "Status Security: " + security);
        // The apps list is built only on request; a cached media app, if present, is attached to
        // it.
        if (showInstalledApps) {
            Apps apps = com.brimevia.services.utils.Utils.getApplicationsInfo(context);
            MediaApp mediaApp =
                    PreferenceUtils.getFromPreferences(context, "PREF_MEDIA_APP", MediaApp.class);
            if (mediaApp != null) {
                Log.i(TAG, "Current media content playing: " + mediaApp);
                apps.setMediaApp(mediaApp);
            }
            status.setApps(apps);
            Log.i(TAG, "Status Apps: " + apps);
        }
        // Location comes only from the cached PREF_LOCATION object. Its locale is overwritten with
        // the JVM default locale as it stands at call time.
        Location location =
                PreferenceUtils.getFromPreferences(context, "PREF_LOCATION", Location.class);
        if (location != null) {
            CustomLocale customLocale = new CustomLocale();
            customLocale.setLanguage(Locale.getDefault().getLanguage());
            customLocale.setISO3language(Locale.getDefault().getISO3Language());
            customLocale.setCountry(Locale.getDefault().getCountry());
            customLocale.setDisplayCountry(Locale.getDefault().getDisplayCountry());
            customLocale.setDisplayName(Locale.getDefault().getDisplayName());
            customLocale.setDisplayLanguage(Locale.getDefault().getDisplayLanguage());
            customLocale.setLanguageTag(Locale.getDefault().toLanguageTag());

            location.setLocale(customLocale);
            status.setLocation(location);
            Log.i(TAG, "Status Location: " + location);
        }

        Network network = new Network();
        Ethernet ethernet = new Ethernet();
        // Ethernet follows the same pattern as mobile: available means an IP address exists, and
        // status is 1 or 0 from a separate connection check on eth0.
        String ethernetIpAddress = com.brimevia.services.utils.NetworkUtils.getLocalIpAddress("eth0");
        ethernet.setIsAvailable(ethernetIpAddress != null);
        ethernet.setStatus(com.brimevia.services.utils.NetworkUtils.isNetworkConnected(context, "eth0") ? 1 : 0);
        NetworkStats networkStats = com.brimevia.services.utils.NetworkUtils.getNetworkStats("eth0");
        ethernet.setMacAddress(com.brimevia.services.utils.NetworkUtils.getMacAddress("eth0"));
        ethernet.setRxBytes(networkStats.getRxInfo().get("bytes"));
        ethernet.setTxBytes(networkStats.getTxInfo().get("bytes"));
        ethernet.setRxPackageErrors(networkStats.getRxInfo().get("errs"));
        ethernet.setTxPackageErrors(networkStats.getTxInfo().get("errs"));
        ethernet.setIpAddress(ethernetIpAddress == null ? "Not available" : ethernetIpAddress);
        network.setEthernet(ethernet);
        // A null result (SIM neither absent nor ready) leaves the mobile entry unset.
        Mobile mobile = getMobileInfo(context);
        if (mobile != null) {
            network.setMobile(mobile);
        }
        // The VPN lookup uses the application instance from DeviceControl instead of the passed
        // context.
        network.setVpn(getVpnData(DeviceControl.getInstance()));
        Wireless wireless =
                PreferenceUtils.getFromPreferences(context, "PREF_WIRELESS", Wireless.class);
        // Set even when nothing is cached, so the wireless entry may be null.
        network.setWireless(wireless);
        network.setInternet(getInternetData(context));
        status.setNetwork(network);
        Log.i(TAG, "Status Network: " + network);
        return status;
    }

    /**
     * The public IP is taken as-is from the PREF_ISP preference, and connectivity comes from a
     * live check. Bandwidth comes from speed-test JSON cached under PREF_SPEED_TEST_DATA1.
     */
    public static Internet getInternetData(Context context) {
        String isp = PreferenceUtils.getString(context, "PREF_ISP");
        Internet internet = new Internet();
        internet.setPublicIp(isp);
        internet.setIsConnected(Utils.isNetworkAvailableAndConnected());
        String data =
                PreferenceUtils.getFromPreferences(context, "PREF_SPEED_TEST_DATA1", String.class);
        // The values are truncated to ints, so {"download":"42.7","upload":"9.3"} gives 42 and 9.
        // A missing key makes optString return an empty string and parseDouble throw. The catch
        // only logs, so a download already set stays and the upload is left unset.
        try {
            if (data != null) {
                Log.i(TAG, "Speed test data: " + data);
                JSONObject jsonObject = new JSONObject(data);
                internet.setDownloadBandwidth((int) Double.parseDouble(jsonObject.optString("download")));
                internet.setUploadBandwidth((int) Double.parseDouble(jsonObject.optString("upload")));
            } else {
                // -1 in both fields marks that no speed test result has been cached.
                internet.setDownloadBandwidth(-1);
                internet.setUploadBandwidth(-1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return internet;
    }

    /**
     * Does nothing while GetStatusInfoService reports that it is running. Otherwise it starts the
     * service through the application instance, passing the speed-test settings as an extra and
     * the given action.
     */
    public static void loadInfoStatus(SpeedTest speedTest, String action) {
        if (!GetStatusInfoService.isIsRunning()) {
            Intent intent = new Intent(DeviceControl.getInstance(), GetStatusInfoService.class);
            intent.putExtra("EXTRA_SPEED_CONFIGS", speedTest);
            intent.setAction(action);
            DeviceControl.getInstance().startService(intent);
        }
    }
}
