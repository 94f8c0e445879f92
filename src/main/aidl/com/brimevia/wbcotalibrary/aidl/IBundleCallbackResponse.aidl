package com.brimevia.wbcotalibrary.aidl;

import android.os.Bundle;

interface IBundleCallbackResponse {
    void onError(String message, int code);
    // "JSON_FILE_RESPONSE": the file as JSON.
    void onSuccessResult(in Bundle result);
}
