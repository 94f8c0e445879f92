package com.brimevia.wbclibrary;

interface IResponseCallback {
    // The answer as JSON (null when the call has no data to return).
    void onSuccess(String response);
    void onError(int code, String message);
}
