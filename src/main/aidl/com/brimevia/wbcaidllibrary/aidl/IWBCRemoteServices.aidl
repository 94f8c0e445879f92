package com.brimevia.wbcaidllibrary.aidl;

import com.brimevia.wbcaidllibrary.aidl.ICallback;

interface IWBCRemoteServices {
    void getPersistentPackage2(ICallback callback);
}
