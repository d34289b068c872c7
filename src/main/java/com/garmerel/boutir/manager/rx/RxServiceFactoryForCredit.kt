/*
 * Extension functions on RxServiceFactory call the credit endpoints through apiClient and turn
 * each raw JSON reply into a typed result paired with a BTThrowable. The Rx functions pass the
 * reply through convertObjectsStream, parse its JSON in map, and use onErrorReturn so a stream
 * failure arrives as a value carrying onHandleError's error instead of as onError. The suspend
 * functions go through onResponseHandel instead. Each request also carries App.me.serverParams().
 */
package com.garmerel.boutir.manager.rx

import com.google.gson.Gson
import com.garmerel.boutir.activity.credit.models.AccountCreditHistoryResponse
import com.garmerel.boutir.activity.credit.models.CreditHistoryFilterModel
import com.garmerel.boutir.activity.credit.models.CreditModel
import com.garmerel.boutir.activity.credit.models.IntentModel
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.util.Common
import com.garmerel.boutir.utils.BTThrowable
import io.reactivex.rxjava3.core.Observable

// MARK: Credit相关
fun RxServiceFactory.getAccountCredit(params: MutableMap<String, String>): Observable<DataRepository.SingleResponse<AccountCreditHistoryResponse>> {
    // Server params are written into the caller's own map, so they overwrite any same-named keys
    // the caller set.
    App.me.serverParams().forEach { params[it.key] = it.value }
    return apiClient.getAccountCredit(params).flatMap {
        convertObjectsStream(it)
    }.map {
        // The whole reply object is mapped to AccountCreditHistoryResponse, not a nested field.
        // The entry stays null when it.first is null.
        val entry: AccountCreditHistoryResponse? = it.first?.let { theCacheModel ->
            theCacheModel.asJsonObject?.let { theModelObject ->
                Gson().fromJson(theModelObject, AccountCreditHistoryResponse::class.java)
            }
        }
        return@map DataRepository.SingleResponse(entry, it.second)
    }.onErrorReturn {
        // Subscribers get a null entry with the handled error, so the stream completes normally
        // instead of erroring.
        return@onErrorReturn DataRepository.SingleResponse(null, onHandleError(it))
    }
}

fun RxServiceFactory.getSpendAmount(params: MutableMap<String, String>): Observable<Pair<Double, BTThrowable?>> {
    App.me.serverParams().forEach { params[it.key] = it.value }
    return apiClient.getSpendAmount(params).flatMap {
        convertObjectsStream(it)
    }.map {
        // An error from convertObjectsStream wins over any body, giving a spend of 0.0.
        if (it.second != null) {
            Pair(0.0, it.second)
        } else {
            // A missing "spend" field also yields 0.0, so zero spend and an absent field look the
            // same to callers.
            return@map Pair(it.first?.get("spend")?.asDouble ?: 0.0, null)
        }
    }.onErrorReturn {
        return@onErrorReturn Pair(0.0, onHandleError(it))
    }
}

fun RxServiceFactory.getTopUpIntent(creditModel: CreditModel): Observable<DataRepository.SingleResponse<IntentModel>> {
    val params: HashMap<String, Any> = hashMapOf()
    params["payment_method"] = creditModel.paymentType.identifier
    params["amount"] = creditModel.paymentAmount
    return apiClient.getTopUpIntent(params, App.me.serverParams())
        .flatMap { convertObjectsStream(it) }
        .map {
            // Unlike getAccountCredit, the model is read from the nested "intent" field, so a
            // reply without it gives a null entry.
            val entry: IntentModel? = it.first?.get("intent")?.let { theCacheModel ->
                theCacheModel.asJsonObject?.let { theModelObject ->
                    Gson().fromJson(theModelObject, IntentModel::class.java)
                }
            }
            return@map DataRepository.SingleResponse(entry, it.second)
        }
        .onErrorReturn { return@onErrorReturn DataRepository.SingleResponse(null, onHandleError(it)) }
}

/**
 * The state defaults to "paid" and is sent in the body map, while key identifies the order.
 */
fun RxServiceFactory.updatePaymentOrder(key: String, state: String = "paid"): Observable<DataRepository.SingleResponse<IntentModel>> {
    return apiClient.onUpdatePaymentOrder(key, hashMapOf("state" to state), App.me.serverParams())
        .flatMap { convertObjectsStream(it) }
        .map {
            val entry: IntentModel? = it.first?.get("intent")?.let { theCacheModel ->
                theCacheModel.asJsonObject?.let { theModelObject ->
                    Gson().fromJson(theModelObject, IntentModel::class.java)
                }
            }
            return@map DataRepository.SingleResponse(entry, it.second)
        }
        .onErrorReturn { return@onErrorReturn DataRepository.SingleResponse(null, onHandleError(it)) }
}

suspend fun RxServiceFactory.onExportCreditHistory(params: HashMap<String, Any>): Pair<String, BTThrowable?> {
    // A missing "email" field becomes an empty string, which is paired with whatever error
    // onResponseHandel reported.
    return onResponseHandel(apiClient.onExportCreditHistory(params, App.me.serverParams()))
        .let { it.first?.get("email")?.asString.orEmpty() to it.second }
}

suspend fun RxServiceFactory.getCreditFilterCategories(lang: String): DataRepository.ListResponse<CreditHistoryFilterModel> {
    var theEntries: List<CreditHistoryFilterModel> = listOf()
    var theNextKey: String = ""
    val params = App.me.serverParams()
    params["lang"] = lang
    val response = onResponseHandel(apiClient.getCreditFilterCategories(params))
    val object2Dic = response.first?.getAsJsonArray("categories")
    // Each element of "categories" is parsed as a JSON object. If the array is missing, the result
    // is an empty list.
    theEntries = object2Dic?.let {
        return@let it.map { element -> Gson().fromJson(element.asJsonObject, CreditHistoryFilterModel::class.java) }
    } ?: listOf()

    val theObject = response.first
    if (theObject != null) {
        // Paging key: "cursor", replaced by "more" when present, dropped when "has_more" is false
        var theCursor: String = if (theObject.has("cursor")) {
            try {
                theObject["cursor"].asString
            } catch (e: UnsupportedOperationException) {
                Common.e("Backend 返回的 Json 不一致")
                ""
            }
        } else {
            ""
        }
        if (theObject.has("more")) {
            var theMore = "0"
            try {
                // A "more" value of "0" means no further page and maps to an empty cursor. Any
                // other value replaces the cursor.
                theMore = if (theObject["more"].asString == "0") "" else theObject["more"].asString
            } catch (e: UnsupportedOperationException) {
                Common.e("Backend 返回的 Json 不一致")
            }
            theCursor = theMore
        }
        if (theObject.has("has_more")) {
            try {
                if (theObject["has_more"].asBoolean) {
                    theNextKey = theCursor
                }
            } catch (e: UnsupportedOperationException) {
                Common.e("Backend 返回的 Json 不一致")
            }
        } else {
            theNextKey = theCursor
        }
    }
    return DataRepository.ListResponse(theEntries, theNextKey, response.second)
}
