package com.brimevia.wbcotalibrary.aidl;

interface IResponseConfigsCallback {
    void onResultMaintenance(boolean otaEnabled, int otaInterval, boolean maintenanceOn,
            boolean downloadUrgentOTA, boolean allowLocal, String startTime, String endTime);
}
