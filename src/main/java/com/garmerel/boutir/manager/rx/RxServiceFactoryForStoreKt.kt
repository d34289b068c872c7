/*
 * Extension functions on RxServiceFactory that send store requests through its apiClient and turn
 * the JSON replies into lists, models or success flags paired with a BTThrowable. Every request
 * includes the parameters from App.me.serverParams(). The Observable functions pass the raw
 * response through convertObjectsStream and use onErrorReturn with onHandleError, so a stream
 * error becomes a result value. The suspend functions pass the awaited response to
 * onResponseHandel and read its (json, error) pair. Callers check the error slot first; on error
 * the data slots hold an empty list, null or false. The store detail functions also hide parts of
 * the 7-day performance data according to the account's plan before returning it.
 */
package com.garmerel.boutir.manager.rx

import com.google.gson.Gson
import com.garmerel.boutir.activity.store.models.Account
import com.garmerel.boutir.activity.store.models.DeliveryItemModel
import com.garmerel.boutir.activity.store.models.Last7DaysPerformance
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.manager.isFreePlan
import com.garmerel.boutir.manager.isProPlan
import com.garmerel.boutir.model.NotificationModel
import com.garmerel.boutir.model.Tip
import com.garmerel.boutir.utils.BTThrowable
import io.reactivex.rxjava3.core.Observable
import com.garmerel.boutir.activity.store.models.ShipAnyUserModel
import com.garmerel.boutir.manager.DataRepository.ListResponse
import com.garmerel.boutir.manager.DataRepository.SingleResponse
import com.garmerel.boutir.model.CountryModel
import com.garmerel.boutir.model.CouponOrder
import com.garmerel.boutir.model.StateModel
import com.garmerel.boutir.util.Common

/**
 * The cursor is always an empty string, so this list is not paged. A missing "notifications" array
 * gives an empty list with no error, so an empty result alone does not tell a failed parse from
 * having no notifications.
 */
fun RxServiceFactory.getNotifications(): Observable<DataRepository.ListResponse<NotificationModel>> =
    apiClient.getNotifications(App.me.serverParams())
        .flatMap { convertObjectsStream(it) }
        .map { (json, error) ->
            if (error != null) {
                DataRepository.ListResponse(emptyList<NotificationModel>(), "", error)
            } else {
                val notifications = json?.getAsJsonArray("notifications")
                    ?.map { Gson().fromJson(it, NotificationModel::class.java) }
                    ?: emptyList()
                DataRepository.ListResponse(notifications, "", null)
            }
        }
        .onErrorReturn {
            // An exception in the stream is turned into a result through onHandleError, so
            // subscribers get an empty list with the error instead of an onError call.
            DataRepository.ListResponse(emptyList(), "", onHandleError(it))
        }

/**
 * Same flow as getNotifications, reading the "tips" array instead.
 */
fun RxServiceFactory.getTips(): Observable<DataRepository.ListResponse<Tip>> =
    apiClient.getTips(App.me.serverParams())
        .flatMap { convertObjectsStream(it) }
        .map { (json, error) ->
            if (error != null) {
                DataRepository.ListResponse(emptyList<Tip>(), "", error)
            } else {
                val tips = json?.getAsJsonArray("tips")
                    ?.map { Gson().fromJson(it, Tip::class.java) }
                    ?: emptyList()
                DataRepository.ListResponse(tips, "", null)
            }
        }
        .onErrorReturn {
            DataRepository.ListResponse(emptyList(), "", onHandleError(it))
        }

fun RxServiceFactory.getStoreDetail(
    hideLast7DaysPerformance: Boolean = true
): Observable<Triple<Account?, Last7DaysPerformance?, BTThrowable?>> {

    val map = App.me.serverParams()
    // The flag is sent as "1" for true and "0" for false, and the same flag later decides whether
    // the plan masking below runs.
    map["hide_last_7_days_performance"] = if (hideLast7DaysPerformance) "1" else "0"
    return apiClient.rxGetStoreDetails(map)
        .flatMap { convertObjectsStream(it) }
        .map { handledResponse ->
            if (handledResponse.second != null) { // If there's an error
                Triple(null, null, handledResponse.second)
            } else {
                var account: Account? = null
                var last7DaysPerformance: Last7DaysPerformance? = null
                handledResponse.first?.getAsJsonObject("account")?.let { accountOb ->
                    account = Account.toAccount(Gson().toJson(accountOb), true)
                    last7DaysPerformance = Gson().fromJson(accountOb.getAsJsonObject("last_7_days_performance"), Last7DaysPerformance::class.java)
                    // Google onboarding counts as finished exactly when the performance data has a
                    // googleAds entry; if there is no performance object at all this is false.
                    account?.isFinishGoogleOnBoard = last7DaysPerformance?.googleAds != null
                }
                // Masking and sorting run only when performance data was requested; with the
                // default of true both are skipped.
                if (!hideLast7DaysPerformance) {
                    // Each plan hides a different part of the performance data
                    when {
                        // Branches are checked in order and only the first match applies, so a
                        // free plan is masked as free even if isEnterpriseUser is also true, and
                        // an account matching no branch keeps every field. Example: a pro plan
                        // account loses only members and its active campaigns.
                        isFreePlan() -> {
                            last7DaysPerformance?.dateRange = null
                            last7DaysPerformance?.headerMessage = null
                            last7DaysPerformance?.sales = null
                            last7DaysPerformance?.members = null
                            last7DaysPerformance?.visitors = null
                            last7DaysPerformance?.sources = null
                            account?.activeCampaigns?.clear()
                        }
                        App.me.isEnterpriseUser() -> {
                            last7DaysPerformance?.headerMessage = null
                            last7DaysPerformance?.facebookAds = null
                            last7DaysPerformance?.googleAds = null
                            last7DaysPerformance?.members = null
                            last7DaysPerformance?.sources = null
                            account?.activeCampaigns?.clear()
                        }
                        isProPlan() -> {
                            last7DaysPerformance?.members = null
                            account?.activeCampaigns?.clear()
                        }
                    }
                    // Sorting runs after masking for every plan, including one that matched no
                    // branch.
                    last7DaysPerformance?.onSortPerformanceData()
                }
                // If the reply has no "account" object, this returns three nulls, which reads as
                // success with no data.
                Triple(account, last7DaysPerformance, null)
            }
        }
        .onErrorReturn {
            Triple(null, null, onHandleError(it))
        }
}

/**
 * Suspend counterpart of getStoreDetail with the same parameter, masking and result shape. There
 * is no catch here, so anything thrown while awaiting the call reaches the caller.
 */
suspend fun RxServiceFactory.getStoreDetailNew(
    hideLast7DaysPerformance: Boolean = true
): Triple<Account?, Last7DaysPerformance?, BTThrowable?> {

    val map = App.me.serverParams()
    map["hide_last_7_days_performance"] = if (hideLast7DaysPerformance) "1" else "0"
    val response = apiClient.rxGetStoreDetailsNew(map)
    val handledResponse = onResponseHandel(response)
    if (handledResponse.second != null) { // If there's an error
        return Triple(null, null, handledResponse.second)
    }
    var account: Account? = null
    var last7DaysPerformance: Last7DaysPerformance? = null
    handledResponse.first?.getAsJsonObject("account")?.let { accountOb ->
        account = Account.toAccount(Gson().toJson(accountOb), true)
        last7DaysPerformance = Gson().fromJson(accountOb.getAsJsonObject("last_7_days_performance"), Last7DaysPerformance::class.java)
        account?.isFinishGoogleOnBoard = last7DaysPerformance?.googleAds != null
    }
    if (!hideLast7DaysPerformance) {
        // Each plan hides a different part of the performance data
        when {
            isFreePlan() -> {
                last7DaysPerformance?.dateRange = null
                last7DaysPerformance?.headerMessage = null
                last7DaysPerformance?.sales = null
                last7DaysPerformance?.members = null
                last7DaysPerformance?.visitors = null
                last7DaysPerformance?.sources = null
                account?.activeCampaigns?.clear()
            }
            App.me.isEnterpriseUser() -> {
                last7DaysPerformance?.headerMessage = null
                last7DaysPerformance?.facebookAds = null
                last7DaysPerformance?.googleAds = null
                last7DaysPerformance?.members = null
                last7DaysPerformance?.sources = null
                account?.activeCampaigns?.clear()
            }
            isProPlan() -> {
                last7DaysPerformance?.members = null
                account?.activeCampaigns?.clear()
            }
        }
        last7DaysPerformance?.onSortPerformanceData()
    }
    return Triple(account, last7DaysPerformance, null)
}

suspend fun RxServiceFactory.getAreas(
     path: String,
     formatName: String
): Pair<List<DeliveryItemModel>, BTThrowable?> {
    // path is handed to apiClient.getAreas, and formatName is the key of the array read from the
    // reply.
    val response = apiClient.getAreas(path, App.me.serverParams())
    val handledResponse = onResponseHandel(response)
    return if (handledResponse.second != null) {
        Pair(listOf(), handledResponse.second)
    } else {
        val areaList = mutableListOf<DeliveryItemModel>()
        // Each entry is an object whose first key is the area code and its value the area name
        handledResponse.first
            ?.getAsJsonArray(formatName)
            ?.forEach {
                // Only the first key of each object is used and any further keys are ignored. An
                // object with no keys or an empty first key adds nothing. Example: {"K1":"North"}
                // gives key K1 and value North.
                it.asJsonObject.keySet().firstOrNull()?.let { key ->
                    if(key.isNotEmpty()) {
                        val model = DeliveryItemModel().apply {
                            this.key = key
                            value = it.asJsonObject[key].asString
                        }
                        areaList.add(model)
                    }
                }
            }
        Pair(areaList, null)
    }
}

suspend fun RxServiceFactory.setSenderInfo(
    name: String,
    phone: String,
    area: String,
    districts: String,
    detailAddress: String
): Pair<Boolean, BTThrowable?> {
    // The sender fields go in this body map, while the server parameters travel as a separate
    // argument.
    val map: HashMap<String, Any> = hashMapOf()
    map["delivery_sender_name"] = name
    map["pickup_address"] = detailAddress
    map["delivery_sender_phone"] = phone
    map["delivery_sender_pickup_area"] = area
    map["delivery_sender_pickup_district"] = districts
    val response = apiClient.setSenderInfo(map, App.me.serverParams())
    val handledResponse = onResponseHandel(response)
    // Success means only that onResponseHandel reported no error; the reply body is never read.
    return if (handledResponse.second != null) {
        Pair(false, handledResponse.second)
    } else {
        Pair(true, null)
    }
}

// Store extensions of RxServiceFactory: suspend helpers that send store requests
// (delivery options, ShipAny account, Easy Parcel, country and state lists) and the
// coupon order stream, turning their responses into result wrappers.

suspend fun RxServiceFactory.onModifyDeliveryOptions(params: HashMap<String, Any>): Pair<Boolean, BTThrowable?> {
    val response = apiClient.onModifyDeliveryOptions(params, App.me.serverParams())
    // As with setSenderInfo, the result is true exactly when no error was reported, and the body
    // is ignored.
    val pair = onResponseHandel(response)
    return if (pair.second != null) {
        return Pair(false, pair.second)
    } else {
        Pair(true, null)
    }
}

suspend fun RxServiceFactory.onRegisterShipAnyAccount(params: HashMap<String, Any>): SingleResponse<ShipAnyUserModel> {
    val response = apiClient.onRegisterShipAnyAccount(params, App.me.serverParams())
    val pair = onResponseHandel(response)
    // The model is parsed whenever JSON is present, even alongside an error, and is null when
    // there is none. asJsonObject requires the payload to be an object.
    return SingleResponse(pair.first?.let { Gson().fromJson(it.asJsonObject, ShipAnyUserModel::class.java) }, pair.second)
}

suspend fun RxServiceFactory.changeEasyParcelDeliveryType(params: HashMap<String, Any>): Pair<Boolean, BTThrowable?> {
    // Copies every server parameter into the caller's map, overwriting equal keys, so the passed
    // map is changed as a side effect.
    App.me.serverParams().forEach {
        params[it.key] = it.value
    }
    // The merged map is sent as a single JSON string rather than as separate fields.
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
    // Results and cursor are read whenever JSON came back, even if an error is also set; the error
    // is passed on unchanged.
    val objects = pair.first?.getAsJsonArray("results")?.map {
        Gson().fromJson(it.asJsonObject, CountryModel::class.java)
    } ?: listOf()
    // The next-page cursor is built in three steps: start from "cursor", let a "more" field
    // replace it (with "0" meaning none), then let "has_more" gate it. Examples:
    // {"cursor":"abc","has_more":true} gives "abc", {"cursor":"abc","has_more":false} gives "",
    // {"more":"20"} gives "20", and {"more":"0"} gives "". An empty cursor means there is no
    // further page.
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
            // When "more" exists, it replaces any "cursor" value, even a non-empty one.
            value = try {
                if (json.get("more").asString == "0") ""
                else json.get("more").asString
            } catch (e: UnsupportedOperationException) {
                // If "more" can't be read as a string, the fallback is "0". Without has_more, that
                // "0" becomes the cursor as is, unlike a read "0", which maps to "".
                Common.e("Backend \u8fd4\u56de\u7684 Json \u4e0d\u4e00\u81f4")
                "0"
            }
        }
        if (json.has("has_more")) {
            try {
                if (json.get("has_more").asBoolean) cursor = value
            } catch (e: UnsupportedOperationException) {
                // A has_more that can't be read as a boolean leaves the cursor empty.
                Common.e("Backend \u8fd4\u56de\u7684 Json \u4e0d\u4e00\u81f4")
            }
        } else {
            // With no has_more field, the value from cursor or more is used directly.
            cursor = value
        }
    }
    return ListResponse(objects, cursor, pair.second)
}

/**
 * Same parsing and cursor rules as getCountryList, producing StateModel items.
 */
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
    // hit is fixed at 100 and offset at 0, so every call asks for the same first page, and the
    // returned cursor is always empty.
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
            ListResponse(listOf(), "", onHandleError(it))
        }
}
