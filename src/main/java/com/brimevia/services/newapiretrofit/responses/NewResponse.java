/*
 * Models the backend's JSON envelope and rebuilds it from failed Retrofit calls. extractFromError
 * reads an HTTP error body as an envelope. When that yields no error, it builds one from the HTTP
 * status code and message.
 */
package com.brimevia.services.newapiretrofit.responses;

import com.brimevia.services.newapiretrofit.models.Data;
import com.brimevia.services.newapiretrofit.models.Error;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;

import retrofit2.HttpException;

/**
 * Backend envelope: data on success, error (and sometimes data) on failure.
 */
public class NewResponse<T> {
    // The only data read from an error body is the handshake's (lock, grace period, timeout).
    private static final Type ERROR_BODY_TYPE = new TypeToken<NewResponse<Data>>() {
    }.getType();

    public T data;
    public Error error;

    /**
     * Null unless the failure is an HTTP error. The error body is used when it is a NewResponse
     * carrying an error; otherwise the error gets the HTTP code as status and code, and the HTTP
     * message as title.
     */
    public static <T> NewResponse<T> extractFromError(Throwable throwable) {
        if (!(throwable instanceof HttpException)) {
            return null;
        }
        HttpException httpException = (HttpException) throwable;
        NewResponse<T> response = null;
        try {
            // Parsing always uses ERROR_BODY_TYPE, whatever T is. A body that is not JSON throws
            // JsonParseException, and an empty body makes Gson return null; both end in the
            // fallback below.
            response = new Gson().fromJson(
                    httpException.response().errorBody().string(), ERROR_BODY_TYPE);
        } catch (IOException | JsonParseException e) {
            // Not a JSON envelope: fall back to the HTTP status below.
        }
        if (response == null) {
            response = new NewResponse<>();
        }
        // Example: a 503 with an HTML page gives status and code "503" and the reason phrase as
        // title. An envelope holding only data keeps that data and gains the same built error.
        if (response.error == null) {
            String status = String.valueOf(httpException.code());
            response.error = new Error();
            response.error.setStatus(status);
            response.error.setCode(status);
            response.error.setTitle(httpException.message());
        }
        return response;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
