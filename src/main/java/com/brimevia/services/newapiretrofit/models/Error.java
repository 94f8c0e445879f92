/*
 * Holds a backend error's status, code, title and extra info. Every field except
 * additionalErrorInfo has a setter, and toString serializes the object to JSON with Gson.
 */
package com.brimevia.services.newapiretrofit.models;

import com.google.gson.Gson;

/**
 * Backend error. status and code hold the HTTP status as a numeric string, e.g. "401".
 */
public class Error {
    private String status;
    private String code;
    private String title;
    private String additionalErrorInfo;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * This field has no setter in this class, so these methods never assign it and it reads null
     * on an instance built with new.
     */
    public String getAdditionalErrorInfo() {
        return additionalErrorInfo;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
