package com.brimevia.wbcotalibrary.aidl;

interface IResponseUpdateCallback {
    // The number of apps sent to installation.
    void onUpdateResult(int count);
    void onError(String message, int code);
    // The number of apps installed so far.
    void onProgress(int installed);
}
