/*
 * Repository is the app-wide gateway to three stores. The first is a Room table of AppEntity rows.
 * The second is a remote API reached through WBCRetroService2, or through RepositoryRequests for
 * pushy data. The third is JSON objects cached in preferences under keys such as PREF_CONFIGS,
 * PREF_BOOTSTRAP, PREF_APP_CONFIGURATIONS and PREF_CONN_SEMAPHORE. Remote results reach callers
 * through IRepositoryResponse callbacks, and every server failure that decodes into a NewResponse
 * passes through processInvalidError. That method records the status in PREF_HANDSHAKE_CODE,
 * writes 0 under SOCKET_CLOSED in the connection record, and then chains into refresh(),
 * handShake() or delayed work through WorkUtils. Configuration and bootstrap reads fall back to
 * cached or bundled JSON when the device is offline.
 */
package com.android.devicecontrol.repository;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.room.Room;

import com.android.devicecontrol.DeviceControl;
import com.android.devicecontrol.R;
import com.android.devicecontrol.database.AppEntity;
import com.android.devicecontrol.database.DeviceControlDatabase;
import com.android.devicecontrol.model.ConnectionInfo;
import com.android.devicecontrol.remoteassistance.model.command.DeviceLockReason;
import com.android.devicecontrol.utils.ConnectivityProvider;
import com.android.devicecontrol.utils.Preferences;
import com.android.devicecontrol.utils.Utils;
import com.android.devicecontrol.works.HandshakeWork;
import com.android.devicecontrol.works.LockDeviceWork;
import com.android.devicecontrol.works.WorkUtils;
import com.brimevia.services.newapiretrofit.NetworkValidator;
import com.brimevia.services.newapiretrofit.Provision;
import com.brimevia.services.newapiretrofit.WBCRetroService2;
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
import com.brimevia.services.newapiretrofit.models.PushyData;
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

import io.reactivex.Scheduler;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.ResourceSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

import retrofit2.Response;

/**
 * Wrapper between managers and rest responses
 */
public class Repository implements IRepository {

	/**
	 * Network methods below follow one pattern: check connectivity first, call WBCRetroService2
	 * with the given scheduler, and send failures that carry a NewResponse to processInvalidError.
	 * A failure where extractFromError returns null, such as a timeout, reaches the callback as
	 * onError(null); handShake() also schedules its next attempt.
	 */
	private final static String TAG = "Repository";
	/**
	 * Within this class SOCKET_CLOSED is used as the type argument to saveConnection: with value
	 * -1 after each handshake result, and with value 0 at the start of processInvalidError.
	 */
	public static final int SOCKET_CLOSED = 0;
	public static final int SOCKET_OPEN = 1;

	/**
	 * Client used only by putPushySync and putPushyData; every other remote call goes through
	 * WBCRetroService2.
	 */
	private final RepositoryRequests requests = new RepositoryRequests();

	/**
	 * Created on the first getInstance() call and kept for the life of the process, so callers
	 * share one Repository and one RepositoryRequests.
	 */
	private static Repository mInstance = null;
	/**
	 * Built lazily by getDataBaseInstance(); static, so one database serves every Repository.
	 */
	private static DeviceControlDatabase deviceControlDatabase = null;

	public static Repository getInstance() {
		if (mInstance == null) {
			mInstance = new Repository();
		}
		return mInstance;
	}

	/**
	 * Synchronized on the class, so concurrent first calls build only one Room database named
	 * "database-devicecontrol", with the application object from DeviceControl.getInstance() as
	 * context. The builder does not enable main-thread queries, so the synchronous DAO wrappers
	 * below must be called off the main thread, or Room throws IllegalStateException.
	 */
	private static synchronized DeviceControlDatabase getDataBaseInstance() {
		if (deviceControlDatabase == null) {
			deviceControlDatabase = Room.databaseBuilder(DeviceControl.getInstance(), DeviceControlDatabase.class,
					"database-devicecontrol").build();
		}

		return deviceControlDatabase;
	}

	/**
	 * Synchronous DAO query keyed by package name; it blocks the calling thread until Room
	 * answers.
	 */
	public AppEntity getById(@NonNull String packageName) {
		return getDataBaseInstance().appDao().getById(packageName);
	}

	/**
	 * Writes one AppEntity through the DAO; how a duplicate package name is resolved depends on
	 * the DAO's insert conflict strategy.
	 */
	public void insert(@NonNull AppEntity appEntity) {
		getDataBaseInstance().appDao().insert(appEntity);
	}

	/**
	 * Returns every row of the app table in one blocking query.
	 */
	public List<AppEntity> getAll() {
		return getDataBaseInstance().appDao().getAll();
	}

	/**
	 * Deletes in one DAO call all rows whose ids appear in the given list.
	 */
	public void deleteAppEntityIds(List<String> ids) {
		getDataBaseInstance().appDao().deleteInIds(ids);
	}

	public void deleteAppByPackageName(String packageName) {
		getDataBaseInstance().appDao().deleteByPackageName(packageName);
	}

	/**
	 * Clears the whole local app table; nothing is sent to the server.
	 */
	public void deleteAllEntities() {
		getDataBaseInstance().appDao().deleteAll();
	}

	/**
	 * Registers the device with the server and is the recovery path the rest of the class falls
	 * back to. Offline it reports onError(null) at once and, unlike a failure without a decodable
	 * body, schedules no retry. On success it stores the payload and its id, sets
	 * PREF_IS_HANDSHAKED, writes 200 to PREF_HANDSHAKE_CODE and writes -1 under SOCKET_CLOSED. The
	 * callback may be null, and processInvalidError calls this method with null.
	 */
	@Override
	public void handShake(IRepositoryResponse repositoryResponse, Scheduler observerOn) {
		if (!Utils.isNetworkAvailableAndConnected()) {
			Log.i(TAG, "No network connection.");
			if (repositoryResponse != null) {
				repositoryResponse.onError(null);
			}
			return;
		}
		// The observerOn scheduler goes to WBCRetroService2 unchanged, and processInvalidError
		// reuses it for any refresh or handshake it starts from this failure.
		WBCRetroService2.getInstance(DeviceControl.getInstance()).handShake(DeviceControl.getInstance(), observerOn,
				new SingleObserver<NewResponse<Data>>() {
					@Override
					public void onSubscribe(Disposable d) {

					}

					@Override
					public void onSuccess(NewResponse<Data> response) {
						Log.i(TAG, "Success handShake response: " + response.toString());
						// The id is read from response.data, so a success body must carry data
						// before the flags below are set.
						WBCRetroService2.saveHandshakeData(DeviceControl.getInstance(), response);
						WBCRetroService2.saveHandshakeId(DeviceControl.getInstance(), response.data.getId());
						PreferenceUtils.saveBoolean(DeviceControl.getInstance(), "PREF_IS_HANDSHAKED", true);
						// 200 is written by hand on success, while processInvalidError writes the
						// server's error status. The preference therefore holds the status of the
						// latest handshake success or of the latest decodable error from any
						// request.
						Preferences.saveIntPreference("PREF_HANDSHAKE_CODE", 200);
						saveConnection(SOCKET_CLOSED, -1);
						if (repositoryResponse != null)
							repositoryResponse.onSuccess(response.data);
					}

					@Override
					public void onError(Throwable e) {
						NewResponse response = NewResponse.extractFromError(e);
						// Written before either branch, so the connection record changes even when
						// the error has no decodable body; processInvalidError then writes 0 under
						// the same type.
						saveConnection(SOCKET_CLOSED, -1);
						if (response != null) {
							Log.e(TAG, "Error handShake: " + response);
							// The empty process string skips both the refresh branch and the
							// re-handshake branch of processInvalidError, so a failing handshake
							// does not call itself again. It reaches the branch that cancels work
							// and schedules the next HandshakeWork from the error's Data instead.
							processInvalidError("", response, repositoryResponse, observerOn);
						} else {
							Log.e(TAG, "Error handShake response is null ");
							// Without a decodable body there is no timeout from the server, so the
							// retry uses a fixed one-day delay, much longer than the 60-minute
							// default in processUnauthorizedResponse.
							WorkUtils.enqueueDelayedRequest("HandshakeWork",
									HandshakeWork.class, 1, TimeUnit.DAYS);
							if (repositoryResponse != null) {
								repositoryResponse.onError(null);

							}
						}
					}
				});
	}

	/**
	 * Errors are routed with "refresh_failed", so any failure, a 403 included, leads to a new
	 * handshake. Errors without an extractable NewResponse reach the callback as onError(null).
	 */
	@Override
	public void refresh(IRepositoryResponse repositoryResponse, Scheduler observerOn) {
		if (!Utils.isNetworkAvailableAndConnected()) {
			Log.i(TAG, "No network connection.");
			if (repositoryResponse != null) {
				repositoryResponse.onError(null);
			}
			return;
		}
		WBCRetroService2.getInstance(DeviceControl.getInstance()).refresh(observerOn,
				new SingleObserver<NewResponse<Data>>() {
					@Override
					public void onSubscribe(Disposable d) {

					}

					@Override
					public void onSuccess(NewResponse<Data> response) {
						// Success only forwards response.data; it does not touch
						// PREF_HANDSHAKE_CODE or the connection record, which handShake() updates.
						Log.i(TAG, "Success refresh response: " + response.toString());
						if (repositoryResponse != null)
							repositoryResponse.onSuccess(response.data);
					}

					@Override
					public void onError(Throwable e) {
						NewResponse response = NewResponse.extractFromError(e);
						if (response != null) {
							Log.e(TAG, "Error refresh: " + response);
							processInvalidError("refresh_failed", response, repositoryResponse, observerOn);
						} else if (repositoryResponse != null) {
							repositoryResponse.onError(null);
						}
					}
				});
	}

	/**
	 * Checks only that WBCRetroService2 returns non-null handshake data; PREF_IS_HANDSHAKED and
	 * PREF_HANDSHAKE_CODE are not consulted.
	 */
	@Override
	public boolean isHandshake() {
		return WBCRetroService2.getInstance(DeviceControl.getInstance()).getHandshakeData() != null;
	}

	/**
	 * Fetches the complete configuration and caches it in PREF_CONFIGS for loadOfflineConfigs().
	 * Offline it serves the cache or the bundled defaults instead of failing. repositoryResponse
	 * is dereferenced without a null check on every path, so callers must pass one.
	 */
	@Override
	public void loadConfigurations(IRepositoryResponse repositoryResponse) {
		if (!Utils.isNetworkAvailableAndConnected()) {
			Log.i(TAG, "No network connection.");
			// Offline fallback: cached PREF_CONFIGS first, then the bundled raw JSON;
			// onError(null) is reached only if both yield null.
			ConfigData2 configs = loadOfflineConfigs();
			if (configs != null) {
				repositoryResponse.onSuccess(configs);
			} else {
				repositoryResponse.onError(null);
			}
			return;
		}
		WBCRetroService2.getInstance(DeviceControl.getInstance()).getCompleteConfigs(Schedulers.single(),
				new SingleObserver<NewResponse<ConfigData2>>() {
					@Override
					public void onSubscribe(Disposable d) {

					}

					@Override
					public void onSuccess(NewResponse<ConfigData2> response) {
						Log.i(TAG, "Success loadConfigurations response: " + response.toString());
						// Cached before the callback runs, so a later offline read returns this
						// configuration even if the callback fails.
						PreferenceUtils.saveInPreferences(DeviceControl.getInstance(), "PREF_CONFIGS", response.data);
						repositoryResponse.onSuccess(response.data);
					}

					@Override
					public void onError(Throwable e) {
						NewResponse response = NewResponse.extractFromError(e);
						if (response != null) {
							Log.e(TAG, "Error loadConfigurations: " + response);
							// Errors use the "handshake" process: a 403 triggers refresh(), any
							// other error with a body triggers handShake(), and in both cases the
							// callback still receives onError with the server error.
							processInvalidError("handshake", response, repositoryResponse, Schedulers.single());
						} else {
							repositoryResponse.onError(null);
						}
					}
				});
	}

	/**
	 * Same request as loadConfigurations(), but nothing is cached and there is no offline
	 * fallback. Without network the caller gets onError(null), so this method yields only
	 * server-fresh data.
	 */
	@Override
	public void loadOnlineConfigurations(IRepositoryResponse repositoryResponse) {
		if (!Utils.isNetworkAvailableAndConnected()) {
			Log.i(TAG, "No network connection.");
			repositoryResponse.onError(null);
			return;
		}
		WBCRetroService2.getInstance(DeviceControl.getInstance()).getCompleteConfigs(Schedulers.single(),
				new SingleObserver<NewResponse<ConfigData2>>() {
					@Override
					public void onSubscribe(Disposable d) {

					}

					@Override
					public void onSuccess(NewResponse<ConfigData2> response) {
						Log.i(TAG, "Success loadOnlineConfigurations response: " + response.toString());
						repositoryResponse.onSuccess(response.data);
					}

					@Override
					public void onError(Throwable e) {
						NewResponse response = NewResponse.extractFromError(e);
						if (response != null) {
							Log.e(TAG, "Error loadOnlineConfigurations: " + response);
							processInvalidError("handshake", response, repositoryResponse, Schedulers.single());
						} else {
							repositoryResponse.onError(null);
						}
					}
				});
	}

	/**
	 * Syncs release information and merges it into the cached configuration, returning the merged
	 * object rather than the raw response. Offline it behaves like loadConfigurations() and needs
	 * a non-null callback there, while the online callbacks check for null.
	 */
	@Override
	public void loadConfigurationsWithRelease(IRepositoryResponse repositoryResponse) {
		if (!Utils.isNetworkAvailableAndConnected()) {
			Log.i(TAG, "No network connection.");
			ConfigData2 configs = loadOfflineConfigs();
			if (configs != null) {
				repositoryResponse.onSuccess(configs);
			} else {
				repositoryResponse.onError(null);
			}
			return;
		}
		// The request uses the main-thread scheduler, and so does any recovery started from its
		// errors.
		WBCRetroService2.getInstance(DeviceControl.getInstance()).syncWithRelease(AndroidSchedulers.mainThread(),
				new SingleObserver<NewResponse<ConfigData2>>() {
					@Override
					public void onSubscribe(Disposable d) {

					}

					@Override
					public void onSuccess(NewResponse<ConfigData2> response) {
						Log.i(TAG, "Success loadConfigurationsWithRelease response: " + response.toString());
						Log.i(TAG, "Saving in preferences new configuration...");
						ConfigData2 savedConfigData = PreferenceUtils.getFromPreferences(DeviceControl.getInstance(),
								"PREF_CONFIGS", ConfigData2.class);
						// Only the DataSync and ReleaseData parts of the response replace the
						// cache; every other cached field is kept. Example: a cached configuration
						// with settings A and release R1, plus a response carrying release R2, is
						// saved and returned as settings A with R2. With nothing cached, the whole
						// response is stored.
						if (savedConfigData == null) {
							savedConfigData = response.data;
						} else {
							savedConfigData.setDataSync(response.data.getDataSync());
							savedConfigData.setReleaseData(response.data.getReleaseData());
						}
						PreferenceUtils.saveInPreferences(DeviceControl.getInstance(), "PREF_CONFIGS", savedConfigData);
						if (repositoryResponse != null)
							repositoryResponse.onSuccess(savedConfigData);
					}

					@Override
					public void onError(Throwable e) {
						NewResponse response = NewResponse.extractFromError(e);
						if (response != null) {
							Log.e(TAG, "Error loadConfigurationsWithRelease: " + response);
							processInvalidError("handshake", response, repositoryResponse, AndroidSchedulers.mainThread());
						} else if (repositoryResponse != null) {
							repositoryResponse.onError(null);
						}
					}
				});
	}

	/**
	 * Never contacts the server. It reads PREF_CONFIGS and, if that is absent, parses the bundled
	 * default_configs3 raw resource with the shared Gson instance. The parsed default is not
	 * written back, so the bundled file is read again on each call until something is cached.
	 */
	@Override
	public ConfigData2 loadOfflineConfigs() {
		Log.i(TAG, "Loading offline configurations...");
		ConfigData2 configs = PreferenceUtils.getFromPreferences(DeviceControl.getInstance(),
				"PREF_CONFIGS", ConfigData2.class);
		if (configs == null) {
			Log.i(TAG, "Returning default configurations...");
			String defaultConfigs = Utils.inputStreamToString(DeviceControl.getInstance().getResources()
					.openRawResource(R.raw.default_configs3));
			configs = GsonInstance.getInstance().getGson().fromJson(defaultConfigs, ConfigData2.class);
		}
		return configs;
	}

	/**
	 * Same fallback scheme as loadOfflineConfigs(), but for BootstrapData under PREF_BOOTSTRAP.
	 * The same default_configs3 file is parsed, this time into BootstrapData. Only the
	 * three-argument bootStrap() fills PREF_BOOTSTRAP in this class.
	 */
	public BootstrapData loadOfflineBootstrap() {
		Log.i(TAG, "Loading offline configurations...");
		BootstrapData configs = PreferenceUtils.getFromPreferences(DeviceControl.getInstance(),
				"PREF_BOOTSTRAP", BootstrapData.class);
		if (configs == null) {
			Log.i(TAG, "Returning default configurations...");
			String defaultConfigs = Utils.inputStreamToString(DeviceControl.getInstance().getResources()
					.openRawResource(R.raw.default_configs3));
			configs = GsonInstance.getInstance().getGson().fromJson(defaultConfigs, BootstrapData.class);
		}
		Log.i(TAG, "Offline: " + configs.toString());
		return configs;
	}

	/**
	 * Requests a pairing code and hands only getPairingCode() to the callback, not the whole
	 * DataPairing. The callback is required on every path.
	 */
	@Override
	public void getPairingCode(IRepositoryResponse repositoryResponse) {
		if (!Utils.isNetworkAvailableAndConnected()) {
			Log.i(TAG, "No network connection.");
			repositoryResponse.onError(null);
			return;
		}
		// ResourceSingleObserver manages its own Disposable, so no onSubscribe override is needed,
		// unlike the plain SingleObserver instances elsewhere.
		WBCRetroService2.getInstance(DeviceControl.getInstance()).pairing(AndroidSchedulers.mainThread(),
				new ResourceSingleObserver<NewResponse<DataPairing>>() {
					@Override
					public void onSuccess(NewResponse<DataPairing> response) {
						Log.i(TAG, "Success getPairingCode response: " + response.toString());
						repositoryResponse.onSuccess(response.data.getPairingCode());
					}

					@Override
					public void onError(Throwable e) {
						NewResponse response = NewResponse.extractFromError(e);
						if (response != null) {
							Log.e(TAG, "Error getPairingCode: " + response);
							processInvalidError("handshake", response, repositoryResponse, AndroidSchedulers.mainThread());
						} else {
							repositoryResponse.onError(null);
						}
					}
				});
	}

	/**
	 * Hands only getAppDataList() to the callback; offline it reports onError(null), and the
	 * callback must be non-null on every path.
	 */
	@Override
	public void checkAppsToInstallOrUpdate(IRepositoryResponse repositoryResponse) {
		if (!Utils.isNetworkAvailableAndConnected()) {
			Log.i(TAG, "No network connection.");
			repositoryResponse.onError(null);
			return;
		}
		WBCRetroService2.getInstance(DeviceControl.getInstance()).checkAppsToInstall(Schedulers.single(),
				new SingleObserver<NewResponse<AppsUpdateData>>() {
					@Override
					public void onSubscribe(Disposable d) {

					}

					@Override
					public void onSuccess(NewResponse<AppsUpdateData> response) {
						Log.i(TAG, "Success checkAppsToInstallOrUpdate response: " + response.toString());
						repositoryResponse.onSuccess(response.data.getAppDataList());
					}

					@Override
					public void onError(Throwable e) {
						NewResponse response = NewResponse.extractFromError(e);
						if (response != null) {
							Log.e(TAG, "Error checkAppsToInstallOrUpdate: " + response);
							processInvalidError("handshake", response, repositoryResponse, Schedulers.single());
						} else {
							repositoryResponse.onError(null);
						}
					}
				});
	}

	/**
	 * Sends a release item. On success the returned release replaces ReleaseData in the cached
	 * PREF_CONFIGS, so offline reads reflect it. If no configuration is cached yet, nothing is
	 * stored and the response is only forwarded.
	 */
	@Override
	public void putEasyAccessItem(ReleaseData easyAccessReleaseItem, IRepositoryResponse repositoryResponse) {
		if (!Utils.isNetworkAvailableAndConnected()) {
			Log.i(TAG, "No network connection.");
			repositoryResponse.onError(null);
			return;
		}
		WBCRetroService2.getInstance(DeviceControl.getInstance()).putRelease(easyAccessReleaseItem,
				AndroidSchedulers.mainThread(), new SingleObserver<NewResponse<ReleaseData>>() {
					@Override
					public void onSubscribe(Disposable d) {

					}

					@Override
					public void onSuccess(NewResponse<ReleaseData> response) {
						Log.i(TAG, "onSuccess putEasyAccessItem: " + response.toString());
						ConfigData2 savedConfigData = PreferenceUtils.getFromPreferences(DeviceControl.getInstance(),
								"PREF_CONFIGS", ConfigData2.class);
						if (savedConfigData != null) {
							savedConfigData.setReleaseData(response.data);
							PreferenceUtils.saveInPreferences(DeviceControl.getInstance(), "PREF_CONFIGS",
									savedConfigData);
						}
						repositoryResponse.onSuccess(response.data);
					}

					@Override
					public void onError(Throwable e) {
						NewResponse response = NewResponse.extractFromError(e);
						if (response != null) {
							Log.e(TAG, "Error putEasyAccessItem: " + response);
							processInvalidError("handshake", response, repositoryResponse, AndroidSchedulers.mainThread());
						} else {
							repositoryResponse.onError(null);
						}
					}
				});
	}

	/**
	 * Fire-and-forget variant of putPushyData. There is no callback, success is only logged, and
	 * nothing is written to the connection record. Offline it returns silently.
	 */
	public void putPushySync(PushyData pushyData) {
		if (!Utils.isNetworkAvailableAndConnected()) {
			Log.i(TAG, "No network connection.");
			return;
		}

		Log.i(TAG, "putPushyData sync: " + pushyData.toString());
		requests.setPushyData(pushyData, new RepositoryRequests.IRepositoryRequests<PushyData>() {
			@Override
			public void onSuccess(PushyData response) {
				Log.i(TAG, "putPushyDataSync success: " + response.toString());
			}

			@Override
			public void onError(Exception e) {
				// A decodable error still runs the "handshake" recovery, with a null callback; any
				// other error is dropped.
				NewResponse<Data> response = NewResponse.extractFromError(e);
				if (response != null) {
					processInvalidError("handshake", response, null, Schedulers.single());
				}
			}
		});
	}

	/**
	 * Offline it returns without calling the callback at all, so a caller waiting on
	 * repositoryResponse gets no answer in that case. Online the callback may be null.
	 */
	@Override
	public void putPushyData(PushyData pushyData, IRepositoryResponse repositoryResponse) {
		if (!Utils.isNetworkAvailableAndConnected()) {
			Log.i(TAG, "No network connection.");
			return;
		}

		Log.i(TAG, "putPushyData: " + pushyData.toString());
		requests.setPushyData(pushyData, new RepositoryRequests.IRepositoryRequests<PushyData>() {
			@Override
			public void onSuccess(PushyData response) {
				Log.i(TAG, "onSuccess putPushyData: " + response.toString());
				// Type 2 is neither SOCKET_CLOSED nor SOCKET_OPEN, and value 1 is written only
				// here in this class.
				saveConnection(2, 1);
				if (repositoryResponse != null)
					repositoryResponse.onSuccess(response);
			}

			@Override
			public void onError(Exception e) {
				NewResponse response = NewResponse.extractFromError(e);
				if (response != null) {
					Log.e(TAG, "Error putPushyData: " + response);
					processInvalidError("handshake", response, repositoryResponse, Schedulers.single());
				} else if (repositoryResponse != null) {
					repositoryResponse.onError(null);
				}
			}
		});
	}

	/**
	 * Offline it returns without calling back; online the callback is required. isDeviceLocked()
	 * sends the same request with a main-thread scheduler and reports onError(null) when offline.
	 */
	@Override
	public void checkLockStatus(IRepositoryResponse response) {
		if (!Utils.isNetworkAvailableAndConnected()) {
			Log.i(TAG, "No network connection.");
			return;
		}
		WBCRetroService2.getInstance(DeviceControl.getInstance()).checkLockStatus(Schedulers.single(),
				new SingleObserver<NewResponse<Locked>>() {
					@Override
					public void onSubscribe(Disposable d) {

					}

					@Override
					public void onSuccess(NewResponse<Locked> lockedNewResponse) {
						Log.i(TAG, "onSuccess checkLockStatus: " + lockedNewResponse.toString());
						response.onSuccess(lockedNewResponse.data);
					}

					@Override
					public void onError(Throwable e) {
						NewResponse resp = NewResponse.extractFromError(e);
						if (resp != null) {
							Log.e(TAG, "Error checkLockStatus: " + resp);
							processInvalidError("handshake",
									resp, response, Schedulers.single());
						} else {
							response.onError(null);
						}
					}
				});
	}

	/**
	 * Like checkLockStatus(): silent when offline, callback required online, and the Debugging
	 * object passed on as is.
	 */
	@Override
	public void isDebugModeEnabled(IRepositoryResponse response) {
		if (!Utils.isNetworkAvailableAndConnected()) {
			Log.i(TAG, "No network connection.");
			return;
		}
		WBCRetroService2.getInstance(DeviceControl.getInstance()).getIsDebugging(AndroidSchedulers.mainThread(),
				new SingleObserver<NewResponse<Debugging>>() {
					@Override
					public void onSubscribe(Disposable d) {

					}

					@Override
					public void onSuccess(NewResponse<Debugging> debuggingNewResponse) {
						Log.i(TAG, "onSuccess isDebugModeEnabled: " + debuggingNewResponse.toString());
						response.onSuccess(debuggingNewResponse.data);
					}

					@Override
					public void onError(Throwable e) {
						NewResponse resp = NewResponse.extractFromError(e);
						if (resp != null) {
							Log.e(TAG, "Error isDebugModeEnabled: " + resp);
							processInvalidError("handshake", resp, response, AndroidSchedulers.mainThread());
						} else {
							response.onError(null);
						}
					}
				});
	}

	/**
	 * Reports an install failure, fire-and-forget: offline the report is dropped, not queued, and
	 * there is no callback. A decodable error still runs recovery, so a 403 on this report starts
	 * refresh() and any other server error starts handShake(). sendPushFailure,
	 * sendSpeedTestFailure, sendSocketFailure and sendOTAFailure follow the same pattern with
	 * their own endpoints.
	 */
	@Override
	public void sendInstallFailure(ErrorFailure errorFailure) {
		if (!Utils.isNetworkAvailableAndConnected()) {
			Log.i(TAG, "No network connection.");
			return;
		}
		WBCRetroService2.getInstance(DeviceControl.getInstance()).sendInstallFailure(Schedulers.single(),
				errorFailure, new SingleObserver<NewResponse<ErrorFailure>>() {

					@Override
					public void onSubscribe(Disposable d) {

					}

					@Override
					public void onSuccess(NewResponse<ErrorFailure> errorFailureNewResponse) {
						Log.i(TAG, "onSuccess sendInstallFailure: " + errorFailureNewResponse.data.toString());
					}

					@Override
					public void onError(Throwable e) {
						NewResponse response = NewResponse.extractFromError(e);
						if (response != null) {
							Log.e(TAG, "Error sendInstallFailure: " + response);
							processInvalidError("handshake", response, null, Schedulers.single());
						}
					}
				});
	}

	@Override
	public void sendPushFailure(ErrorFailure errorFailure) {
		if (!Utils.isNetworkAvailableAndConnected()) {
			Log.i(TAG, "No network connection.");
			return;
		}
		WBCRetroService2.getInstance(DeviceControl.getInstance()).sendPushFailure(Schedulers.single(),
				errorFailure, new SingleObserver<NewResponse<ErrorFailure>>() {

					@Override
					public void onSubscribe(Disposable d) {

					}

					@Override
					public void onSuccess(NewResponse<ErrorFailure> errorFailureNewResponse) {
						Log.i(TAG, "onSuccess sendPushFailure: " + errorFailureNewResponse.data.toString());
					}

					@Override
					public void onError(Throwable e) {
						NewResponse response = NewResponse.extractFromError(e);
						if (response != null) {
							Log.e(TAG, "Error sendPushFailure: " + response);
							processInvalidError("handshake", response, null, Schedulers.single());
						}
					}
				});
	}

	/**
	 * Status report that uses the "refresh" process instead of "handshake". Traced through
	 * processInvalidError: a 403 still triggers refresh(), and a 401 stores the error response
	 * through saveHandshakeData. Any other status, e.g. 500, only updates PREF_HANDSHAKE_CODE and
	 * the connection record, because neither the handshake branch nor the empty-process branch
	 * matches "refresh".
	 */
	@Override
	public void sendStatusInfo(Status statusInfo) {
		if (!Utils.isNetworkAvailableAndConnected()) {
			Log.i(TAG, "No network connection.");
			return;
		}
		WBCRetroService2.getInstance(DeviceControl.getInstance()).updateStatus(Schedulers.io(), statusInfo,
				new SingleObserver<NewResponse<Status>>() {
					@Override
					public void onSubscribe(Disposable d) {

					}

					@Override
					public void onSuccess(NewResponse<Status> statusNewResponse) {
						Log.i(TAG, "onSuccess sendStatusInfo: " + statusNewResponse.data.toString());
					}

					@Override
					public void onError(Throwable e) {
						NewResponse response = NewResponse.extractFromError(e);
						if (response != null) {
							Log.e(TAG, "Error sendStatusInfo: " + response);
							processInvalidError("refresh", response, null, Schedulers.single());
						}
					}
				});
	}

	/**
	 * Offline, the cached or bundled bootstrap is returned and nothing is requested. Online, the
	 * fresh result goes to the callback, which compares it with PREF_BOOTSTRAP and stores it.
	 */
	@Override
	public void bootStrap(Scheduler scheduler, IRepositoryResponse response) {
		if (!Utils.isNetworkAvailableAndConnected()) {
			Log.i(TAG, "No network connection.");
			BootstrapData configs = loadOfflineBootstrap();
			if (configs != null) {
				response.onSuccess(configs);
			} else {
				response.onError(null);
			}
			return;
		}

		// This overload does not write PREF_BOOTSTRAP itself; only the three-argument overload
		// saves the fetched data.
		WBCRetroService2.getInstance(DeviceControl.getInstance()).getUIConfigs(scheduler,
				new SingleObserver<NewResponse<BootstrapData>>() {
					@Override
					public void onSubscribe(Disposable d) {

					}

					@Override
					public void onSuccess(NewResponse<BootstrapData> bootstrapResponse) {
						Log.i(TAG, "onSuccess bootStrap: " + bootstrapResponse.toString());
						response.onSuccess(bootstrapResponse.data);
					}

					@Override
					public void onError(Throwable e) {
						NewResponse resp = NewResponse.extractFromError(e);
						if (resp != null) {
							Log.e(TAG, "Error bootStrap: " + resp);
							processInvalidError("handshake", resp, response, scheduler);
						} else {
							response.onError(null);
						}
					}
				});
	}

	/**
	 * Bootstrap with a connectivity probe first. Offline it uses the offline bootstrap and reports
	 * onNoInternet(). With a network, it asks NetworkValidator whether the internet is really
	 * reachable before requesting getUIConfigs. In both failure paths the data callback runs
	 * before the network-state callback, and both are dereferenced without null checks.
	 */
	@Override
	public void bootStrap(Scheduler scheduler,
						  IRepositoryResponse response,
						  ConnectivityProvider.INetworkCallback callback) {
		if (!Utils.isNetworkAvailableAndConnected()) {
			Log.i(TAG, "No network connection.");
			BootstrapData configs = loadOfflineBootstrap();
			if (configs != null) {
				response.onSuccess(configs);
			} else {
				response.onError(null);
			}
			callback.onNoInternet();
			return;
		}

		// The validator gets the caller's scheduler, and the Response it yields is not inspected
		// here, so any onSuccess leads on to the real request.
		NetworkValidator.getInstance(DeviceControl.getInstance()).isInternetConnectedAndValid(
				DeviceControl.getInstance(), scheduler, new SingleObserver<Response<ResponseBody>>() {
					@Override
					public void onSubscribe(Disposable d) {

					}

					@Override
					public void onSuccess(Response<ResponseBody> responseBodyResponse) {
						// Nested request: it starts only after validation succeeds, with the same
						// scheduler, so the two calls run one after the other.
						WBCRetroService2.getInstance(DeviceControl.getInstance()).getUIConfigs(scheduler,
								new SingleObserver<NewResponse<BootstrapData>>() {
									@Override
									public void onSubscribe(Disposable d) {

									}

									@Override
									public void onSuccess(NewResponse<BootstrapData> bootstrapResponse) {
										Log.i(TAG, "onSuccess bootStrap: " + bootstrapResponse.toString());
										Log.i(TAG, "Saving in preferences new configuration...");
										// Unlike the two-argument overload, the fresh bootstrap is
										// stored in PREF_BOOTSTRAP before the callback, and
										// loadOfflineBootstrap() reads it in later offline runs.
										PreferenceUtils.saveInPreferences(DeviceControl.getInstance(), "PREF_BOOTSTRAP",
												bootstrapResponse.data);
										response.onSuccess(bootstrapResponse.data);
									}

									@Override
									public void onError(Throwable e) {
										NewResponse resp = NewResponse.extractFromError(e);
										if (resp != null) {
											Log.e(TAG, "Error bootStrap: " + resp);
											processInvalidError("handshake", resp, response, scheduler);
										} else {
											response.onError(null);
										}
									}
								});
					}

					@Override
					public void onError(Throwable e) {
						// Validation failed: the caller still gets the cached or bundled bootstrap
						// when one exists, and onError(null) only when both are missing.
						Log.e(TAG, String.valueOf(e.getMessage()));
						BootstrapData configs = loadOfflineBootstrap();
						if (configs != null) {
							response.onSuccess(configs);
						} else {
							response.onError(null);
						}
						// The message is matched exactly and case-sensitively against "No internet
						// connection."; any other failure, including one with a null message, is
						// reported as onServerNotReachable().
						if ("No internet connection.".equals(e.getMessage())) {
							callback.onConnectedNoInternet();
						} else {
							callback.onServerNotReachable();
						}
					}
				});
	}

	@Override
	public void sendSpeedTestFailure(ErrorFailure errorFailure) {
		if (!Utils.isNetworkAvailableAndConnected()) {
			Log.i(TAG, "No network connection.");
			return;
		}
		WBCRetroService2.getInstance(DeviceControl.getInstance()).sendSpeedTestFailure(Schedulers.single(),
				errorFailure, new SingleObserver<NewResponse<ErrorFailure>>() {

					@Override
					public void onSubscribe(Disposable d) {

					}

					@Override
					public void onSuccess(NewResponse<ErrorFailure> errorFailureNewResponse) {
						Log.i(TAG, "onSuccess sendSpeedTestFailure: " + errorFailureNewResponse.toString());
					}

					@Override
					public void onError(Throwable e) {
						NewResponse response = NewResponse.extractFromError(e);
						if (response != null) {
							Log.e(TAG, "Error sendSpeedTestFailure: " + response);
							processInvalidError("handshake", response, null, Schedulers.single());
						}
					}
				});
	}

	@Override
	public void sendSocketFailure(ErrorFailure errorFailure) {
		if (!Utils.isNetworkAvailableAndConnected()) {
			Log.i(TAG, "No network connection.");
			return;
		}
		WBCRetroService2.getInstance(DeviceControl.getInstance()).sendSocketFailure(Schedulers.single(),
				errorFailure, new SingleObserver<NewResponse<ErrorFailure>>() {
					@Override
					public void onSubscribe(Disposable d) {

					}

					@Override
					public void onSuccess(NewResponse<ErrorFailure> errorFailureNewResponse) {
						Log.i(TAG, "Success sendSocketFailure response: " + errorFailureNewResponse.toString());
					}

					@Override
					public void onError(Throwable e) {
						NewResponse response = NewResponse.extractFromError(e);
						if (response != null) {
							Log.e(TAG, "Error sendSocketFailure: " + response);
							processInvalidError("handshake", response, null, Schedulers.single());
						}
					}
				});
	}

	@Override
	public void sendOTAFailure(ErrorFailure errorFailure) {
		if (!Utils.isNetworkAvailableAndConnected()) {
			Log.i(TAG, "No network connection.");
			return;
		}
		WBCRetroService2.getInstance(DeviceControl.getInstance()).sendOtaFailure(Schedulers.single(),
				errorFailure, new SingleObserver<NewResponse<ErrorFailure>>() {

					@Override
					public void onSubscribe(Disposable d) {

					}

					@Override
					public void onSuccess(NewResponse<ErrorFailure> errorFailureNewResponse) {
						Log.i(TAG, "Success sendOTAFailure response: " + errorFailureNewResponse.toString());
					}

					@Override
					public void onError(Throwable e) {
						NewResponse response = NewResponse.extractFromError(e);
						if (response != null) {
							Log.e(TAG, "Error sendOTAFailure: " + response);
							processInvalidError("handshake", response, null, Schedulers.single());
						}
					}
				});
	}

	/**
	 * Passes RebootResponse to the callback; silent offline, callback required online. The log
	 * line reads data.toString(), so the success body must carry data.
	 */
	@Override
	public void checkReboot(IRepositoryResponse response) {
		if (!Utils.isNetworkAvailableAndConnected()) {
			Log.i(TAG, "No network connection.");
			return;
		}
		WBCRetroService2.getInstance(DeviceControl.getInstance()).rebootCheck(Schedulers.single(),
				new SingleObserver<NewResponse<RebootResponse>>() {
					@Override
					public void onSubscribe(Disposable d) {

					}

					@Override
					public void onSuccess(NewResponse<RebootResponse> rebootResponseNewResponse) {
						Log.i(TAG, "Success checkReboot response: " + rebootResponseNewResponse.data.toString());
						response.onSuccess(rebootResponseNewResponse.data);
					}

					@Override
					public void onError(Throwable e) {
						NewResponse resp = NewResponse.extractFromError(e);
						if (resp != null) {
							Log.e(TAG, "Error checkReboot: " + resp);
							processInvalidError("handshake", resp, response, Schedulers.single());
						} else {
							response.onError(null);
						}
					}
				});
	}

	/**
	 * Fire-and-forget ROM registration with "handshake" recovery and no callback; offline the
	 * registration is dropped.
	 */
	@Override
	public void registerRom(RomRegister romRegister) {
		if (!Utils.isNetworkAvailableAndConnected()) {
			Log.i(TAG, "No network connection.");
			return;
		}
		WBCRetroService2.getInstance(DeviceControl.getInstance()).registerRom(Schedulers.single(),
				romRegister, new SingleObserver<NewResponse<RomRegister>>() {
					@Override
					public void onSubscribe(Disposable d) {

					}

					@Override
					public void onSuccess(NewResponse<RomRegister> romRegisterNewResponse) {
						Log.i(TAG, "Success registerRom response: " + romRegisterNewResponse.toString());
					}

					@Override
					public void onError(Throwable e) {
						NewResponse response = NewResponse.extractFromError(e);
						if (response != null) {
							Log.e(TAG, "Error registerRom: " + response);
							processInvalidError("handshake", response, null, Schedulers.single());
						}
					}
				});
	}

	/**
	 * The server reply here is a raw ResponseBody rather than a NewResponse; errors still decode
	 * through extractFromError.
	 */
	@Override
	public void unregisterRom() {
		if (!Utils.isNetworkAvailableAndConnected()) {
			Log.i(TAG, "No network connection.");
			return;
		}
		WBCRetroService2.getInstance(DeviceControl.getInstance()).unregisterRom(Schedulers.single(),
				new SingleObserver<ResponseBody>() {
					@Override
					public void onSubscribe(Disposable d) {

					}

					@Override
					public void onSuccess(ResponseBody responseBody) {
						// string() reads the whole body into memory and closes it; an IOException
						// while reading is only printed.
						try {
							Log.i(TAG, "Success unregisterRom response: " + responseBody.string());
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onError(Throwable e) {
						NewResponse response = NewResponse.extractFromError(e);
						if (response != null) {
							Log.e(TAG, "Error unregisterRom: " + response);
							processInvalidError("handshake", response, null, Schedulers.single());
						}
					}
				});
	}

	/**
	 * Cache-only read of what getAppsConfigurations() last stored. Unlike loadOfflineConfigs()
	 * there is no bundled fallback, so callers must handle an absent cache.
	 */
	public AppConfigs loadOfflineAppsConfigs() {
		Log.i(TAG, "Loading offline apps configs...");
		return PreferenceUtils.getFromPreferences(DeviceControl.getInstance(),
				"PREF_APP_CONFIGURATIONS", AppConfigs.class);
	}

	/**
	 * Fetches app configurations, stores them in PREF_APP_CONFIGURATIONS and passes them on;
	 * offline it returns without calling back. The callback may be null, in which case the call
	 * only refreshes the cache.
	 */
	@Override
	public void getAppsConfigurations(IRepositoryResponse responseRep) {
		if (!Utils.isNetworkAvailableAndConnected()) {
			Log.i(TAG, "No network connection.");
			return;
		}
		WBCRetroService2.getInstance(DeviceControl.getInstance()).getAppConfigs(Schedulers.io(),
				new SingleObserver<NewResponse<AppConfigs>>() {
					@Override
					public void onSubscribe(Disposable d) {

					}

					@Override
					public void onSuccess(NewResponse<AppConfigs> appConfigsNewResponse) {
						Log.i(TAG, "Success getAppsConfigurations response: " + appConfigsNewResponse.toString());
						Log.i(TAG, "Saving in preferences new apps configurations...");
						PreferenceUtils.saveInPreferences(DeviceControl.getInstance(), "PREF_APP_CONFIGURATIONS",
								appConfigsNewResponse.data);
						if (responseRep != null)
							responseRep.onSuccess(appConfigsNewResponse.data);
					}

					@Override
					public void onError(Throwable e) {
						NewResponse response = NewResponse.extractFromError(e);
						if (response != null) {
							Log.e(TAG, "Error getAppsConfigurations: " + response);
							processInvalidError("handshake", response, responseRep, Schedulers.io());
						} else if (responseRep != null) {
							responseRep.onError(null);
						}
					}
				});
	}

	/**
	 * Sends the socket status as a SocketStatus body. Errors run "handshake" recovery without
	 * logging and without a callback; offline nothing is sent.
	 */
	@Override
	public void setSocketStatus(int socketStatus) {
		if (!Utils.isNetworkAvailableAndConnected()) {
			Log.i(TAG, "No network connection.");
			return;
		}
		// A new SocketStatus is built per call, and the int is passed through unchecked, so any
		// value is sent, not only SOCKET_CLOSED or SOCKET_OPEN.
		SocketStatus status = new SocketStatus();
		status.setStatus(socketStatus);
		WBCRetroService2.getInstance(DeviceControl.getInstance()).socketSet(Schedulers.io(), status,
				new SingleObserver<NewResponse<SocketStatus>>() {
					@Override
					public void onSubscribe(Disposable d) {

					}

					@Override
					public void onSuccess(NewResponse<SocketStatus> socketStatusNewResponse) {
						Log.i(TAG, "Success setSocketStatus response: " + socketStatusNewResponse.toString());

					}

					@Override
					public void onError(Throwable e) {
						NewResponse response = NewResponse.extractFromError(e);
						if (response != null) {
							processInvalidError("handshake", response, null, Schedulers.io());
						}
					}
				});

	}

	/**
	 * Passes Device to the callback; silent offline, callback required online.
	 */
	@Override
	public void getDeviceDetails(IRepositoryResponse response) {
		if (!Utils.isNetworkAvailableAndConnected()) {
			Log.i(TAG, "No network connection.");
			return;
		}
		WBCRetroService2.getInstance(DeviceControl.getInstance()).getDeviceDetails(Schedulers.io(),
				new SingleObserver<NewResponse<Device>>() {
					@Override
					public void onSubscribe(Disposable d) {

					}

					@Override
					public void onSuccess(NewResponse<Device> deviceNewResponse) {
						Log.i(TAG, "Success device response: " + deviceNewResponse.toString());
						response.onSuccess(deviceNewResponse.data);
					}

					@Override
					public void onError(Throwable e) {
						NewResponse resp = NewResponse.extractFromError(e);
						if (resp != null) {
							Log.e(TAG, "Error getRelease: " + resp);
							processInvalidError("handshake", resp, response, AndroidSchedulers.mainThread());
						} else {
							response.onError(null);
						}
					}
				});
	}

	/**
	 * Same shape as getDeviceDetails(), here for Permissions; getHelpAidlInfo() below does the
	 * same for HelpAidl.
	 */
	@Override
	public void getPermissions(IRepositoryResponse response) {
		if (!Utils.isNetworkAvailableAndConnected()) {
			Log.i(TAG, "No network connection.");
			return;
		}
		WBCRetroService2.getInstance(DeviceControl.getInstance()).getPermissions(Schedulers.io(),
				new SingleObserver<NewResponse<Permissions>>() {
					@Override
					public void onSubscribe(Disposable d) {

					}

					@Override
					public void onSuccess(NewResponse<Permissions> permissionNewResponse) {
						Log.i(TAG, "Success response: " + permissionNewResponse.toString());
						response.onSuccess(permissionNewResponse.data);
					}

					@Override
					public void onError(Throwable e) {
						NewResponse resp = NewResponse.extractFromError(e);
						if (resp != null) {
							Log.e(TAG, "Error getRelease: " + resp);
							processInvalidError("handshake", resp, response, Schedulers.io());
						} else {
							response.onError(null);
						}
					}
				});
	}

	@Override
	public void getHelpAidlInfo(IRepositoryResponse response) {
		if (!Utils.isNetworkAvailableAndConnected()) {
			Log.i(TAG, "No network connection.");
			return;
		}
		WBCRetroService2.getInstance(DeviceControl.getInstance()).getHelpAidlInfo(Schedulers.io(),
				new SingleObserver<NewResponse<HelpAidl>>() {
					@Override
					public void onSubscribe(Disposable d) {

					}

					@Override
					public void onSuccess(NewResponse<HelpAidl> helpAidlNewResponse) {
						Log.i(TAG, "Success response: " + helpAidlNewResponse.toString());
						response.onSuccess(helpAidlNewResponse.data);
					}

					@Override
					public void onError(Throwable e) {
						NewResponse resp = NewResponse.extractFromError(e);
						if (resp != null) {
							Log.e(TAG, "Error getRelease: " + resp);
							processInvalidError("handshake", resp, response, Schedulers.io());
						} else {
							response.onError(null);
						}
					}
				});
	}

	/**
	 * Uploads a lock status. The observer uses the raw NewResponse type, so lockedNewResponse.data
	 * reaches the callback untyped. Unlike the getters above, the callback may be null;
	 * setConsent, setUuid and setProvisionId follow the same null-tolerant pattern with their own
	 * bodies.
	 */
	@Override
	public void setLockStatus(Locked lockStatus, IRepositoryResponse response) {
		if (!Utils.isNetworkAvailableAndConnected()) {
			Log.i(TAG, "No network connection.");
			return;
		}
		// The lock status, consent, uuid and provision uploads all use Schedulers.io() for both
		// the request and its error recovery.
		WBCRetroService2.getInstance(DeviceControl.getInstance()).updateLockStatus(Schedulers.io(),
				lockStatus, new SingleObserver<NewResponse>() {
					@Override
					public void onSubscribe(Disposable d) {

					}

					@Override
					public void onSuccess(NewResponse lockedNewResponse) {
						Log.i(TAG, "Success response: " + lockedNewResponse.toString());
						if (response != null)
							response.onSuccess(lockedNewResponse.data);
					}

					@Override
					public void onError(Throwable e) {
						NewResponse resp = NewResponse.extractFromError(e);
						if (resp != null) {
							Log.e(TAG, "Error getRelease: " + resp);
							processInvalidError("handshake", resp, response, Schedulers.io());
						} else if (response != null) {
							response.onError(null);
						}
					}
				});
	}

	@Override
	public void setConsent(Consent consentStatus, IRepositoryResponse response) {
		if (!Utils.isNetworkAvailableAndConnected()) {
			Log.i(TAG, "No network connection.");
			return;
		}
		WBCRetroService2.getInstance(DeviceControl.getInstance()).consentSet(Schedulers.io(),
				consentStatus, new SingleObserver<NewResponse<Consent>>() {
					@Override
					public void onSubscribe(Disposable d) {

					}

					@Override
					public void onSuccess(NewResponse<Consent> consentNewResponse) {
						Log.i(TAG, "Success response: " + consentNewResponse.toString());
						if (response != null)
							response.onSuccess(consentNewResponse.data);
					}

					@Override
					public void onError(Throwable e) {
						NewResponse resp = NewResponse.extractFromError(e);
						if (resp != null) {
							Log.e(TAG, "Error getRelease: " + resp);
							processInvalidError("handshake", resp, response, Schedulers.io());
						} else if (response != null) {
							response.onError(null);
						}
					}
				});
	}

	@Override
	public void setUuid(Uuid uuidStatus, IRepositoryResponse response) {
		if (!Utils.isNetworkAvailableAndConnected()) {
			Log.i(TAG, "No network connection.");
			return;
		}
		WBCRetroService2.getInstance(DeviceControl.getInstance()).uuidSet(Schedulers.io(),
				uuidStatus, new SingleObserver<NewResponse<Uuid>>() {
					@Override
					public void onSubscribe(Disposable d) {

					}

					@Override
					public void onSuccess(NewResponse<Uuid> uuidNewResponse) {
						Log.i(TAG, "Success response: " + uuidNewResponse.toString());
						if (response != null)
							response.onSuccess(uuidNewResponse.data);
					}

					@Override
					public void onError(Throwable e) {
						NewResponse resp = NewResponse.extractFromError(e);
						if (resp != null) {
							Log.e(TAG, "Error getRelease: " + resp);
							processInvalidError("handshake", resp, response, Schedulers.io());
						} else if (response != null) {
							response.onError(null);
						}
					}
				});
	}

	@Override
	public void setProvisionId(Provision provision, IRepositoryResponse response) {
		if (!Utils.isNetworkAvailableAndConnected()) {
			Log.i(TAG, "No network connection.");
			return;
		}
		WBCRetroService2.getInstance(DeviceControl.getInstance()).provisionIdSet(Schedulers.io(),
				provision, new SingleObserver<NewResponse<Provision>>() {
					@Override
					public void onSubscribe(Disposable d) {

					}

					@Override
					public void onSuccess(NewResponse<Provision> provisionNewResponse) {
						Log.i(TAG, "Success response: " + provisionNewResponse.toString());
						if (response != null)
							response.onSuccess(provisionNewResponse.data);
					}

					@Override
					public void onError(Throwable e) {
						NewResponse resp = NewResponse.extractFromError(e);
						if (resp != null) {
							Log.e(TAG, "Error getRelease: " + resp);
							processInvalidError("handshake", resp, response, Schedulers.io());
						} else if (response != null) {
							response.onError(null);
						}
					}
				});
	}

	/**
	 * Fetches ReleaseData without caching it; in this class, putEasyAccessItem and
	 * loadConfigurationsWithRelease are the methods that update the cached release. Silent
	 * offline; callback required online.
	 */
	@Override
	public void getRelease(IRepositoryResponse repositoryResponse) {
		if (!Utils.isNetworkAvailableAndConnected()) {
			Log.i(TAG, "No network connection.");
			return;
		}
		WBCRetroService2.getInstance(DeviceControl.getInstance()).getRelease(AndroidSchedulers.mainThread(),
				new SingleObserver<NewResponse<ReleaseData>>() {
					@Override
					public void onSubscribe(Disposable d) {

					}

					@Override
					public void onSuccess(NewResponse<ReleaseData> releaseDataNewResponse) {
						Log.i(TAG, "Success getRelease response: " + releaseDataNewResponse.toString());
						repositoryResponse.onSuccess(releaseDataNewResponse.data);
					}

					@Override
					public void onError(Throwable e) {
						NewResponse response = NewResponse.extractFromError(e);
						if (response != null) {
							Log.e(TAG, "Error getRelease: " + response);
							processInvalidError("handshake", response, repositoryResponse, AndroidSchedulers.mainThread());
						} else {
							repositoryResponse.onError(null);
						}
					}
				});
	}

	/**
	 * Same lock-status request as checkLockStatus(), but offline it reports onError(null) instead
	 * of staying silent. The request uses the main-thread scheduler, while error recovery uses
	 * Schedulers.single().
	 */
	@Override
	public void isDeviceLocked(IRepositoryResponse repositoryResponse) {
		if (!Utils.isNetworkAvailableAndConnected()) {
			Log.i(TAG, "No network connection.");
			repositoryResponse.onError(null);
			return;
		}
		WBCRetroService2.getInstance(DeviceControl.getInstance()).checkLockStatus(AndroidSchedulers.mainThread(),
				new SingleObserver<NewResponse<Locked>>() {
					@Override
					public void onSubscribe(Disposable d) {

					}

					@Override
					public void onSuccess(NewResponse<Locked> lockedNewResponse) {
						Log.i(TAG, "Success isDeviceLocked response: " + lockedNewResponse.toString());
						repositoryResponse.onSuccess(lockedNewResponse.data);
					}

					@Override
					public void onError(Throwable e) {
						NewResponse response = NewResponse.extractFromError(e);
						if (response != null) {
							Log.e(TAG, "Error isDeviceLocked: " + response);
							processInvalidError("handshake", response, repositoryResponse, Schedulers.single());
						} else {
							repositoryResponse.onError(null);
						}
					}
				});
	}

	/**
	 * Hands only the list from AppsPersistentData to the callback; offline it reports
	 * onError(null), and the callback is required on every path.
	 */
	@Override
	public void loadPersistentApps(IRepositoryResponse repositoryResponse) {
		if (!Utils.isNetworkAvailableAndConnected()) {
			Log.i(TAG, "No network connection.");
			repositoryResponse.onError(null);
			return;
		}
		WBCRetroService2.getInstance(DeviceControl.getInstance()).getPersistentApps(Schedulers.single(),
				new SingleObserver<NewResponse<AppsPersistentData>>() {
					@Override
					public void onSubscribe(Disposable d) {

					}

					@Override
					public void onSuccess(NewResponse<AppsPersistentData> appsPersistentDataNewResponse) {
						Log.i(TAG, "Success loadPersistentApps response: " + appsPersistentDataNewResponse.toString());
						repositoryResponse.onSuccess(appsPersistentDataNewResponse.data.getAppDataList());
					}

					@Override
					public void onError(Throwable e) {
						NewResponse response = NewResponse.extractFromError(e);
						if (response != null) {
							Log.e(TAG, "Error loadPersistentApps: " + response);
							processInvalidError("handshake", response, repositoryResponse, Schedulers.single());
						} else {
							repositoryResponse.onError(null);
						}
					}
				});
	}

	/**
	 * Looks up ROMs for the given cascade id and hands only getRoms() to the callback; the id goes
	 * to the service unchanged. getOTAUpdate() below yields the same RomResponse type from a
	 * different request.
	 */
	@Override
	public void getROMByCascadeId(String cascadeId, IRepositoryResponse repositoryResponse) {
		if (!Utils.isNetworkAvailableAndConnected()) {
			Log.i(TAG, "No network connection.");
			repositoryResponse.onError(null);
			return;
		}
		WBCRetroService2.getInstance(DeviceControl.getInstance()).getRomByCascadeId(Schedulers.single(),
				cascadeId, new SingleObserver<NewResponse<RomResponse>>() {
					@Override
					public void onSubscribe(Disposable d) {

					}

					@Override
					public void onSuccess(NewResponse<RomResponse> romResponseNewResponse) {
						Log.i(TAG, "Success getROMByCascadeId response: " + romResponseNewResponse.toString());

						repositoryResponse.onSuccess(romResponseNewResponse.data.getRoms());
					}

					@Override
					public void onError(Throwable e) {
						NewResponse response = NewResponse.extractFromError(e);
						if (response != null) {
							Log.e(TAG, "Error getOTAUpdate: " + response);
							processInvalidError("handshake",
									response, repositoryResponse, Schedulers.single());
						} else {
							repositoryResponse.onError(null);
						}
					}
				});
	}

	@Override
	public void getOTAUpdate(IRepositoryResponse repositoryResponse) {
		if (!Utils.isNetworkAvailableAndConnected()) {
			Log.i(TAG, "No network connection.");
			repositoryResponse.onError(null);
			return;
		}
		WBCRetroService2.getInstance(DeviceControl.getInstance()).checkRomUpdates(Schedulers.single(),
				new SingleObserver<NewResponse<RomResponse>>() {
					@Override
					public void onSubscribe(Disposable d) {

					}

					@Override
					public void onSuccess(NewResponse<RomResponse> romResponseNewResponse) {
						Log.i(TAG, "Success getOTAUpdate response: " + romResponseNewResponse.toString());

						repositoryResponse.onSuccess(romResponseNewResponse.data.getRoms());
					}

					@Override
					public void onError(Throwable e) {
						NewResponse response = NewResponse.extractFromError(e);
						if (response != null) {
							Log.e(TAG, "Error getOTAUpdate: " + response);
							processInvalidError("handshake",
									response, repositoryResponse, Schedulers.single());
						} else {
							repositoryResponse.onError(null);
						}
					}
				});
	}

	/**
	 * Passes SelfUpdateData on as is; offline it reports onError(null), and the callback is
	 * required on every path.
	 */
	@Override
	public void selfUpdate(IRepositoryResponse repositoryResponse) {
		if (!Utils.isNetworkAvailableAndConnected()) {
			Log.i(TAG, "No network connection.");
			repositoryResponse.onError(null);
			return;
		}
		WBCRetroService2.getInstance(DeviceControl.getInstance()).selfUpdate(Schedulers.single(),
				new SingleObserver<NewResponse<SelfUpdateData>>() {
					@Override
					public void onSubscribe(Disposable d) {

					}

					@Override
					public void onSuccess(NewResponse<SelfUpdateData> selfUpdateDataNewResponse) {
						Log.i(TAG, "Success selfUpdate response: " + selfUpdateDataNewResponse.toString());
						repositoryResponse.onSuccess(selfUpdateDataNewResponse.data);
					}

					@Override
					public void onError(Throwable e) {
						NewResponse res= NewResponse.extractFromError(e);
						if (res != null) {
							Log.e(TAG, "Error selfUpdate: " + res);
							processInvalidError("handshake",
									res, repositoryResponse, Schedulers.single());
						} else {
							repositoryResponse.onError(null);
						}
					}
				});
	}

	/**
	 * Uploads DeviceControlData. The reply is a raw ResponseBody that is logged and then passed to
	 * the callback, which is required on every path.
	 */
	@Override
	public void deviceControlUpdate(DeviceControlData data, IRepositoryResponse repositoryResponse) {
		if (!Utils.isNetworkAvailableAndConnected()) {
			Log.i(TAG, "No network connection.");
			repositoryResponse.onError(null);
			return;
		}
		WBCRetroService2.getInstance(DeviceControl.getInstance()).updateDeviceControlData(
				Schedulers.single(), data, new SingleObserver<ResponseBody>() {
					@Override
					public void onSubscribe(Disposable d) {

					}

					@Override
					public void onSuccess(ResponseBody responseBody) {
						try {
							Log.i(TAG, "onSuccess deviceControlUpdate: " + responseBody.string());
						} catch (IOException e) {
							e.printStackTrace();
						}
						repositoryResponse.onSuccess(responseBody);
					}

					@Override
					public void onError(Throwable e) {
						NewResponse response = NewResponse.extractFromError(e);
						if (response != null) {
							Log.e(TAG, "Error deviceControlUpdate: " + response);
							processInvalidError("handshake", response, repositoryResponse, Schedulers.single());
						} else {
							repositoryResponse.onError(null);
						}
					}
				});
	}

	/**
	 * Read-modify-write of the ConnectionInfo in PREF_CONN_SEMAPHORE: the stored object is loaded,
	 * one entry is changed through set(type, value), and the whole object is written back, so
	 * whatever set() leaves untouched survives each call. The first call creates a fresh
	 * ConnectionInfo.
	 */
	public void saveConnection(int type, int value) {

		ConnectionInfo connectionInfo = PreferenceUtils.getFromPreferences(DeviceControl.getInstance(),
				"PREF_CONN_SEMAPHORE", ConnectionInfo.class);

		if (connectionInfo == null) connectionInfo = new ConnectionInfo();
		connectionInfo.set(type, value);

		PreferenceUtils.saveInPreferences(DeviceControl.getInstance(), "PREF_CONN_SEMAPHORE", connectionInfo);
	}

	/**
	 * Returns the stored record as is; no default is created here, so it can be null before any
	 * saveConnection or saveConnectionInfo call.
	 */
	public ConnectionInfo getConnectionInfo() {

		return PreferenceUtils.getFromPreferences(DeviceControl.getInstance(),
				"PREF_CONN_SEMAPHORE", ConnectionInfo.class);
	}

	/**
	 * Replaces the whole stored record, unlike saveConnection(), which changes one entry of it.
	 */
	public void saveConnectionInfo(ConnectionInfo info) {
		PreferenceUtils.saveInPreferences(DeviceControl.getInstance(), "PREF_CONN_SEMAPHORE", info);
	}

	/**
	 * Process the error.
	 *
	 * @param response response error
	 */
	private void processInvalidError(String process, NewResponse response,
									 IRepositoryResponse repositoryResponse, Scheduler observerON) {
		// Runs for every decodable error before any branching, so even an error that is only
		// forwarded leaves value 0 under SOCKET_CLOSED.
		saveConnection(Repository.SOCKET_CLOSED, 0);
		if (response.error != null) {
			// The status string must be numeric, since Integer.parseInt throws
			// NumberFormatException otherwise and the recovery below would not run. Example:
			// status "403" stores 403, which handShake() later overwrites with 200 on success.
			Preferences.saveIntPreference("PREF_HANDSHAKE_CODE", Integer.parseInt(response.error.getStatus()));
		}
		// Branch order matters. A 403 goes to refresh(), unless the refresh or the handshake itself
		// failed, and only other errors reach the handshake branch. refresh() reports its own
		// errors with "refresh_failed", so a failed refresh, a 403 included, ends in a new
		// handshake. handShake() passes "", so its own failures fall through to the last branch
		// instead of calling handShake() or refresh() again.
		if (response.error != null && response.error.getStatus().equals("403")
				&& !process.isEmpty() && !process.equals("refresh_failed")) {
			Log.i(TAG, "Token is expired, refreshing...");
			refresh(null, observerON);
			if (repositoryResponse != null) repositoryResponse.onError(response.error);
		} else if (response.error != null
				&& (process.equals("handshake") || process.equals("refresh_failed"))) {
			Log.i(TAG, "Executing handshake");
			handShake(null, observerON);
			if (repositoryResponse != null) repositoryResponse.onError(response.error);
		} else {
			// Reached when error is null, or when the process is neither "handshake" nor
			// "refresh_failed" and the error is not a 403 sent with a non-empty process. In this
			// class that means "" from handShake() with any status, and "refresh" from
			// sendStatusInfo() with statuses other than 403.
			if (response.error != null && response.error.getStatus().equals("401")) {
				WBCRetroService2.getInstance(DeviceControl.getInstance());
				// The 401 response itself is passed to saveHandshakeData, the same call
				// handShake() makes with a successful response.
				WBCRetroService2.saveHandshakeData(DeviceControl.getInstance(), response);
			}
			if (process.isEmpty()) {
				Log.i(TAG, "Postponing handshake...");
				// Only handshake failures pass an empty process, and cancelAll() runs before
				// processUnauthorizedResponse queues new work. If the error carries no data, work
				// is cancelled and nothing new is queued here.
				WorkUtils.cancelAll();
				if (response.data != null) {
					// The cast treats the error body's data as handshake Data, which matches the
					// caller, since only handShake() passes an empty process.
					Data data = (Data) response.data;
					processUnauthorizedResponse(data);
				}
			}
			if (repositoryResponse != null) {
				Log.i(TAG, "Returning response");
				repositoryResponse.onError(response.error);
			}
		}
	}

	/**
	 * Reads lock and timing fields from a handshake error body and turns them into delayed work.
	 * Example: lock true, gracePeriod 3 and timeout 15 queue LockDeviceWork in 3 days, with
	 * lock_reason GRACE_PERIOD and DELAY_PERIOD 3, then HandshakeWork in 15 minutes. Lock false
	 * with timeout null queues only HandshakeWork, in 60 minutes.
	 */
	private void processUnauthorizedResponse(Data data) {
		// getLock() returns a Boolean, so the null check avoids an unboxing NullPointerException;
		// null counts as not locked.
		if (data.getLock() != null && data.getLock()) {
			Log.i(TAG, "Lock true, activating lock after grace period...");
			Integer gracePeriod = data.getGracePeriod();
			Log.i(TAG, "GracePeriod= " + gracePeriod);
			// A lock flag with a null, zero or negative grace period schedules no lock work here.
			if (gracePeriod != null && gracePeriod > 0) {
				androidx.work.Data.Builder builder = new androidx.work.Data.Builder();
				builder.putInt("lock_reason", DeviceLockReason.GRACE_PERIOD.getValue());
				builder.putInt("DELAY_PERIOD", gracePeriod);
				com.brimevia.services.utils.Log.i(TAG, "Schedule lock device after grace period...");
				// The delay in days and the DELAY_PERIOD input carry the same number, so the
				// worker receives the grace period it was delayed by.
				WorkUtils.enqueueDelayedRequestWithDataWithoutNetwork("LockDeviceWork", builder.build(),
						gracePeriod, TimeUnit.DAYS, LockDeviceWork.class);
			}
		}
		// timeout is counted in minutes, unlike gracePeriod in days; a null, zero or negative
		// value falls back to 60 minutes.
		if (data.getTimeout() != null && data.getTimeout() > 0) {
			Log.i(TAG, "Starting handshake after timeout= " + data.getTimeout());
			WorkUtils.enqueueDelayedRequest("HandshakeWork", HandshakeWork.class, data.getTimeout(), TimeUnit.MINUTES);
		} else {
			Log.i(TAG, "handshake next verification... ");
			// 60 minutes
			WorkUtils.enqueueDelayedRequest("HandshakeWork", HandshakeWork.class, 60, TimeUnit.MINUTES);
		}
	}
}
