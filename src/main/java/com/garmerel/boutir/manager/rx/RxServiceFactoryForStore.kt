package com.garmerel.boutir.manager.rx

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.garmerel.boutir.activity.store.models.Account
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.APIClient
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.model.Coupon
import com.garmerel.boutir.model.FeatureFlagResponse
import com.garmerel.boutir.util.Common
import com.garmerel.boutir.utils.BTThrowable
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.functions.Function
import io.reactivex.rxjava3.schedulers.Schedulers
import okhttp3.RequestBody

fun RxServiceFactory.onHideStore(userId: String, action: String): Observable<Pair<JsonObject?, BTThrowable?>> {
    val param = App.me.serverParams().apply {
        put("userid", userId)
        put("action", action)
    }
    return apiClient.rxHideStore(param)
            .flatMap { convertObjectsStream(it) }
            .map { Pair(it.first, it.second) }
            .onErrorReturn(
                    Function { e: Throwable ->
                        Pair(null, onHandleError(e))
                    }
            ).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
}

fun RxServiceFactory.logoutStore(): Observable<Pair<Boolean?, BTThrowable?>> {
    return apiClient.signOut(App.me.serverParams())
        .flatMap { convertObjectsStream(it) }
        .map { Pair(it.second == null, it.second) }
        .onErrorReturn(
            Function { e: Throwable ->
                Pair(false, onHandleError(e))
            }
        ).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
}

fun RxServiceFactory.onEditStoreInfo(params: Map<String, String>): Observable<Pair<Account?, BTThrowable?>> {
    val serverParams = App.me.serverParams()
    val map: HashMap<String, RequestBody> = HashMap()
    params.forEach { (key: String, value: String) ->
        APIClient.shared.addMultiPart(map, key, value)
    }
    // No schedulers are set here, unlike onHideStore, so the subscriber picks the threads.
    return apiClient.rxEditStoreInfo(map, serverParams)
        .flatMap { convertObjectsStream(it) }
        .map { result ->
            val account = result.first?.getAsJsonObject("account")?.let {
                Account.toAccount(Gson().toJson(it), true)
            }
            Pair(account, result.second)
        }
        .onErrorReturn(
            Function { e: Throwable ->
                Pair(null, onHandleError(e))
            }
        )
}

suspend fun RxServiceFactory.onSuspendEditStoreInfo(params: HashMap<String, Any>): Pair<Account?, BTThrowable?> {
    val serverParams = App.me.serverParams()
    val map: HashMap<String, RequestBody> = HashMap()
    params.forEach { (key: String, value: Any) ->
        APIClient.shared.addMultiPart(map, key, value)
    }
    val result = apiClient.suspendEditStoreInfo(map, serverParams)
    val tupleResponse = onResponseHandel(result)

    var account: Account? = null
    tupleResponse.first?.let { json ->
        json.getAsJsonObject("account")?.let {
            account = Account.toAccount(Gson().toJson(it), true)
        }
    }

    return Pair(account,  tupleResponse.second)
}

fun RxServiceFactory.onUpdateFBEToken(token: String): Observable<Pair<Boolean?, BTThrowable?>> {
    return apiClient.updateFBEToken("fbe2/", hashMapOf("fbeToken" to token), App.me.serverParams())
            .flatMap { convertObjectsStream(it) }
            .map { Pair(it.second == null, it.second) }
            .onErrorReturn(
                Function { e: Throwable ->
                    Pair(false, onHandleError(e))
                }
            )
}

/**
 * On success the result holds the unclaimed count, the active coupons and the dormant coupons, in
 * that order.
 */
suspend fun RxServiceFactory.getCoupons(hits: Int): Pair<Triple<Int, List<Coupon>, List<Coupon>>?, BTThrowable?> {
    val param = App.me.serverParams().apply {
        put("hits", hits.toString())
    }
    val result = apiClient.rxGetCoupons(param)

    return onHandleCouponResult(onResponseHandel(result))
}

private fun onHandleCouponResult(pair: Pair<JsonObject?, BTThrowable?>): Pair<Triple<Int, List<Coupon>, List<Coupon>>?, BTThrowable?> {
    // An error short-circuits, so quota and coupons are not read from a failed response.
    if (pair.second != null) {
        return Pair(null, pair.second)
    }
    // A missing "quota" counts as 0, so every active coupon is already over quota.
    val quota = pair.first?.get("quota")?.asInt ?: 0

    val json = pair.first
    val coupons: List<Coupon> = json?.getAsJsonArray("coupons")?.map {
        Gson().fromJson(it.asJsonObject, Coupon::class.java)
    } ?: emptyList()

    // Cursor for the next page: "cursor", overridden by "more", and kept only while "has_more" is true
    var nextCursor = ""
    if (json != null) {
        var cursor = if (json.has("cursor")) {
            try {
                // A value with no string form throws UnsupportedOperationException. It is logged
                // and read as an empty cursor rather than failing the whole list.
                json["cursor"].asString
            } catch (e: UnsupportedOperationException) {
                Common.e("Backend 返回的 Json 不一致")
                ""
            }
        } else {
            ""
        }
        if (json.has("more")) {
            var more = "0"
            try {
                // A "more" value of "0" means there is no next page, so it becomes the empty
                // cursor.
                more = if (json["more"].asString == "0") "" else json["more"].asString
            } catch (e: UnsupportedOperationException) {
                Common.e("Backend 返回的 Json 不一致")
            }
            cursor = more
        }
        // When "has_more" is present and false, the cursor stays empty. When "has_more" is absent,
        // the cursor from "cursor" or "more" is kept.
        if (json.has("has_more")) {
            try {
                if (json["has_more"].asBoolean) {
                    nextCursor = cursor
                }
            } catch (e: UnsupportedOperationException) {
                Common.e("Backend 返回的 Json 不一致")
            }
        } else {
            nextCursor = cursor
        }
    }

    val response = DataRepository.ListResponse(coupons, nextCursor, pair.second)

    val activeList = response.results.filter {
        it.isActive
    }

    val dormantList = response.results.filter {
        !it.isActive
    }

    // Unclaimed slots are the quota minus active coupons, floored at zero: quota 5 with 3 active
    // gives 2, and quota 2 with 4 active gives 0.
    var unClaimCount = quota - activeList.count()
    if (unClaimCount < 0) {
        unClaimCount = 0
    }
    val result = Triple(unClaimCount, activeList, dormantList)
    return Pair(result, null)
}


suspend fun RxServiceFactory.getFeatureFlag(userId: String): DataRepository.SingleResponse<FeatureFlagResponse> {
    val param = App.me.serverParams().apply {
        put("btuser_id", userId)
    }

    val result = apiClient.getFeatureFlag(param)

    val response = onResponseHandel(result)

    // With no body the flag is null and the error is passed through.
    val featureFlag = response.first?.let {
        Gson().fromJson(it.asJsonObject, FeatureFlagResponse::class.java)
    }

    return DataRepository.SingleResponse(featureFlag, response.second)
}
