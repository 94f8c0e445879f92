package com.android.devicecontrol.repository;

import com.brimevia.services.newapiretrofit.models.Error;

/**
 * The answer of a Repository request: the response data, or the backend's error (null when there
 * is none, e.g. offline).
 */
public interface IRepositoryResponse {

    void onSuccess(Object response);

    void onError(Error error);
}
