/*
 * Carries an integer error code and a string payload, both set through setters; toString returns
 * them as JSON through Gson.
 */
package com.brimevia.services.newapiretrofit.models;

import com.google.gson.Gson;

public class ErrorFailure {
    private int errorCode;
    private String errorData;

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorData(String errorData) {
        this.errorData = errorData;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
