package com.brimevia.wbcotalibrary.aidl;

import com.brimevia.wbcotalibrary.aidl.IResponseUpdateCallback;

interface IWBCAppUpdatesService {
    void checkConfigurations(IResponseUpdateCallback callback);
    void checkAppsToUpdate(IResponseUpdateCallback callback);
}
