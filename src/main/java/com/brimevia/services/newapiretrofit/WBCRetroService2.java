/*
 * Wraps one Retrofit interface over the backend's v1 endpoints in a process-wide singleton, so
 * callers pass a Scheduler and a SingleObserver and get the Gson-decoded reply. getInstance builds
 * the OkHttp client and Retrofit proxy once. On every call it then swaps in the application
 * context that both the request interceptor and getHandshakeData read. The session id moves
 * through PreferenceUtils: saveHandshakeId writes it, and the interceptor reads it again for each
 * request, so calls made before it is saved go out without an Authorization header. All public
 * calls go through the run helper, so threading is decided in one place.
 */
package com.brimevia.services.newapiretrofit;

import android.content.Context;

import com.brimevia.services.R;
import com.brimevia.services.newapiretrofit.models.AppConfigs;
import com.brimevia.services.newapiretrofit.models.AppsPersistentData;
import com.brimevia.services.newapiretrofit.models.AppsUpdateData;
import com.brimevia.services.newapiretrofit.models.BootstrapData;
import com.brimevia.services.newapiretrofit.models.ConfigData2;
import com.brimevia.services.newapiretrofit.models.Consent;
import com.brimevia.services.newapiretrofit.models.Data;
import com.brimevia.services.newapiretrofit.models.DataPairing;
import com.brimevia.services.newapiretrofit.models.Debugging;
import com.brimevia.services.newapiretrofit.models.Device;
import com.brimevia.services.newapiretrofit.models.DeviceControlData;
import com.brimevia.services.newapiretrofit.models.ErrorFailure;
import com.brimevia.services.newapiretrofit.models.HelpAidl;
import com.brimevia.services.newapiretrofit.models.Locked;
import com.brimevia.services.newapiretrofit.models.Permissions;
import com.brimevia.services.newapiretrofit.models.RebootResponse;
import com.brimevia.services.newapiretrofit.models.ReleaseData;
import com.brimevia.services.newapiretrofit.models.RomRegister;
import com.brimevia.services.newapiretrofit.models.RomResponse;
import com.brimevia.services.newapiretrofit.models.SelfUpdateData;
import com.brimevia.services.newapiretrofit.models.SocketStatus;
import com.brimevia.services.newapiretrofit.models.Status;
import com.brimevia.services.newapiretrofit.models.Uuid;
import com.brimevia.services.newapiretrofit.responses.NewResponse;
import com.brimevia.services.utils.GsonInstance;
import com.brimevia.services.utils.PreferenceUtils;
import com.brimevia.services.utils.extensions.ContextExtensionsKt;

import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.schedulers.Schedulers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

/**
 * The backend client of the Repository. Every call runs on Schedulers.io() and is observed on the
 * scheduler given. Requests carry the stored handshake id as bearer token; a non-2xx reply
 * reaches the observer as retrofit2.HttpException (see NewResponse.extractFromError).
 */
public class WBCRetroService2 {

    /**
     * Preference key for the whole NewResponse written by saveHandshakeData and read back by
     * getHandshakeData.
     */
    private static final String PREF_HANDSHAKE_DATA = "PREF_HANDSHAKE_DATA";
    /**
     * Preference key for the session id string, which the interceptor reads before every request.
     */
    private static final String PREF_HANDSHAKE_ID = "PREF_HANDSHAKE_ID";

    /**
     * Created lazily under the class lock in getInstance and never cleared, so the base URL taken
     * from the first context stays for the life of the process.
     */
    private static WBCRetroService2 instance;

    // Replaced on every getInstance, so the service follows the current Application.
    private volatile Context context;
    /**
     * Retrofit proxy built once in the constructor; every wrapper method below only delegates to
     * it.
     */
    private final Api api;

    // Header names as in com.brimevia.services.network.Headers (annotations need constants).
    interface Api {
        /**
         * Its Data reply carries an id together with lock, grace period and timeout values.
         */
        @POST("v1/handshake")
        Single<NewResponse<Data>> handShake(@Header("Mac-Address") String macAddress,
                                            @Header("Serial-Number") String serialNumber);

        @POST("v1/refresh")
        Single<NewResponse<Data>> refresh();

        @GET("v1/configs")
        Single<NewResponse<ConfigData2>> getCompleteConfigs();

        @GET("v1/configs/release")
        Single<NewResponse<ConfigData2>> syncWithRelease();

        @GET("v1/bootstrap")
        Single<NewResponse<BootstrapData>> getUIConfigs();

        @GET("v1/pairing")
        Single<NewResponse<DataPairing>> pairing();

        @GET("v1/apps")
        Single<NewResponse<AppsUpdateData>> checkAppsToInstall();

        @GET("v1/apps/configs")
        Single<NewResponse<AppConfigs>> getAppConfigs();

        @GET("v1/apps/persistent")
        Single<NewResponse<AppsPersistentData>> getPersistentApps();

        @GET("v1/release")
        Single<NewResponse<ReleaseData>> getRelease();

        @PUT("v1/release")
        Single<NewResponse<ReleaseData>> putRelease(@Body ReleaseData releaseData);

        @GET("v1/lock")
        Single<NewResponse<Locked>> checkLockStatus();

        @PUT("v1/lock")
        Single<NewResponse<Locked>> updateLockStatus(@Body Locked locked);

        @GET("v1/debugging")
        Single<NewResponse<Debugging>> getIsDebugging();

        @PUT("v1/status")
        Single<NewResponse<Status>> updateStatus(@Body Status status);

        /**
         * One endpoint serves all failure reports; the send...Failure wrappers fill the kind
         * segment with install, push, speedtest, socket or ota.
         */
        @POST("v1/failures/{kind}")
        Single<NewResponse<ErrorFailure>> sendFailure(@Path("kind") String kind,
                                                      @Body ErrorFailure errorFailure);

        @GET("v1/reboot")
        Single<NewResponse<RebootResponse>> rebootCheck();

        @POST("v1/rom/register")
        Single<NewResponse<RomRegister>> registerRom(@Body RomRegister romRegister);

        /**
         * Typed as the raw ResponseBody rather than NewResponse, so Retrofit hands the reply over
         * without Gson decoding.
         */
        @DELETE("v1/rom/register")
        Single<ResponseBody> unregisterRom();

        @GET("v1/roms")
        Single<NewResponse<RomResponse>> checkRomUpdates();

        /**
         * Retrofit substitutes cascadeId into the path and URL-encodes it by default.
         */
        @GET("v1/roms/{cascadeId}")
        Single<NewResponse<RomResponse>> getRomByCascadeId(@Path("cascadeId") String cascadeId);

        @PUT("v1/socket")
        Single<NewResponse<SocketStatus>> socketSet(@Body SocketStatus socketStatus);

        @GET("v1/device")
        Single<NewResponse<Device>> getDeviceDetails();

        @GET("v1/permissions")
        Single<NewResponse<Permissions>> getPermissions();

        @GET("v1/help")
        Single<NewResponse<HelpAidl>> getHelpAidlInfo();

        @PUT("v1/consent")
        Single<NewResponse<Consent>> consentSet(@Body Consent consent);

        @PUT("v1/uuid")
        Single<NewResponse<Uuid>> uuidSet(@Body Uuid uuid);

        @PUT("v1/provision")
        Single<NewResponse<Provision>> provisionIdSet(@Body Provision provision);

        @GET("v1/selfupdate")
        Single<NewResponse<SelfUpdateData>> selfUpdate();

        /**
         * As with unregisterRom, the reply reaches the observer undecoded as a ResponseBody.
         */
        @PUT("v1/devicecontrol")
        Single<ResponseBody> updateDeviceControlData(@Body DeviceControlData data);
    }

    /**
     * The context parameter is used only for the base URL; the interceptor reads the field
     * this.context instead, which getInstance assigns right after construction.
     */
    private WBCRetroService2(Context context) {
        // The logging interceptor at BASIC level records request and response lines but not
        // headers or bodies, so the bearer token is not logged.
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BASIC))
                .addInterceptor(chain -> {
                    // Read at request time rather than build time, so a later saveHandshakeId
                    // takes effect on the next call without rebuilding the client.
                    String id = getHanshakeId(this.context);
                    Request request = chain.request();
                    // With no saved id the request passes through unchanged; header() replaces any
                    // existing Authorization value instead of adding a second one.
                    return chain.proceed(id == null ? request
                            : request.newBuilder().header("Authorization", "Bearer " + id).build());
                })
                .build();
        // Gson decodes bodies with the shared GsonInstance. RxJava2CallAdapterFactory turns each
        // call into a cold Single, so nothing is sent until run subscribes.
        api = new Retrofit.Builder()
                .baseUrl(context.getString(R.string.box_services_url2))
                .addConverterFactory(GsonConverterFactory.create(GsonInstance.getInstance().getGson()))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(client)
                .build()
                .create(Api.class);
    }

    /**
     * Synchronized so that two threads cannot both see null and build two clients.
     */
    public static synchronized WBCRetroService2 getInstance(Context context) {
        if (instance == null) {
            instance = new WBCRetroService2(context);
        }
        // Runs on every call, including right after construction, so the interceptor has a context
        // by the time getInstance returns; storing the application context keeps no Activity
        // alive.
        instance.context = context.getApplicationContext();
        return instance;
    }

    /**
     * Stores the whole response, a successful handshake or the error reply of a refused one.
     */
    public static void saveHandshakeData(Context context, NewResponse response) {
        PreferenceUtils.saveInPreferences(context, PREF_HANDSHAKE_DATA, response);
    }

    /**
     * The interceptor picks up the new value on the next request; no client rebuild is needed.
     */
    public static void saveHandshakeId(Context context, String id) {
        PreferenceUtils.saveString(context, PREF_HANDSHAKE_ID, id);
    }

    /**
     * The session id of the last successful handshake, or null before the first.
     */
    public static String getHanshakeId(Context context) {
        return PreferenceUtils.getString(context, PREF_HANDSHAKE_ID);
    }

    /**
     * Reads with the context kept by the last getInstance and returns the stored NewResponse as a
     * plain Object, so the caller must cast it.
     */
    public Object getHandshakeData() {
        return PreferenceUtils.getFromPreferences(context, PREF_HANDSHAKE_DATA, NewResponse.class);
    }

    private static <T> void run(Single<T> single, Scheduler observeOn, SingleObserver<? super T> observer) {
        // Subscribing here starts the request. The only handle for cancelling it is the Disposable
        // passed to the observer's onSubscribe.
        single.subscribeOn(Schedulers.io()).observeOn(observeOn).subscribe(observer);
    }

    /**
     * Identifies the box by the MAC address of R.string.mac_network_interface and its serial.
     */
    public void handShake(Context context, Scheduler observeOn, SingleObserver<NewResponse<Data>> observer) {
        // Both identifiers are read through ContextExtensionsKt from the context passed to this
        // method, not from the stored one.
        run(api.handShake(ContextExtensionsKt.getMacAddress(context),
                ContextExtensionsKt.getSerialNumber(context)), observeOn, observer);
    }

    /**
     * Sends no identifiers; the server sees only the stored id from the Authorization header.
     */
    public void refresh(Scheduler observeOn, SingleObserver<NewResponse<Data>> observer) {
        run(api.refresh(), observeOn, observer);
    }

    public void getCompleteConfigs(Scheduler observeOn, SingleObserver<NewResponse<ConfigData2>> observer) {
        run(api.getCompleteConfigs(), observeOn, observer);
    }

    public void syncWithRelease(Scheduler observeOn, SingleObserver<NewResponse<ConfigData2>> observer) {
        run(api.syncWithRelease(), observeOn, observer);
    }

    public void getUIConfigs(Scheduler observeOn, SingleObserver<NewResponse<BootstrapData>> observer) {
        run(api.getUIConfigs(), observeOn, observer);
    }

    public void pairing(Scheduler observeOn, SingleObserver<NewResponse<DataPairing>> observer) {
        run(api.pairing(), observeOn, observer);
    }

    public void checkAppsToInstall(Scheduler observeOn, SingleObserver<NewResponse<AppsUpdateData>> observer) {
        run(api.checkAppsToInstall(), observeOn, observer);
    }

    public void getAppConfigs(Scheduler observeOn, SingleObserver<NewResponse<AppConfigs>> observer) {
        run(api.getAppConfigs(), observeOn, observer);
    }

    public void getPersistentApps(Scheduler observeOn, SingleObserver<NewResponse<AppsPersistentData>> observer) {
        run(api.getPersistentApps(), observeOn, observer);
    }

    public void getRelease(Scheduler observeOn, SingleObserver<NewResponse<ReleaseData>> observer) {
        run(api.getRelease(), observeOn, observer);
    }

    public void putRelease(ReleaseData releaseData, Scheduler observeOn,
                           SingleObserver<NewResponse<ReleaseData>> observer) {
        run(api.putRelease(releaseData), observeOn, observer);
    }

    public void checkLockStatus(Scheduler observeOn, SingleObserver<NewResponse<Locked>> observer) {
        run(api.checkLockStatus(), observeOn, observer);
    }

    public void updateLockStatus(Scheduler observeOn, Locked locked, SingleObserver<NewResponse> observer) {
        run(api.updateLockStatus(locked), observeOn, observer);
    }

    public void getIsDebugging(Scheduler observeOn, SingleObserver<NewResponse<Debugging>> observer) {
        run(api.getIsDebugging(), observeOn, observer);
    }

    public void updateStatus(Scheduler observeOn, Status status, SingleObserver<NewResponse<Status>> observer) {
        run(api.updateStatus(status), observeOn, observer);
    }

    /**
     * Posts the report under the install kind; the four wrappers that follow differ only in that
     * path segment.
     */
    public void sendInstallFailure(Scheduler observeOn, ErrorFailure errorFailure,
                                   SingleObserver<NewResponse<ErrorFailure>> observer) {
        run(api.sendFailure("install", errorFailure), observeOn, observer);
    }

    public void sendPushFailure(Scheduler observeOn, ErrorFailure errorFailure,
                                SingleObserver<NewResponse<ErrorFailure>> observer) {
        run(api.sendFailure("push", errorFailure), observeOn, observer);
    }

    public void sendSpeedTestFailure(Scheduler observeOn, ErrorFailure errorFailure,
                                     SingleObserver<NewResponse<ErrorFailure>> observer) {
        run(api.sendFailure("speedtest", errorFailure), observeOn, observer);
    }

    public void sendSocketFailure(Scheduler observeOn, ErrorFailure errorFailure,
                                  SingleObserver<NewResponse<ErrorFailure>> observer) {
        run(api.sendFailure("socket", errorFailure), observeOn, observer);
    }

    public void sendOtaFailure(Scheduler observeOn, ErrorFailure errorFailure,
                               SingleObserver<NewResponse<ErrorFailure>> observer) {
        run(api.sendFailure("ota", errorFailure), observeOn, observer);
    }

    public void rebootCheck(Scheduler observeOn, SingleObserver<NewResponse<RebootResponse>> observer) {
        run(api.rebootCheck(), observeOn, observer);
    }

    public void registerRom(Scheduler observeOn, RomRegister romRegister,
                            SingleObserver<NewResponse<RomRegister>> observer) {
        run(api.registerRom(romRegister), observeOn, observer);
    }

    /**
     * The observer gets the raw body on success; a non-2xx status still arrives through onError.
     */
    public void unregisterRom(Scheduler observeOn, SingleObserver<ResponseBody> observer) {
        run(api.unregisterRom(), observeOn, observer);
    }

    public void checkRomUpdates(Scheduler observeOn, SingleObserver<NewResponse<RomResponse>> observer) {
        run(api.checkRomUpdates(), observeOn, observer);
    }

    public void getRomByCascadeId(Scheduler observeOn, String cascadeId,
                                  SingleObserver<NewResponse<RomResponse>> observer) {
        // An empty cascadeId leaves an empty path segment, so the URL ends in v1/roms/.
        run(api.getRomByCascadeId(cascadeId), observeOn, observer);
    }

    public void socketSet(Scheduler observeOn, SocketStatus socketStatus,
                          SingleObserver<NewResponse<SocketStatus>> observer) {
        run(api.socketSet(socketStatus), observeOn, observer);
    }

    public void getDeviceDetails(Scheduler observeOn, SingleObserver<NewResponse<Device>> observer) {
        run(api.getDeviceDetails(), observeOn, observer);
    }

    public void getPermissions(Scheduler observeOn, SingleObserver<NewResponse<Permissions>> observer) {
        run(api.getPermissions(), observeOn, observer);
    }

    public void getHelpAidlInfo(Scheduler observeOn, SingleObserver<NewResponse<HelpAidl>> observer) {
        run(api.getHelpAidlInfo(), observeOn, observer);
    }

    public void consentSet(Scheduler observeOn, Consent consent, SingleObserver<NewResponse<Consent>> observer) {
        run(api.consentSet(consent), observeOn, observer);
    }

    public void uuidSet(Scheduler observeOn, Uuid uuid, SingleObserver<NewResponse<Uuid>> observer) {
        run(api.uuidSet(uuid), observeOn, observer);
    }

    public void provisionIdSet(Scheduler observeOn, Provision provision,
                               SingleObserver<NewResponse<Provision>> observer) {
        // The reply is decoded back into a Provision, which has no getters, so its values can only
        // be read by reflection.
        run(api.provisionIdSet(provision), observeOn, observer);
    }

    public void selfUpdate(Scheduler observeOn, SingleObserver<NewResponse<SelfUpdateData>> observer) {
        run(api.selfUpdate(), observeOn, observer);
    }

    public void updateDeviceControlData(Scheduler observeOn, DeviceControlData data,
                                        SingleObserver<ResponseBody> observer) {
        run(api.updateDeviceControlData(data), observeOn, observer);
    }
}
