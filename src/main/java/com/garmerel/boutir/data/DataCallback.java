/*
 * Reports an asynchronous request's result as parsed success, a server error message, or failure.
 */
package com.garmerel.boutir.data;

import com.garmerel.boutir.data.model.ApiResponse;

import retrofit2.Call;

public interface DataCallback<T> {

    void onSuccess(Call call, ApiResponse meta, T data);

    void onError(Call call, String message);

    void onFailure(Call call);
}
