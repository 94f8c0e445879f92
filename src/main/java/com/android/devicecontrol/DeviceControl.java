package com.android.devicecontrol;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import com.android.devicecontrol.di.module.AppModuleKt;
import com.android.devicecontrol.utils.Log;
import com.brimevia.services.di.module.ServicesModuleKt;

import org.koin.android.ext.koin.KoinExtKt;
import org.koin.core.context.DefaultContextExtKt;
import org.koin.core.context.GlobalContext;

import kotlin.Unit;

/**
 * The Application: the context every part of the app reaches through getInstance(), and the owner of the Koin
 * graph. WorkManager is initialised on demand from getWorkManagerConfiguration(), since library manifests are not
 * merged into the app's.
 */
public class DeviceControl extends Application implements Configuration.Provider {

    private static final String TAG = "DeviceControl";

    private static DeviceControl instance;

    public static DeviceControl getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        DefaultContextExtKt.startKoin(koinApplication -> {
            KoinExtKt.androidContext(koinApplication, this);
            koinApplication.modules(ServicesModuleKt.getServicesModule(), AppModuleKt.getAppModule());
            return Unit.INSTANCE;
        });
        Log.i(TAG, "Application created: " + getPackageName());
    }

    /**
     * Only emulated processes end here (a device kills the process instead); the Koin graph goes with the app.
     */
    @Override
    public void onTerminate() {
        GlobalContext.INSTANCE.stopKoin();
        super.onTerminate();
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
