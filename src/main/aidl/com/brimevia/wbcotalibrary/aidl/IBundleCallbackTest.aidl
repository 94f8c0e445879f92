package com.brimevia.wbcotalibrary.aidl;

import android.os.Bundle;

interface IBundleCallbackTest {
    // "JSON_RESPONSE": the ROM as JSON; null when there is none.
    void onOTAResult(in Bundle result);
    void onOTAError(String message, int code);
}
