package com.garmerel.boutir.manager.rx

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.garmerel.boutir.activity.store.models.YedPayInfoModel
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.utils.BTThrowable

suspend fun RxServiceFactory.onRemoveOctopusLink(): Pair<Boolean, BTThrowable?> {
    val params = App.me.serverParams()
    return onResponseHandel(apiClient.onRemoveOctopusLink(params)).run {
        // Success depends only on there being no error; the payload is never inspected.
        val isSuccess = (second == null)
        Pair(isSuccess, second)
    }
}

suspend fun RxServiceFactory.onSetAtomePayment(
    code: String,
    pwd: String,
    isEnabled: Boolean = true
): Pair<Boolean, BTThrowable?> {
    // The enabled flag defaults to true, so a call with only credentials also turns the payment
    // method on.
    val body = HashMap<String, Any>().apply {
        set("atome_username", code)
        set("atome_password", pwd)
        set("enabled", isEnabled)
    }
    val params = App.me.serverParams()
    return onResponseHandel(apiClient.setAtomePayment(body, params)).run {
        val isSuccess = (second == null)
        Pair(isSuccess, second)
    }
}

suspend fun RxServiceFactory.onSetYedPayment(bodyParams: HashMap<String, Any>): DataRepository.SingleResponse<YedPayInfoModel> {
    val params = App.me.serverParams()
    return onResponseHandel(apiClient.setYedPayment(bodyParams, params)).run {
        // An empty key parses the whole payload, otherwise only the keyed element
        DataRepository.SingleResponse(
            if ("yedpay_user".isEmpty()) {
                first?.let {
                    Gson().fromJson<YedPayInfoModel>(
                        it.asJsonObject,
                        YedPayInfoModel::class.java
                    )
                }
            } else {
                // This is null when there is no payload or no "yedpay_user" key; Gson's
                // asJsonObject throws if that element is not a JSON object.
                first?.get("yedpay_user")?.let {
                    Gson().fromJson<YedPayInfoModel>(
                        it.asJsonObject,
                        YedPayInfoModel::class.java
                    )
                }
            },
            second
        )
    }
}

suspend fun RxServiceFactory.getYedConnectUrl(token: String): Triple<String, String, BTThrowable?> {
    // The token is added to the shared server parameters before the request is sent.
    val params = App.me.serverParams().apply {
        put("access_token", token)
    }
    return onResponseHandel(apiClient.getYedConnectUrl(params)).run {
        // A missing "url" or "redirect_url" becomes an empty string, not null, so callers must
        // check for blank values.
        Triple((first as JsonObject?)?.get("url")?.asString ?: "",
                (first as JsonObject?)?.get("redirect_url")?.asString ?: "",
                    second)
    }
}

/**
 * The path is passed through to the client as given.
 */
suspend fun RxServiceFactory.onPollYedUserInfo(path: String, token: String): Triple<YedPayInfoModel?, String?, BTThrowable?> {
    val params = App.me.serverParams().apply {
        put("access_token", token)
    }
    return onResponseHandel(apiClient.onPollYedUserInfo(path, params)).run {
        // An empty key parses the whole payload, otherwise only the keyed element
        val success = DataRepository.SingleResponse(
                if ("yedpay_user".isEmpty()) {
                    first?.let {
                        Gson().fromJson<YedPayInfoModel>(it.asJsonObject, YedPayInfoModel::class.java)
                    }
                } else {
                    first?.get("yedpay_user")?.let {
                        Gson().fromJson<YedPayInfoModel>(it.asJsonObject, YedPayInfoModel::class.java)
                    }
                },
                second
            )
        // The "continue" value comes from the same payload and is null when the key is absent; the
        // error is the one passed through from the response.
        Triple(success.result, (first)?.get("continue")?.asString, success.throwable)
    }
}


suspend fun RxServiceFactory.getFireworkConnectUrl(token: String): Triple<String, String, BTThrowable?> {
    val params = App.me.serverParams().apply {
        put("access_token", token)
    }
    return onResponseHandel(apiClient.getFireworkConnectUrl(params)).run {
        Triple((first as JsonObject?)?.get("url")?.asString ?: "",
                (first as JsonObject?)?.get("redirect_url")?.asString ?: "",
                second)
    }
}

suspend fun RxServiceFactory.getFireworkBusinessSetupUrl(token: String): Triple<String, String, BTThrowable?> {
    val params = App.me.serverParams().apply {
        put("access_token", token)
    }
    return onResponseHandel(apiClient.getFireworkBusinessSetupUrl(params)).run {
        Triple((first as JsonObject?)?.get("url")?.asString ?: "",
                (first as JsonObject?)?.get("redirect_url")?.asString ?: "",
                second)
    }
}
