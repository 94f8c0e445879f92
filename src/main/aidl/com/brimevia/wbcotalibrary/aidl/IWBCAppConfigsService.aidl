package com.brimevia.wbcotalibrary.aidl;

import com.brimevia.wbcotalibrary.aidl.IResponseAppConfigs;

interface IWBCAppConfigsService {
    void getAppConfigurations(IResponseAppConfigs callback);
}
