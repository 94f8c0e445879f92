package com.brimevia.wbclibrary;

import android.os.Bundle;
import com.brimevia.wbclibrary.IResponseCallback;

interface IWBCService {
    // Helper.EXTRA_APPEND: {BUNDLE_PACKAGE_NAME, BUNDLE_DATA} JSON added to the device status.
    void appendToStatus(in Bundle bundle);
    void getDeviceDetails(String packageName, IResponseCallback callback);
    void getHelpData(String packageName, IResponseCallback callback);
    void getLockStatus(String packageName, IResponseCallback callback);
    void getOTAUpdate(IResponseCallback callback);
    void getFile(String fileId, IResponseCallback callback);
    // Helper.EXTRA_STATUS: the device status as JSON.
    Bundle getStatus(String packageName);
    String performAdbCommand(String command);
    // Answers once the handshake is scheduled.
    void performHandshake(IResponseCallback callback);
    void performReboot();
    void setConsent(String packageName, boolean consent, IResponseCallback callback);
    void setLockStatus(String packageName, boolean locked, IResponseCallback callback);
    void setProvisionId(String packageName, String provisionId, IResponseCallback callback);
    void setReleaseCycle(String packageName, int releaseCycle, IResponseCallback callback);
    void setUuid(String packageName, String uuid, IResponseCallback callback);
}
