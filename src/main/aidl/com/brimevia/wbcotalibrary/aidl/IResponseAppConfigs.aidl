package com.brimevia.wbcotalibrary.aidl;

import android.os.Bundle;

interface IResponseAppConfigs {
    void onError(String title, int code);
    // "JSON_RESPONSE": the app configurations as JSON.
    void onAppConfigurationsResult(in Bundle result);
}
