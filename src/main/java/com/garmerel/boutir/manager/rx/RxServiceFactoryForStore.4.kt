package com.garmerel.boutir.manager.rx

import com.google.gson.Gson
import com.garmerel.boutir.activity.store.models.FireworkSettingDetailModel
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.model.XenditPaymentModel
import com.garmerel.boutir.utils.BTThrowable

// Store-side request helpers of RxServiceFactory: they call the API client for Firework
// settings, Anteraja locations and Xendit status, then unpack each JSON response into a
// typed result.
// region Firework

internal suspend fun RxServiceFactory.getFireworkSettingDetails(): DataRepository.SingleResponse<FireworkSettingDetailModel> {
    val serverParams = App.me.serverParams()
    val params = apiClient.getFireworkSettingDetails(serverParams).onResponseHandel()
    val detail = params.first?.let {
        DataRepository.shared
        Gson().fromJson(it.asJsonObject, FireworkSettingDetailModel::class.java)
    }
    return DataRepository.SingleResponse(detail, params.second)
}

internal suspend fun RxServiceFactory.queryFireworkAutoLoginUrl() : Pair<String, BTThrowable?> {
    val serverParams = App.me.serverParams()
    val result = apiClient.queryFireworkAutoLoginUrl(serverParams).onResponseHandel()
    val urlObj = result.first?.get("url")
    // A missing "url" gives an empty string, so callers must check the error as well as the value.
    return Pair((urlObj?.asString ?: ""), result.second)
}

internal suspend fun RxServiceFactory.unLinkFirework() : BTThrowable? {
    val params = App.me.serverParams()
    val response = apiClient.unLinkFirework(params).onResponseHandel()
    return response.second
}

internal suspend fun RxServiceFactory.changeFireworkChannel(isActive: Boolean = true, layout: String?, channelUserName: String?): DataRepository.SingleResponse<FireworkSettingDetailModel> {
    val params = HashMap<String,Any?>()
    params["active"] = isActive
    // Null layout and channel username are still put into the map.
    params["layout"] = layout
    params["channel_username"] = channelUserName
    val serverParams = App.me.serverParams()
    val result = apiClient.changeFireworkChannel(params, serverParams).onResponseHandel()

    // A successful change is followed by a second request for the full settings rather than
    // parsing this response, so a failure there is returned in its place.
    return if (result.second != null) DataRepository.SingleResponse(null, result.second)
                else getFireworkSettingDetails()
}
// endregion Firework

internal suspend fun RxServiceFactory.onOpenAnteraja(params: HashMap<String,Any>): Pair<Boolean, BTThrowable?> {
    val serverParams = App.me.serverParams()
    val response = apiClient.onOpenAnteraja(params, serverParams).onResponseHandel()
    // Success means only that no error came back; the response body is not read.
    val result = response.second == null
    return Pair(result, response.second)
}

internal suspend fun RxServiceFactory.onUpdateAnterajaData(params: HashMap<String,Any>): Pair<Boolean, BTThrowable?> {
    val serverParams = App.me.serverParams()
    val response = apiClient.onUpdateAnterajaData(params, serverParams).onResponseHandel()
    val result = response.second == null
    return Pair(result, response.second)
}

internal suspend fun RxServiceFactory.getAnterajaLocationsData(params: HashMap<String,String>): Pair<List<String>, BTThrowable?> {
    val serverParams = App.me.serverParams()

    // The server parameters are merged into the caller's parameters before the request
    val response = apiClient.getAnterajaLocationsData(params.also {
        // The server parameters are added into the caller's own map, so the caller's map is
        // changed, and a server key overwrites a caller key with the same name.
        it.putAll(serverParams)
    }).onResponseHandel()

    if (response.second != null) {
        return Pair(emptyList(), response.second)
    } else {
        // A missing "results" array gives an empty list with no error, and each element must be a
        // JSON string.
        val result = response.first?.getAsJsonArray("results")?.map { it.asString } ?: listOf()
        return Pair(result, null)
    }
}

internal suspend fun RxServiceFactory.checkXenditStatus(email: String): DataRepository.SingleResponse<XenditPaymentModel> {
    val params = App.me.serverParams()
    params["email"] = email
    val response = apiClient.checkXenditStatus(params).onResponseHandel()
    val detail = response.first?.let {
        DataRepository.shared
        Gson().fromJson(it.asJsonObject, XenditPaymentModel::class.java)
    }
    return DataRepository.SingleResponse(detail, response.second)
}
