/*
 * Adds store-management requests to RxServiceFactory. Each function starts from the common
 * App.me.serverParams() map, adds its own fields, calls apiClient, and turns the JSON payload and
 * error into a typed result. Two styles are used side by side. Observable functions flatMap the
 * raw response through convertObjectsStream, map the resulting (JsonObject?, BTThrowable?) pair,
 * and use onErrorReturn so that failures arrive as a value instead of an Rx error. Suspend
 * functions pass the response to onResponseHandel and unpack the same pair directly. Results are
 * Pairs or Triples with the error last, or DataRepository SingleResponse/ListResponse, and every
 * Boolean result is true exactly when the error part is null.
 */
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
import com.garmerel.boutir.activity.store.models.MessengerWidgetModel
import com.garmerel.boutir.activity.store.models.OctopusMerchantModel
import com.garmerel.boutir.activity.store.models.OctopusSettingInfoMode
import com.garmerel.boutir.activity.store.models.YedPayInfoModel
import com.garmerel.boutir.activity.store.models.FireworkSettingDetailModel
import com.garmerel.boutir.model.XenditPaymentModel
import com.garmerel.boutir.activity.promotion.Models.CouponPaymentOptionCellModel
import com.garmerel.boutir.activity.store.models.TapNGoUserModel
import com.garmerel.boutir.model.XenditUserModel
import com.garmerel.boutir.activity.launch.country.models.NewStateProvinceModel
import com.garmerel.boutir.activity.store.models.PromotionCardModel
import com.garmerel.boutir.activity.store.models.ReturnPolicyType

/**
 * Sends userId and action on top of the server parameters and returns the raw payload object with
 * any error; a thrown failure becomes (null, handled error). subscribeOn(io) runs the request off
 * the main thread, and observeOn(main) delivers the pair on the Android main thread.
 */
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

/**
 * A response error gives (false, error), and a thrown failure gives (false, handled error). The
 * explicit Boolean? type arguments keep the map's output matching the declared return type.
 * Threads are switched the same way as in onHideStore.
 */
fun RxServiceFactory.logoutStore(): Observable<Pair<Boolean?, BTThrowable?>> {
    return apiClient.signOut(App.me.serverParams())
        .flatMap { convertObjectsStream(it) }
        .map { Pair<Boolean?, BTThrowable?>(it.second == null, it.second) }
        .onErrorReturn(
            Function { e: Throwable ->
                Pair(false, onHandleError(e))
            }
        ).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
}

/**
 * Each entry of params becomes a multipart part in map through APIClient.shared.addMultiPart,
 * while serverParams travel as a separate argument. No schedulers are set here, so the caller's
 * subscribeOn/observeOn decide the threads.
 */
fun RxServiceFactory.onEditStoreInfo(params: Map<String, String>): Observable<Pair<Account?, BTThrowable?>> {
    val serverParams = App.me.serverParams()
    val map: HashMap<String, RequestBody> = HashMap()
    params.forEach { (key: String, value: String) ->
        APIClient.shared.addMultiPart(map, key, value)
    }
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

/**
 * Suspend twin of onEditStoreInfo: it accepts values of any type for the multipart parts and
 * unwraps the response with onResponseHandel instead of an Rx chain. The account is extracted the
 * same way, so a missing "account" object leaves it null.
 */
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

/**
 * Posts the token as "fbeToken" to the "fbe2/" path. A thrown failure becomes (false, handled
 * error), and the delivery thread is left to the caller.
 */
fun RxServiceFactory.onUpdateFBEToken(token: String): Observable<Pair<Boolean, BTThrowable?>> {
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
 * Sends hits as a string and leaves all parsing to onHandleCouponResult. The Triple therefore
 * holds the unclaimed count, the active coupons and the inactive coupons.
 */
suspend fun RxServiceFactory.getCoupons(hits: Int): Pair<Triple<Int, List<Coupon>, List<Coupon>>?, BTThrowable?> {
    val param = App.me.serverParams().apply {
        put("hits", hits.toString())
    }
    val result = apiClient.rxGetCoupons(param)

    return onHandleCouponResult(onResponseHandel(result))
}

/**
 * An error short-circuits to (null, error) before any parsing, so a non-null Triple always comes
 * with a null error.
 */
private fun onHandleCouponResult(pair: Pair<JsonObject?, BTThrowable?>): Pair<Triple<Int, List<Coupon>, List<Coupon>>?, BTThrowable?> {
    if (pair.second != null) {
        return Pair(null, pair.second)
    }
    // A missing "quota" counts as 0, and with the clamp below that always yields an unclaimed
    // count of 0.
    val quota = pair.first?.get("quota")?.asInt ?: 0

    val json = pair.first
    // Each element of "coupons" is decoded with a new Gson instance; a missing array gives empty
    // active and dormant lists.
    val coupons: List<Coupon> = json?.getAsJsonArray("coupons")?.map {
        Gson().fromJson(it.asJsonObject, Coupon::class.java)
    } ?: emptyList()

    // Cursor for the next page: "cursor", overridden by "more", and kept only while "has_more" is true
    var nextCursor = ""
    if (json != null) {
        var cursor = if (json.has("cursor")) {
            try {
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
                more = if (json["more"].asString == "0") "" else json["more"].asString
            } catch (e: UnsupportedOperationException) {
                Common.e("Backend 返回的 Json 不一致")
            }
            cursor = more
        }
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

    // The active and dormant lists split the same decoded coupons by isActive. Together they
    // contain every coupon exactly once, and each list keeps the server order.
    val activeList = response.results.filter {
        it.isActive
    }

    val dormantList = response.results.filter {
        !it.isActive
    }

    // The unclaimed count is quota minus active coupons, clamped at zero. Quota 5 with 3 active
    // gives 2; quota 2 with 3 active gives 0 instead of -1. Dormant coupons do not count against
    // the quota.
    var unClaimCount = quota - activeList.count()
    if (unClaimCount < 0) {
        unClaimCount = 0
    }
    val result = Triple(unClaimCount, activeList, dormantList)
    return Pair(result, null)
}


/**
 * Adds btuser_id and decodes the whole payload as FeatureFlagResponse. Without a payload the flag
 * is null and the error is carried in the SingleResponse.
 */
suspend fun RxServiceFactory.getFeatureFlag(userId: String): DataRepository.SingleResponse<FeatureFlagResponse> {
    val param = App.me.serverParams().apply {
        put("btuser_id", userId)
    }

    val result = apiClient.getFeatureFlag(param)

    val response = onResponseHandel(result)

    val featureFlag = response.first?.let {
        Gson().fromJson(it.asJsonObject, FeatureFlagResponse::class.java)
    }

    return DataRepository.SingleResponse(featureFlag, response.second)
}

/**
 * Sends the coupon code and the count string unchanged. A thrown failure maps to (false, handled
 * error) through onErrorReturn instead of ending the stream.
 */
fun RxServiceFactory.duplicateCoupon(couponCode: String, num: String): Observable<Pair<Boolean, BTThrowable?>> {
    return apiClient.duplicateCoupon(params = App.me.serverParams().apply {
        this["coupon_code"] = couponCode
        this["num"] = num
    })
        .flatMap { convertObjectsStream(it) }
        .map { (_, error) -> Pair(error == null, error) }
        .onErrorReturn {
            val throwable = onHandleError(it)
            false to throwable
        }
}

/**
 * Boolean flags are sent as "1" or "0". Times are converted from millisecond strings to seconds by
 * integer division, and a null or non-numeric time string is simply not sent.
 */
fun RxServiceFactory.addCoupon(coupon: Coupon): Observable<Pair<Boolean, BTThrowable?>> {
    return apiClient.addCoupon(params = App.me.serverParams().apply {
        this["coupon_code"] = coupon.code
        this["isOneOff"] = if (coupon.isOneOff) "1" else "0"
        this["isAbsolute"] = if (coupon.isAbsolute) "1" else "0"
        this["isActive"] = if (coupon.isActive) "1" else "0"
        coupon.validTimeFrom?.toLongOrNull()?.let { this["validTimeFrom"] = (it / 1000).toString() }
        // validTimeTo is moved back by 59 + 59*60 + 23*3600 = 86399 seconds, one second short of a
        // day. For example, "172800000" ms becomes 172800 s and is sent as 86401; validTimeFrom
        // gets no such shift.
        coupon.validTimeTo?.toLongOrNull()?.let { this["validTimeTo"] = (it / 1000 - 59 - 59 * 60 - 23 * 60 * 60).toString() }
        this["minAmount"] = coupon.minAmount.toString()
        // discountAmount is added only when present, so the server sees no key at all rather than
        // an empty value.
        if (coupon.discountAmount != null) this["discountAmount"] = coupon.discountAmount!!
        this["paymentOption"] = coupon.paymentOption.toString()
        // Order matters here: paymentOption is first set from the plain field and is then
        // overwritten by paymentOptionDict.value whenever the dict is non-null.
        coupon.paymentOptionDict?.let { this["paymentOption"] = it.value.toString() }
        // Item ids are joined with commas, so ids 12 and 34 become "12,34"; an empty list sends
        // "".
        this["itemIds"] = coupon.itemIds.joinToString(",")
    })
        .flatMap { convertObjectsStream(it) }
        .map { (_, error) -> Pair(error == null, error) }
        .onErrorReturn {
            val throwable = onHandleError(it)
            false to throwable
        }
}

/**
 * Builds the same parameter map as addCoupon, including the 86399-second shift on validTimeTo and
 * the paymentOptionDict override; only the API call differs. A change to the coupon fields in one
 * map has to be mirrored in the other to keep add and edit consistent.
 */
fun RxServiceFactory.editCoupon(coupon: Coupon): Observable<Pair<Boolean, BTThrowable?>> {
    return apiClient.editCoupon(params = App.me.serverParams().apply {
        this["coupon_code"] = coupon.code
        this["isOneOff"] = if (coupon.isOneOff) "1" else "0"
        this["isAbsolute"] = if (coupon.isAbsolute) "1" else "0"
        this["isActive"] = if (coupon.isActive) "1" else "0"
        coupon.validTimeFrom?.toLongOrNull()?.let { this["validTimeFrom"] = (it / 1000).toString() }
        coupon.validTimeTo?.toLongOrNull()?.let { this["validTimeTo"] = (it / 1000 - 59 - 59 * 60 - 23 * 60 * 60).toString() }
        this["minAmount"] = coupon.minAmount.toString()
        if (coupon.discountAmount != null) this["discountAmount"] = coupon.discountAmount!!
        this["paymentOption"] = coupon.paymentOption.toString()
        coupon.paymentOptionDict?.let { this["paymentOption"] = it.value.toString() }
        this["itemIds"] = coupon.itemIds.joinToString(",")
    })
        .flatMap { convertObjectsStream(it) }
        .map { (_, error) -> Pair(error == null, error) }
        .onErrorReturn {
            val throwable = onHandleError(it)
            false to throwable
        }
}

/**
 * Decodes the whole payload as MessengerWidgetModel, and a null payload gives a null result.
 * Exceptions thrown inside map, such as a Gson parse failure, reach onErrorReturn and become a
 * SingleResponse with a null result and the handled error.
 */
fun RxServiceFactory.getKeyReply(): Observable<DataRepository.SingleResponse<MessengerWidgetModel?>> {
    return apiClient.getKeyReply(App.me.serverParams())
        .flatMap { convertObjectsStream(it) }
        .map { (result, error) ->
            DataRepository.SingleResponse<MessengerWidgetModel?>(
                result?.let { Gson().fromJson(it, MessengerWidgetModel::class.java) },
                error
            )
        }
        .onErrorReturn {
            val throwable = onHandleError(it)
            DataRepository.SingleResponse(null, throwable)
        }
}

/**
 * Each element of "linkageData" is decoded into OctopusSettingInfoMode, with an empty list as
 * fallback. The next-page cursor follows the same rules as parseCursor.
 */
suspend fun RxServiceFactory.getOctopusPaymentOption(): DataRepository.ListResponse<OctopusSettingInfoMode> {
    val (result, error) = onResponseHandel(
        apiClient.getSettingOctopusInfo(App.me.serverParams())
    )

    val list = result?.getAsJsonArray("linkageData")?.map {
        return@map Gson().fromJson(
            it.asJsonObject,
            OctopusSettingInfoMode::class.java
        )
    } ?: listOf()

    var nextCursor = ""

    if (result != null) {
        // A JSON object or null under "cursor" makes Gson's asString throw
        // UnsupportedOperationException; after Common.e the cursor starts as "".
        var cursor = if (result.has("cursor")) {
            try {
                result["cursor"].asString
            } catch (e: UnsupportedOperationException) {
                Common.e("Backend 返回的 Json 不一致")
                ""
            }
        } else {
            ""
        }

        // "more" replaces any "cursor" value, and "0" means no further page.
        // {"cursor":"a","more":"0"} ends with "", and {"more":"b"} with "b". An object or null
        // "more" throws and leaves the cursor as "0".
        if (result.has("more")) {
            cursor = try {
                if (result["more"].asString == "0") {
                    ""
                } else {
                    result["more"].asString
                }
            } catch (e: UnsupportedOperationException) {
                Common.e("Backend 返回的 Json 不一致")
                "0"
            }
        }

        // The cursor is passed on only when "has_more" is true or absent. A false "has_more", a
        // string other than "true" (case-insensitive), or an object value leaves the next cursor
        // as "".
        if (result.has("has_more")) {
            try {
                if (result["has_more"].asBoolean) nextCursor = cursor
            } catch (e: UnsupportedOperationException) {
                Common.e("Backend 返回的 Json 不一致")
            }
        } else {
            nextCursor = cursor
        }
    }

    return DataRepository.ListResponse(
        results = list,
        cursor = nextCursor,
        throwable = error
    )
}

/**
 * Sends code as mertAccRef and status in the body, with the server parameters as a separate
 * argument.
 */
suspend fun RxServiceFactory.onLinkOctopus(code: String, status: String): DataRepository.SingleResponse<OctopusMerchantModel> {
    val params = HashMap<String, Any>()
    params["mertAccRef"] = code
    params["status"] = status


    val (result, error) = onResponseHandel(apiClient.onLinkOctopus(params, App.me.serverParams()))

    // Falls back to the submitted code when the response has no merchant id. enabled is true even
    // when error is set.
    val octopusMId = result?.get("octopus_merchant_id")?.asString ?: code

    return DataRepository.SingleResponse(
        result = OctopusMerchantModel(
            enabled = true,
            mertAccCode = octopusMId
        ),
        throwable = error
    )
}

/**
 * Success is derived only from the error part, and the payload is ignored.
 */
suspend fun RxServiceFactory.onRemoveOctopusLink(): Pair<Boolean, BTThrowable?> {
    val params = App.me.serverParams()
    return onResponseHandel(apiClient.onRemoveOctopusLink(params)).run {
        val isSuccess = (second == null)
        Pair(isSuccess, second)
    }
}

/**
 * Credentials and the enabled flag go in the request body, separately from the server parameters.
 * enabled stays a Boolean in the map rather than being turned into a string.
 */
suspend fun RxServiceFactory.onSetAtomePayment(
    code: String,
    pwd: String,
    isEnabled: Boolean = true
): Pair<Boolean, BTThrowable?> {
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

/**
 * The caller-built body is sent unchanged together with the server parameters. The model comes
 * from the "yedpay_user" object, and a response without that object yields a null result next to
 * the error part.
 */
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

/**
 * Returns "url" and "redirect_url" with the error last. A missing payload or field becomes "", so
 * an empty string alone does not tell whether the call failed.
 */
suspend fun RxServiceFactory.getYedConnectUrl(token: String): Triple<String, String, BTThrowable?> {
    val params = App.me.serverParams().apply {
        put("access_token", token)
    }
    return onResponseHandel(apiClient.getYedConnectUrl(params)).run {
        Triple((first as JsonObject?)?.get("url")?.asString ?: "",
                (first as JsonObject?)?.get("redirect_url")?.asString ?: "",
                    second)
    }
}

/**
 * path selects the polling endpoint.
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
        // The Triple carries the decoded "yedpay_user" model, the raw "continue" string (null when
        // absent) and the error from the same response.
        Triple(success.result, (first)?.get("continue")?.asString, success.throwable)
    }
}


/**
 * Same shape as getYedConnectUrl, but against the Firework connect endpoint.
 */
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

/**
 * Same as getFireworkConnectUrl, but for the business-setup endpoint; missing values again default
 * to "".
 */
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

// Store-side request helpers of RxServiceFactory: they call the API client for Firework
// settings, Anteraja locations and Xendit status, then unpack each JSON response into a
// typed result.
// region Firework

internal suspend fun RxServiceFactory.getFireworkSettingDetails(): DataRepository.SingleResponse<FireworkSettingDetailModel> {
    val serverParams = App.me.serverParams()
    val params = onResponseHandel(apiClient.getFireworkSettingDetails(serverParams))
    // The whole payload is decoded as FireworkSettingDetailModel. changeFireworkChannel calls this
    // function to return fresh settings after a change.
    val detail = params.first?.let {
        DataRepository.shared
        Gson().fromJson(it.asJsonObject, FireworkSettingDetailModel::class.java)
    }
    return DataRepository.SingleResponse(detail, params.second)
}

/**
 * Returns the "url" string, or "" when it is missing, together with the error.
 */
internal suspend fun RxServiceFactory.queryFireworkAutoLoginUrl() : Pair<String, BTThrowable?> {
    val serverParams = App.me.serverParams()
    val result = onResponseHandel(apiClient.queryFireworkAutoLoginUrl(serverParams))
    val urlObj = result.first?.get("url")
    return Pair((urlObj?.asString ?: ""), result.second)
}

/**
 * Only the error part is returned, so null means the unlink succeeded.
 */
internal suspend fun RxServiceFactory.unLinkFirework() : BTThrowable? {
    val params = App.me.serverParams()
    val response = onResponseHandel(apiClient.unLinkFirework(params))
    return response.second
}

internal suspend fun RxServiceFactory.changeFireworkChannel(isActive: Boolean = true, layout: String?, channelUserName: String?): DataRepository.SingleResponse<FireworkSettingDetailModel> {
    // The body carries active, layout and channel_username; a null layout or channel name stays in
    // the map as a null entry.
    val params = HashMap<String,Any?>()
    params["active"] = isActive
    params["layout"] = layout
    params["channel_username"] = channelUserName
    val serverParams = App.me.serverParams()
    val result = onResponseHandel(apiClient.changeFireworkChannel(params, serverParams))

    // On success the settings are fetched again through getFireworkSettingDetails, so the result
    // and any error come from that second request. On failure the change's error is returned with
    // no detail and no second request.
    return if (result.second != null) DataRepository.SingleResponse(null, result.second)
                else getFireworkSettingDetails()
}
// endregion Firework

internal suspend fun RxServiceFactory.onOpenAnteraja(params: HashMap<String,Any>): Pair<Boolean, BTThrowable?> {
    // The caller's map is the body and the server parameters go as a separate argument. The
    // Boolean is true only when no error came back.
    val serverParams = App.me.serverParams()
    val response = onResponseHandel(apiClient.onOpenAnteraja(params, serverParams))
    val result = response.second == null
    return Pair(result, response.second)
}

/**
 * Same shape as onOpenAnteraja, against the update endpoint.
 */
internal suspend fun RxServiceFactory.onUpdateAnterajaData(params: HashMap<String,Any>): Pair<Boolean, BTThrowable?> {
    val serverParams = App.me.serverParams()
    val response = onResponseHandel(apiClient.onUpdateAnterajaData(params, serverParams))
    val result = response.second == null
    return Pair(result, response.second)
}

/**
 * Returns the strings of the "results" array, or an empty list when the error part is set or the
 * array is missing.
 */
internal suspend fun RxServiceFactory.getAnterajaLocationsData(params: HashMap<String,String>): Pair<List<String>, BTThrowable?> {
    val serverParams = App.me.serverParams()

    // The server parameters are merged into the caller's parameters before the request
    val response = onResponseHandel(apiClient.getAnterajaLocationsData(params.also {
        // putAll writes into the caller's own map, so the map still holds the server entries after
        // the call, and a key present in both ends up with the server value.
        it.putAll(serverParams)
    }))

    if (response.second != null) {
        return Pair(emptyList(), response.second)
    } else {
        // Each element is read with asString, so the array is expected to hold primitives.
        val result = response.first?.getAsJsonArray("results")?.map { it.asString } ?: listOf()
        return Pair(result, null)
    }
}

/**
 * Adds email to the server parameter map and decodes the whole payload as XenditPaymentModel; a
 * null payload gives a null result.
 */
internal suspend fun RxServiceFactory.checkXenditStatus(email: String): DataRepository.SingleResponse<XenditPaymentModel> {
    val params = App.me.serverParams()
    params["email"] = email
    val response = onResponseHandel(apiClient.checkXenditStatus(params))
    val detail = response.first?.let {
        DataRepository.shared
        Gson().fromJson(it.asJsonObject, XenditPaymentModel::class.java)
    }
    return DataRepository.SingleResponse(detail, response.second)
}

/**
 * The email goes in the body; success is true only when no error came back.
 */
suspend fun RxServiceFactory.onSignUpXenditAccount(email : String) : Pair<Boolean, BTThrowable?> {
    val body = HashMap<String,Any>()
    body["email"] = email
    val response = apiClient.onSignUpXenditAccount(
        body,
        App.me.serverParams()
    )
    val res = onResponseHandel(response)
    return Pair(res.second == null, res.second)
}

/**
 * The caller's map is sent as the body, with the same success rule.
 */
suspend fun RxServiceFactory.onChangeChannelStatus(params: HashMap<String, Any>) : Pair<Boolean, BTThrowable?> {
    val response = apiClient.onChangeChannelStatus(
        params,
        App.me.serverParams()
    )
    val res = onResponseHandel(response)
    return Pair(res.second == null, res.second)
}

/**
 * Only the object under "xendit_user" is decoded. When the payload lacks that key, the result is
 * null even if no error came back.
 */
suspend fun RxServiceFactory.onUpdateXenditInfo(params : HashMap<String,Any>) : DataRepository.SingleResponse<XenditUserModel> {
    val response = apiClient.onUpdateXenditInfo(
        params,
        App.me.serverParams()
    )
    val res = onResponseHandel(response)
    return DataRepository.SingleResponse(res.first?.let {
        val key = "xendit_user"
        if (key.isEmpty()) {
            Gson().fromJson(it.asJsonObject, XenditUserModel::class.java)
        } else {
            it[key]?.let { element -> Gson().fromJson(element.asJsonObject, XenditUserModel::class.java) }
        }
    },res.second)
}

/**
 * Same as onUpdateXenditInfo, using the "tapngo_user" key and TapNGoUserModel.
 */
suspend fun RxServiceFactory.onSettingTapngoOption(params : HashMap<String,Any>) : DataRepository.SingleResponse<TapNGoUserModel> {
    val response = apiClient.onSettingTapNGOOption(
        params,
        App.me.serverParams()
    )
    val res = onResponseHandel(response)
    return DataRepository.SingleResponse(res.first?.let {
        val key = "tapngo_user"
        if (key.isEmpty()) {
            Gson().fromJson(it.asJsonObject, TapNGoUserModel::class.java)
        } else {
            it[key]?.let { element -> Gson().fromJson(element.asJsonObject, TapNGoUserModel::class.java) }
        }
    },res.second)
}

/**
 * Sends only the server parameters; success means no error came back.
 */
suspend fun RxServiceFactory.onDeleteTapNGOOption() : Pair<Boolean, BTThrowable?> {
    val response = apiClient.onDeleteTapNGOOption(
        App.me.serverParams()
    )
    val res = onResponseHandel(response)
    return Pair(res.second == null, res.second)
}

/**
 * Rx mapper used by getPaymentOptions. It turns the (payload, error) pair into a ListResponse
 * whose cursor is the payload's "next_token". A null payload gives an empty list, an empty token
 * and the error.
 */
private var paymentOptionsMapper = object : Function<Pair<JsonObject?, BTThrowable?>, DataRepository.ListResponse<CouponPaymentOptionCellModel>> {
    override fun apply(t: Pair<JsonObject?, BTThrowable?>): DataRepository.ListResponse<CouponPaymentOptionCellModel> {
        val token = ""
        val array = "payment_methods"
        if (t.first == null) {
            return DataRepository.ListResponse(emptyList(), token, t.second)
        }

        val data = if (array.isEmpty()) {
            Gson().fromJson(t.first!!.asJsonArray, Array<CouponPaymentOptionCellModel>::class.java).toList()
        } else {
            // Only the "payment_methods" array is decoded into CouponPaymentOptionCellModel. A
            // missing array gives an empty list, and next_token is still read.
            t.first!![array]?.let { Gson().fromJson(it.asJsonArray, Array<CouponPaymentOptionCellModel>::class.java).toList() }
                ?: emptyList()
        }
        // A missing "next_token" becomes "", the same empty token used for a null payload.
        val nextToken = t.first!!["next_token"]?.asString ?: ""

         return DataRepository.ListResponse(data, nextToken, t.second)
    }
}

/**
 * flatMap sends the raw response through convertObjectsStream before the mapper runs. An exception
 * thrown in the mapper, such as a Gson parse failure, is caught by onErrorReturn and emitted as an
 * empty list with the handled error instead of ending the stream.
 */
fun RxServiceFactory.getPaymentOptions() : Observable<DataRepository.ListResponse<CouponPaymentOptionCellModel>> {
        return apiClient.getPaymentOptions(
            App.me.serverParams()
        ).flatMap(this::convertObjectsStream)
            .map(paymentOptionsMapper).onErrorReturn {
            return@onErrorReturn DataRepository.ListResponse(
                listOf(),"", onHandleError(it)
            )}
    }

/**
 * Sends the expiry days as an Int under "stripe_id_bank_transfer_expiry_days"; success means no
 * error came back.
 */
suspend fun RxServiceFactory.onSettingStripeExpiryDay(day : Int) : Pair<Boolean, BTThrowable?> {
    val response = apiClient.setStripeExpiryDays(
        hashMapOf("stripe_id_bank_transfer_expiry_days" to day),
        App.me.serverParams()
    )
    val res = onResponseHandel(response)
    return Pair(res.second == null, res.second)
}

/**
 * country is inserted into the path's query string as given. Each "regions" element becomes a
 * NewStateProvinceModel, and the cursor comes from parseCursor, which returns "" for a null
 * payload.
 */
suspend fun RxServiceFactory.getProvinceList(country: String): DataRepository.ListResponse<NewStateProvinceModel> {
    val serverParameters = App.me.serverParams()
    val response = apiClient.getProvinceList("get_region_list?country=${country}", serverParameters)
    val (result, throwable) = onResponseHandel(response)
    var results: List<NewStateProvinceModel> = emptyList()
    val itemJsonArray = result?.getAsJsonArray("regions")
    if (itemJsonArray != null) {
        val stateProvince = mutableListOf<NewStateProvinceModel>()
        itemJsonArray.forEach {
            stateProvince.add(Gson().fromJson(it.asJsonObject, NewStateProvinceModel::class.java))
        }
        results = stateProvince
    }
    val resHandel = DataRepository.ListResponse(results, parseCursor(result), throwable)

    // map is used only for its side effect: every parsed region gets isProvince = true, which
    // getCityList never sets for localities.
    resHandel.results.map { it.isProvince = true }

    return resHandel
}

/**
 * Same as getProvinceList, but for the "localities" array of regionId, and isProvince is left
 * untouched.
 */
suspend fun RxServiceFactory.getCityList(regionId: String): DataRepository.ListResponse<NewStateProvinceModel> {
    val serverParameters = App.me.serverParams()
    val response = apiClient.getCityList("get_locality_list?region=${regionId}", serverParameters)
    val (result, throwable) = onResponseHandel(response)
    var results: List<NewStateProvinceModel> = emptyList()
    val itemJsonArray = result?.getAsJsonArray("localities")
    if (itemJsonArray != null) {
        val stateProvince = mutableListOf<NewStateProvinceModel>()
        itemJsonArray.forEach {
            stateProvince.add(Gson().fromJson(it.asJsonObject, NewStateProvinceModel::class.java))
        }
        results = stateProvince
    }
    val resHandel = DataRepository.ListResponse(results, parseCursor(result), throwable)
    return resHandel
}

/**
 * type.apiParam is sent as "type". An error returns "" with the error; otherwise the result is the
 * "template" string, or "" when it is absent.
 */
suspend fun RxServiceFactory.getReturnPolicyTemplate(type: ReturnPolicyType): Pair<String, BTThrowable?> {
    val serverParameters = App.me.serverParams()
    serverParameters.put("type", type.apiParam)
    val response = apiClient.getReturnPolicyTemplate(serverParameters)
    val (result, throwable) = onResponseHandel(response)
    if (throwable != null) {
        return Pair("", throwable)
    }
    return Pair(result?.get("template")?.asString ?: "", null)
}

/**
 * Only the first card of "cards" is returned. A card whose title is an empty string counts as no
 * card, while a card with a null title is still returned. The error part is passed through either
 * way.
 */
suspend fun RxServiceFactory.getPromotionCard(
    currency: String,
    plan: String,
    groups: List<String>,
    keyword: List<String>,
    paymentMethod: List<String>,
    hit: Int = 1,
    offset: Int = 0
): Pair<PromotionCardModel?, BTThrowable?> {
    val serverParameters = HashMap<String, String>()
    App.me.serverParams().entries.forEach { item ->
        serverParameters[item.key] = item.value
    }
    // Each list value adds its own repeated parameter. For example, hit 1, currency "USD", plan
    // "p", offset 0 and groups ["a","b"] give
    // "promotion/promotion_card?hits=1&currency=USD&plan=p&offset=0&group=a&group=b". Values are
    // appended without any change.
    var url = "promotion/promotion_card?hits=$hit&currency=$currency&plan=$plan&offset=$offset"
    if (groups.isNotEmpty()) {
        groups.forEach {
            url += "&group=$it"
        }
    }
    if (keyword.isNotEmpty()) {
        keyword.forEach {
            url += "&keyword=$it"
        }
    }
    if (paymentMethod.isNotEmpty()) {
        paymentMethod.forEach {
            url += "&payment_method=$it"
        }
    }

    val response = apiClient.getPromotionCard(url, App.me.serverParams())
    val (result, throwable) = onResponseHandel(response)
    var results: List<PromotionCardModel> = emptyList()
    val itemJsonArray = result?.getAsJsonArray("cards")
    if (itemJsonArray != null) {
        val stateProvince = mutableListOf<PromotionCardModel>()
        itemJsonArray.forEach {
            stateProvince.add(Gson().fromJson(it.asJsonObject, PromotionCardModel::class.java))
        }
        results = stateProvince
    }
    val resHandel = DataRepository.ListResponse(results, parseCursor(result), throwable)

    val card = resHandel.results.firstOrNull()
    if (card?.title?.isEmpty() == true) {      // 無效 Promotion Card
        return Pair(null, resHandel.throwable)
    }
    return Pair(card, resHandel.throwable)
}

// Next-page cursor of a list response: "more" replaces "cursor" when present,
// and a false "has_more" leaves the cursor empty.
private fun parseCursor(jsonObject: JsonObject?): String {
    var cursor = ""
    if (jsonObject != null) {
        // An object or null "cursor" makes asString throw UnsupportedOperationException, which is
        // caught here; Common.e is called and the value falls back to "".
        var value = if (jsonObject.has("cursor")) {
            try {
                jsonObject.get("cursor").asString
            } catch (e: UnsupportedOperationException) {
                Common.e("Backend 返回的 Json 不一致")
                ""
            }
        } else {
            ""
        }
        // {"cursor":"a","more":"b","has_more":true} gives "b", {"cursor":"a","has_more":false}
        // gives "", and {"cursor":"a"} gives "a". An object or null "more" throws and leaves "0"
        // as the value.
        if (jsonObject.has("more")) {
            var more = "0"
            try {
                more = if (jsonObject.get("more").asString == "0") "" else jsonObject.get("more").asString
            } catch (e: UnsupportedOperationException) {
                Common.e("Backend 返回的 Json 不一致")
            }
            value = more
        }
        // asBoolean on a string primitive is true only for "true" in any case, so "yes" or "1" as
        // a string is treated as false and clears the cursor.
        if (jsonObject.has("has_more")) {
            try {
                if (jsonObject.get("has_more").asBoolean) {
                    cursor = value
                }
            } catch (e: UnsupportedOperationException) {
                Common.e("Backend 返回的 Json 不一致")
            }
        } else {
            cursor = value
        }
    }
    return cursor
}
