package com.garmerel.boutir.manager.rx

import com.google.gson.Gson
import com.garmerel.boutir.activity.store.models.ShipAnyUserModel
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.DataRepository.ListResponse
import com.garmerel.boutir.manager.DataRepository.SingleResponse
import com.garmerel.boutir.model.CountryModel
import com.garmerel.boutir.model.CouponOrder
import com.garmerel.boutir.model.StateModel
import com.garmerel.boutir.util.Common
import com.garmerel.boutir.utils.BTThrowable
import io.reactivex.rxjava3.core.Observable

// Store extensions of RxServiceFactory: suspend helpers that send store requests
// (delivery options, ShipAny account, Easy Parcel, country and state lists) and the
// coupon order stream, turning their responses into result wrappers.

suspend fun RxServiceFactory.onModifyDeliveryOptions(params: HashMap<String, Any?>): Pair<Boolean, BTThrowable?> {
    // Success is true only when onResponseHandel reports no error.
    val response = apiClient.onModifyDeliveryOptions(params, App.me.serverParams())
    val pair = onResponseHandel(response)
    return if (pair.second != null) {
        return Pair(false, pair.second)
    } else {
        Pair(true, null)
    }
}

suspend fun RxServiceFactory.onRegisterShipAnyAccount(params: HashMap<String, Any?>): SingleResponse<ShipAnyUserModel> {
    val response = apiClient.onRegisterShipAnyAccount(params, App.me.serverParams())
    val pair = onResponseHandel(response)
    // The model is null when the response carries no body.
    return SingleResponse(pair.first?.let { Gson().fromJson(it.asJsonObject, ShipAnyUserModel::class.java) }, pair.second)
}

suspend fun RxServiceFactory.changeEasyParcelDeliveryType(params: HashMap<String, Any?>): Pair<Boolean, BTThrowable?> {
    // This writes the server params into the caller's map, overwriting any keys they share.
    App.me.serverParams().forEach {
        params[it.key] = it.value
    }
    val response = apiClient.changeEasyParcelDeliveryType(Gson().toJson(params))
    val pair = onResponseHandel(response)
    return if (pair.second != null) {
        return Pair(false, pair.second)
    } else {
        Pair(true, null)
    }
}

suspend fun RxServiceFactory.getCountryList(): ListResponse<CountryModel> {
    val params = App.me.serverParams()

    val response = apiClient.getCountryList(params)
    val pair = onResponseHandel(response)
    // A missing "results" array yields an empty list, not an error.
    val objects = pair.first?.getAsJsonArray("results")?.map {
        Gson().fromJson(it.asJsonObject, CountryModel::class.java)
    } ?: listOf()
    var cursor = ""
    pair.first?.let { json ->
        var value = if (json.has("cursor")) {
            try {
                json.get("cursor").asString
            } catch (e: UnsupportedOperationException) {
                Common.e("Backend \u8fd4\u56de\u7684 Json \u4e0d\u4e00\u81f4")
                ""
            }
        } else ""
        // A "more" field overrides "cursor": "0" clears it, and any other string becomes the
        // cursor. For example, cursor "abc" with more "0" gives "".
        if (json.has("more")) {
            value = try {
                if (json.get("more").asString == "0") ""
                else json.get("more").asString
            } catch (e: UnsupportedOperationException) {
                Common.e("Backend \u8fd4\u56de\u7684 Json \u4e0d\u4e00\u81f4")
                "0"
            }
        }
        // The value is kept only if "has_more" is absent or true. A false or unreadable "has_more"
        // leaves the cursor "".
        if (json.has("has_more")) {
            try {
                if (json.get("has_more").asBoolean) cursor = value
            } catch (e: UnsupportedOperationException) {
                Common.e("Backend \u8fd4\u56de\u7684 Json \u4e0d\u4e00\u81f4")
            }
        } else {
            cursor = value
        }
    }
    return ListResponse(objects, cursor, pair.second)
}

suspend fun RxServiceFactory.getStateList(): ListResponse<StateModel> {
    val params = App.me.serverParams()

    val response = apiClient.getMalaysiaStateList(params)
    val pair = onResponseHandel(response)
    val objects = pair.first?.getAsJsonArray("results")?.map {
        Gson().fromJson(it.asJsonObject, StateModel::class.java)
    } ?: listOf()
    var cursor = ""
    pair.first?.let { json ->
        var value = if (json.has("cursor")) {
            try {
                json.get("cursor").asString
            } catch (e: UnsupportedOperationException) {
                Common.e("Backend \u8fd4\u56de\u7684 Json \u4e0d\u4e00\u81f4")
                ""
            }
        } else ""
        if (json.has("more")) {
            value = try {
                if (json.get("more").asString == "0") ""
                else json.get("more").asString
            } catch (e: UnsupportedOperationException) {
                Common.e("Backend \u8fd4\u56de\u7684 Json \u4e0d\u4e00\u81f4")
                "0"
            }
        }
        if (json.has("has_more")) {
            try {
                if (json.get("has_more").asBoolean) cursor = value
            } catch (e: UnsupportedOperationException) {
                Common.e("Backend \u8fd4\u56de\u7684 Json \u4e0d\u4e00\u81f4")
            }
        } else {
            cursor = value
        }
    }
    return ListResponse(objects, cursor, pair.second)
}

fun RxServiceFactory.getCouponOrders(couponCode: String): Observable<ListResponse<CouponOrder>> {
    val params = App.me.serverParams()
    params["coupon_code"] = couponCode
    // Only the first page of up to 100 orders is requested, so the cursor is always "".
    params["hit"] = "100"
    params["offset"] = "0"
    return apiClient.getCouponOrders(params)
        .flatMap { convertObjectsStream(it) }
        .map { pair ->
            val objects = pair.first?.getAsJsonArray("results")?.map {
                Gson().fromJson(it.asJsonObject, CouponOrder::class.java)
            } ?: listOf()
            ListResponse(objects, "", pair.second)
        }
        .onErrorReturn {
            // Errors become an empty list carrying the error instead of ending the stream.
            ListResponse(listOf(), "", onHandleError(it))
        }
}
