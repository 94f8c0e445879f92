/*
 * Immutable holder whose fields are set once in the constructor. Nothing requires that only one of
 * data and error is set, so callers check both. toString prints each through its own toString.
 */
package com.brimevia.services.data.model;

/**
 * Backend envelope: data on success, error otherwise. Java, so Kotlin sees both as platform types.
 */
public class ApiResponse<T> {

    private final T data;
    private final ApiError error;

    public ApiResponse(T data, ApiError error) {
        this.data = data;
        this.error = error;
    }

    public T getData() {
        return data;
    }

    public ApiError getError() {
        return error;
    }

    @Override
    public String toString() {
        return "ApiResponse{data=" + data + ", error=" + error + '}';
    }
}
