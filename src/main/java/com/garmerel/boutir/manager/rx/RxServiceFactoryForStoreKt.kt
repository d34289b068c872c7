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

fun RxServiceFactory.getNotifications(): Observable<DataRepository.ListResponse<NotificationModel>> =
    apiClient.getNotifications(App.me.serverParams())
        .flatMap { convertObjectsStream(it) }
        .map { (json, error) ->
            if (error != null) {
                DataRepository.ListResponse(emptyList<NotificationModel>(), "", error)
            } else {
                // A missing "notifications" array yields an empty list with no error.
                val notifications = json?.getAsJsonArray("notifications")
                    ?.map { Gson().fromJson(it, NotificationModel::class.java) }
                    ?: emptyList()
                DataRepository.ListResponse(notifications, "", null)
            }
        }
        .onErrorReturn {
            // Stream failures become a response carrying the handled error, so subscribers never
            // see onError.
            DataRepository.ListResponse(emptyList(), "", onHandleError(it))
        }

fun RxServiceFactory.getTips(): Observable<DataRepository.ListResponse<Tip>> =
    apiClient.getTips(App.me.serverParams())
        .flatMap { convertObjectsStream(it) }
        .map { (json, error) ->
            if (error != null) {
                DataRepository.ListResponse(emptyList<Tip>(), "", error)
            } else {
                // A missing "tips" array yields an empty list with no error.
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
    // The server expects "1" or "0". The default of true asks it to omit the performance block.
    map["hide_last_7_days_performance"] = if (hideLast7DaysPerformance) "1" else "0"
    return apiClient.rxGetStoreDetails(map)
        .flatMap { convertObjectsStream(it) }
        .map { handledResponse ->
            if (handledResponse.second != null) { // If there's an error
                Triple(null, null, handledResponse.second)
            } else {
                var account: Account? = null
                var last7DaysPerformance: Last7DaysPerformance? = null
                // If "account" is missing, both values stay null and no error is returned, so
                // callers cannot tell this apart from an empty store.
                handledResponse.first?.getAsJsonObject("account")?.let { accountOb ->
                    account = Account.toAccount(Gson().toJson(accountOb), true)
                    last7DaysPerformance = Gson().fromJson(accountOb.getAsJsonObject("last_7_days_performance"), Last7DaysPerformance::class.java)
                    // This is derived before the plan rules run, so clearing googleAds for
                    // enterprise users later does not reset it.
                    account?.finishGoogleOnBoard = last7DaysPerformance?.googleAds != null
                }
                // Branch order matters because only the first matching plan applies. A free-plan
                // store never reaches the enterprise or pro rules, and enterprise is checked
                // before pro.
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
                    // Sorting runs after the plan fields are nulled, and only when performance
                    // data was requested.
                    last7DaysPerformance?.onSortPerformanceData()
                }
                Triple(account, last7DaysPerformance, null)
            }
        }
        .onErrorReturn {
            Triple(null, null, onHandleError(it))
        }
}

/**
 * There is no onErrorReturn here, so an exception from the call or the parsing reaches the caller
 * instead of coming back as the third value.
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
        // This is read before the plan rules null googleAds, so it reflects the raw server
        // response.
        account?.finishGoogleOnBoard = last7DaysPerformance?.googleAds != null
    }
    // Branch order matters here too: free, then enterprise, then pro, and only the first match
    // strips fields. Keep this block identical to the one in getStoreDetail.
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
    val response = apiClient.getAreas(path, App.me.serverParams())
    val handledResponse = onResponseHandel(response)
    // On error the list is always empty, never partial.
    return if (handledResponse.second != null) {
        Pair(listOf(), handledResponse.second)
    } else {
        val areaList = mutableListOf<DeliveryItemModel>()
        // Each entry is an object whose first key is the area code and its value the area name
        handledResponse.first
            ?.getAsJsonArray(formatName)
            ?.forEach {
                // Only the first key of each object is used. Empty objects and empty keys are
                // skipped. For example, {"HK": "Hong Kong"} gives key "HK" and value "Hong Kong".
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
    // The sender fields go in this map, separate from the common server params passed alongside.
    val map: HashMap<String, Any> = hashMapOf()
    map["delivery_sender_name"] = name
    map["pickup_address"] = detailAddress
    map["delivery_sender_phone"] = phone
    map["delivery_sender_pickup_area"] = area
    map["delivery_sender_pickup_district"] = districts
    val response = apiClient.setSenderInfo(map, App.me.serverParams())
    val handledResponse = onResponseHandel(response)
    // The result is true only when the handled response carries no error.
    return if (handledResponse.second != null) {
        Pair(false, handledResponse.second)
    } else {
        Pair(true, null)
    }
}
