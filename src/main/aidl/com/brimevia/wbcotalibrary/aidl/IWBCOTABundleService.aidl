package com.brimevia.wbcotalibrary.aidl;

import com.brimevia.wbcotalibrary.aidl.IBundleCallbackResponse;
import com.brimevia.wbcotalibrary.aidl.IBundleCallbackTest;
import com.brimevia.wbcotalibrary.aidl.IResponseConfigsCallback;

interface IWBCOTABundleService {
    void checkOTAUpdate(IBundleCallbackTest callback);
    void getOTAByCascadeId(String cascadeRomId, IBundleCallbackTest callback);
    void getFile(String fileId, IBundleCallbackResponse callback);
    void getConfigurations(IResponseConfigsCallback callback);
    void submitErrorinfo(int errorCode, String info);
    void registerRom(String id, String path);
    void checkReboot();
}
