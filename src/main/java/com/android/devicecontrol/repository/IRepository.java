package com.android.devicecontrol.repository;

import com.android.devicecontrol.utils.ConnectivityProvider;
import com.brimevia.services.newapiretrofit.Provision;
import com.brimevia.services.newapiretrofit.models.ConfigData2;
import com.brimevia.services.newapiretrofit.models.Consent;
import com.brimevia.services.newapiretrofit.models.DeviceControlData;
import com.brimevia.services.newapiretrofit.models.ErrorFailure;
import com.brimevia.services.newapiretrofit.models.Locked;
import com.brimevia.services.newapiretrofit.models.PushyData;
import com.brimevia.services.newapiretrofit.models.ReleaseData;
import com.brimevia.services.newapiretrofit.models.RomRegister;
import com.brimevia.services.newapiretrofit.models.Status;
import com.brimevia.services.newapiretrofit.models.Uuid;

import io.reactivex.Scheduler;

/**
 * The backend requests of the app, with their offline fallbacks.
 */
public interface IRepository {

    void handShake(IRepositoryResponse repositoryResponse, Scheduler observerOn);

    void refresh(IRepositoryResponse repositoryResponse, Scheduler observerOn);

    boolean isHandshake();

    void loadConfigurations(IRepositoryResponse repositoryResponse);

    void loadOnlineConfigurations(IRepositoryResponse repositoryResponse);

    void loadConfigurationsWithRelease(IRepositoryResponse repositoryResponse);

    ConfigData2 loadOfflineConfigs();

    void getPairingCode(IRepositoryResponse repositoryResponse);

    void checkAppsToInstallOrUpdate(IRepositoryResponse repositoryResponse);

    void putEasyAccessItem(ReleaseData easyAccessReleaseItem, IRepositoryResponse repositoryResponse);

    void putPushyData(PushyData pushyData, IRepositoryResponse repositoryResponse);

    void checkLockStatus(IRepositoryResponse response);

    void isDebugModeEnabled(IRepositoryResponse response);

    void sendInstallFailure(ErrorFailure errorFailure);

    void sendPushFailure(ErrorFailure errorFailure);

    void sendStatusInfo(Status statusInfo);

    void bootStrap(Scheduler scheduler, IRepositoryResponse response);

    void bootStrap(Scheduler scheduler, IRepositoryResponse response, ConnectivityProvider.INetworkCallback callback);

    void sendSpeedTestFailure(ErrorFailure errorFailure);

    void sendSocketFailure(ErrorFailure errorFailure);

    void sendOTAFailure(ErrorFailure errorFailure);

    void checkReboot(IRepositoryResponse response);

    void registerRom(RomRegister romRegister);

    void unregisterRom();

    void getAppsConfigurations(IRepositoryResponse responseRep);

    void setSocketStatus(int socketStatus);

    void getDeviceDetails(IRepositoryResponse response);

    void getPermissions(IRepositoryResponse response);

    void getHelpAidlInfo(IRepositoryResponse response);

    void setLockStatus(Locked lockStatus, IRepositoryResponse response);

    void setConsent(Consent consentStatus, IRepositoryResponse response);

    void setUuid(Uuid uuidStatus, IRepositoryResponse response);

    void setProvisionId(Provision provision, IRepositoryResponse response);

    void getRelease(IRepositoryResponse repositoryResponse);

    void isDeviceLocked(IRepositoryResponse repositoryResponse);

    void loadPersistentApps(IRepositoryResponse repositoryResponse);

    void getROMByCascadeId(String cascadeId, IRepositoryResponse repositoryResponse);

    void getOTAUpdate(IRepositoryResponse repositoryResponse);

    void selfUpdate(IRepositoryResponse repositoryResponse);

    void deviceControlUpdate(DeviceControlData data, IRepositoryResponse repositoryResponse);
}
