/*
 * Bundles ten per-feature configuration objects into one Parcelable that Gson decodes and callers
 * read through getters only. Each nested type supplies its own CREATOR. writeTypedObject and
 * readTypedObject put a presence marker before each object, so any of the ten may be null and
 * still round-trip. The write and read sequences must list the fields in the same order.
 */
package com.brimevia.services.newapiretrofit.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

public class ConfigDataNew implements Parcelable {
    private AppsConfig apps;
    private StatusConfig status;
    private Lock lock;
    private Disconnect disconnect;
    private PushNew push;
    private Remote remote;
    private MaintenanceData maintenance;
    private OtaData ota;
    private SpeedTest speedTest;
    private Help help;

    public AppsConfig getApps() {
        return apps;
    }

    public StatusConfig getStatus() {
        return status;
    }

    public Lock getLock() {
        return lock;
    }

    public Disconnect getDisconnect() {
        return disconnect;
    }

    public PushNew getPush() {
        return push;
    }

    public Remote getRemote() {
        return remote;
    }

    public MaintenanceData getMaintenance() {
        return maintenance;
    }

    public OtaData getOta() {
        return ota;
    }

    public SpeedTest getSpeedTest() {
        return speedTest;
    }

    public Help getHelp() {
        return help;
    }

    @Override
    public String toString() {
        // Builds a new Gson for each call and serializes the nested objects field by field, not
        // through their own toString.
        return new Gson().toJson(this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeTypedObject needs API level 23. The flags are passed on so that each nested
        // writeToParcel gets the same write context.
        dest.writeTypedObject(apps, flags);
        dest.writeTypedObject(status, flags);
        dest.writeTypedObject(lock, flags);
        dest.writeTypedObject(disconnect, flags);
        dest.writeTypedObject(push, flags);
        dest.writeTypedObject(remote, flags);
        dest.writeTypedObject(maintenance, flags);
        dest.writeTypedObject(ota, flags);
        dest.writeTypedObject(speedTest, flags);
        dest.writeTypedObject(help, flags);
    }

    public static final Creator<ConfigDataNew> CREATOR = new Creator<ConfigDataNew>() {
        @Override
        public ConfigDataNew createFromParcel(Parcel in) {
            ConfigDataNew configDataNew = new ConfigDataNew();
            // Each read must use the CREATOR of the type written at the same position; a mismatch
            // would feed one type's bytes to another type's reader.
            configDataNew.apps = in.readTypedObject(AppsConfig.CREATOR);
            configDataNew.status = in.readTypedObject(StatusConfig.CREATOR);
            configDataNew.lock = in.readTypedObject(Lock.CREATOR);
            configDataNew.disconnect = in.readTypedObject(Disconnect.CREATOR);
            configDataNew.push = in.readTypedObject(PushNew.CREATOR);
            configDataNew.remote = in.readTypedObject(Remote.CREATOR);
            configDataNew.maintenance = in.readTypedObject(MaintenanceData.CREATOR);
            configDataNew.ota = in.readTypedObject(OtaData.CREATOR);
            configDataNew.speedTest = in.readTypedObject(SpeedTest.CREATOR);
            configDataNew.help = in.readTypedObject(Help.CREATOR);
            return configDataNew;
        }

        @Override
        public ConfigDataNew[] newArray(int size) {
            return new ConfigDataNew[size];
        }
    };
}
