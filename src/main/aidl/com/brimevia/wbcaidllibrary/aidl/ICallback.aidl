package com.brimevia.wbcaidllibrary.aidl;

import com.brimevia.wbcaidllibrary.aidl.AppData2;

interface ICallback {
    // null when not allowed, throttled or failed.
    void onResult2(in List<AppData2> apps);
}
