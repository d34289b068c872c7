/*
 * Extension functions on RxServiceFactory call order endpoints through apiClient and turn the JSON
 * replies into order models, list responses or success flags. The Rx-returning functions pass each
 * reply through convertObjectsStream, and the suspend functions pass it through onResponseHandel;
 * both give a pair whose first is the JSON object (or null) and whose second is the error (or
 * null). Most functions copy App.me.serverParams() into the caller's map before the call, so that
 * map is changed. After a status change or a receipt upload succeeds, the full order is fetched
 * again with queryOrderByNumber.
 */
package com.garmerel.boutir.manager.rx

import android.net.Uri
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.garmerel.boutir.activity.order.models.OrderListResponse
import com.garmerel.boutir.activity.order.models.OrderModel
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.APIClient
import com.garmerel.boutir.manager.ACCESS_TOKEN
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.manager.PreferencesManager
import com.garmerel.boutir.model.SSMCustomer
import com.garmerel.boutir.model.SubscriptionRecord
import com.garmerel.boutir.util.Common
import com.garmerel.boutir.utils.BTThrowable
import com.garmerel.boutir.utils.LanguageUtil
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import okhttp3.RequestBody

// Paging cursor: "more" overrides "cursor", and a false "has_more" clears it
private fun JsonObject?.cursorOrEmpty(): String {
    // Starts empty, so a null object, or a "has_more" that is present but not true, returns "".
    var cursor = ""
    if (this != null) {
        var value = if (has("cursor")) {
            try {
                get("cursor").asString
            } catch (e: UnsupportedOperationException) {
                // A cursor that can't be read as a string is logged and treated as empty.
                Common.e("Backend \u8fd4\u56de\u7684 Json \u4e0d\u4e00\u81f4")
                ""
            }
        } else {
            ""
        }
        if (has("more")) {
            // If "more" can't be read, this initial "0" stays and becomes the value as it is,
            // while a readable "0" maps to empty.
            var more = "0"
            try {
                // Example: "more":"0" gives "", and "more":"p3" gives "p3", replacing any "cursor"
                // value.
                more = if (get("more").asString == "0") "" else get("more").asString
            } catch (e: UnsupportedOperationException) {
                Common.e("Backend \u8fd4\u56de\u7684 Json \u4e0d\u4e00\u81f4")
            }
            value = more
        }
        if (has("has_more")) {
            try {
                // Example: {"cursor":"c2","has_more":false} gives "", and {"cursor":"c2"} with no
                // "has_more" gives "c2"; an unreadable "has_more" also leaves "".
                if (get("has_more").asBoolean) {
                    cursor = value
                }
            } catch (e: UnsupportedOperationException) {
                Common.e("Backend \u8fd4\u56de\u7684 Json \u4e0d\u4e00\u81f4")
            }
        } else {
            cursor = value
        }
    }
    return cursor
}

/**
 * Uses params as given, without server params, and has no onErrorReturn, so upstream failures
 * reach the subscriber as onError; work runs on the io scheduler and results arrive on the main
 * thread.
 */
fun RxServiceFactory.searchOrders(
    params: HashMap<String, String>
): Observable<DataRepository.ListResponse<OrderModel>> {
    return apiClient.rxSearchOrders(params)
        .flatMap {
            convertObjectsStream(it)
        }
        .map {
            // A missing "orders" array gives an empty list and not null.
            DataRepository.ListResponse(
                it.first?.getAsJsonArray("orders")
                    ?.map { json ->
                        Gson().fromJson(
                            json.asJsonObject,
                            OrderModel::class.java
                        )
                    }
                    ?: emptyList(),
                cursor = it.first.cursorOrEmpty(),
                throwable = it.second
            )
        }
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
}

/**
 * No schedulers are set here, so threading depends on the subscriber and on apiClient.
 */
fun RxServiceFactory.getOrders(
    params: HashMap<String, String>
): Observable<DataRepository.SingleResponse<OrderListResponse>> {

    App
        .me
        .serverParams()
        .forEach {
            // Server params overwrite any caller entry with the same key.
            params[it.key] = it.value
        }

    return apiClient.rxGetOrders(params)
        .flatMap {
            convertObjectsStream(it)
        }
        .map {
            val orderList = DataRepository.ListResponse(
                it.first?.getAsJsonArray("orders")
                    ?.map { json ->
                        Gson().fromJson(
                            json.asJsonObject,
                            OrderModel::class.java
                        )
                    }
                    ?: emptyList(),
                cursor = it.first.cursorOrEmpty(),
                throwable = it.second
            )

            // The key is a non-empty literal, so the else branch runs and reads the "subscription"
            // sub-object; a missing key gives a null result.
            val subscription = "subscription".let { key ->
                DataRepository.SingleResponse(
                    result = if (key.isEmpty()) {
                        it.first?.let { element -> Gson().fromJson(element.asJsonObject, SubscriptionRecord::class.java) }
                    } else {
                        it.first?.get(key)?.let { element -> Gson().fromJson(element.asJsonObject, SubscriptionRecord::class.java) }
                    },
                    throwable = it.second
                )
            }

            // more is true only when the computed cursor is non-empty, so "has_more":false gives
            // false even when a cursor is present.
            DataRepository.SingleResponse(
                result = OrderListResponse(
                    orders = orderList.results,
                    more = orderList.cursor.isNotEmpty(),
                    subscription = subscription.result
                ),
                throwable = orderList.throwable
            )
        }
        .onErrorReturn {
            // Any upstream failure becomes an empty OrderListResponse with the handled error, so
            // subscribers never get onError from this stream.
            DataRepository.SingleResponse(
                result = OrderListResponse(),
                throwable = onHandleError(it)
            )
        }
}


/**
 * Success depends only on the error being null; the response body is ignored.
 */
fun RxServiceFactory.exportOrder(
    params: HashMap<String, String>
): Observable<Pair<Boolean, BTThrowable?>> {

    App
        .me
        .serverParams()
        .forEach {
            params[it.key] = it.value
        }

    return apiClient.exportOrders(params)
        .flatMap {
            convertObjectsStream(it)
        }
        .map {
            if (it.second != null) {
                Pair(false, it.second)
            } else {
                Pair(true, null)
            }
        }
        .onErrorReturn {
            // A stream failure is also turned into a false flag with the handled error.
            Pair(false, onHandleError(it))
        }
}

/**
 * Reads the "order" and "customer" sub-objects from one reply and attaches the customer to the
 * order.
 */
suspend fun RxServiceFactory.queryOrderByNumber(
    orderId: String
): DataRepository.SingleResponse<OrderModel> {
    return onResponseHandel(apiClient.queryOrderByNumber(orderId, App.me.serverParams()))
        .let {

            val order = DataRepository.SingleResponse(
                result = if ("order".isEmpty()) {
                    it.first?.let { element -> Gson().fromJson(element.asJsonObject, OrderModel::class.java) }
                } else {
                    it.first?.get("order")?.let { element -> Gson().fromJson(element.asJsonObject, OrderModel::class.java) }
                },
                throwable = it.second
            )

            val customer = "customer".let { key ->
                DataRepository.SingleResponse(
                    result = if (key.isEmpty()) {
                        it.first?.let { element -> Gson().fromJson(element.asJsonObject, SSMCustomer::class.java) }
                    } else {
                        it.first?.get(key)?.let { element -> Gson().fromJson(element.asJsonObject, SSMCustomer::class.java) }
                    },
                    throwable = it.second
                )
            }

            // Called before the customer is attached; if the order is null, the parsed customer is
            // dropped.
            order.result?.onConversionData()
            order.result?.customer = customer.result
            order
        }
}

/**
 * Changes the status and then fetches the order again, so the caller gets the full record,
 * customer included, and not just the "order" in this reply.
 */
suspend fun RxServiceFactory.changeOrderStatus(
    params: HashMap<String, String>
): DataRepository.SingleResponse<OrderModel> {
    App.me.serverParams().forEach { (key, value) ->
        params[key] = value
    }

    return onResponseHandel(apiClient.changeOrderStatus(params))
        .let {
            val order = DataRepository.SingleResponse(
                result = if ("order".isEmpty()) {
                    it.first?.let { element -> Gson().fromJson(element.asJsonObject, OrderModel::class.java) }
                } else {
                    it.first?.get("order")?.let { element -> Gson().fromJson(element.asJsonObject, OrderModel::class.java) }
                },
                throwable = it.second
            )

            // Returning early on error keeps the !! below from running on a null result.
            if (order.throwable != null) {
                return@let DataRepository.SingleResponse<OrderModel>(
                    result = null,
                    throwable = order.throwable
                )
            }

            // When no error is reported, the reply must carry an "order" with an id; otherwise !!
            // throws NullPointerException out of this suspend function.
            queryOrderByNumber(order.result!!.id)
        }
}

suspend fun RxServiceFactory.onUploadBankReceiptImage(
    orderId: String,
    imageUri: Uri
): DataRepository.SingleResponse<OrderModel> {
    // Multipart parts are keyed by part name; the image, order id, stored access token and
    // language identifier go in the body, and the server params are sent separately.
    return HashMap<String, RequestBody>()
        .apply {
            APIClient.shared.addMultiPart(this, "bank_transfer_receipt", imageUri)
            APIClient.shared.addMultiPart(this, "order_id", orderId)
            APIClient.shared.addMultiPart(this, "access_token", PreferencesManager.shared.readStringData(ACCESS_TOKEN))
            APIClient.shared.addMultiPart(this, "lang", LanguageUtil.appLanguageType.identifier)
        }
        .let {
            onResponseHandel(apiClient.uploadBankReceiptImage(it, App.me.serverParams()))
        }
        .let {
            // Same order parsing as in changeOrderStatus, followed by the same re-fetch.
            val order = DataRepository.SingleResponse(
                result = if ("order".isEmpty()) {
                    it.first?.let { element -> Gson().fromJson(element.asJsonObject, OrderModel::class.java) }
                } else {
                    it.first?.get("order")?.let { element -> Gson().fromJson(element.asJsonObject, OrderModel::class.java) }
                },
                throwable = it.second
            )

            if (order.throwable != null) {
                return@let DataRepository.SingleResponse<OrderModel>(
                    result = null,
                    throwable = order.throwable
                )
            }

            queryOrderByNumber(order.result!!.id)
        }
}

/**
 * Returns only a success flag and any error; the reply body is not parsed.
 */
suspend fun RxServiceFactory.onEditReceiver(
    orderId: String,
    params: HashMap<String, Any>
): Pair<Boolean, BTThrowable?> {
    App.me.serverParams().forEach { (key, value) ->
        params[key] = value
    }

    // The whole map, with the merged server params, is sent as one JSON string.
    val jsonParams = Gson().toJson(params)

    return onResponseHandel(apiClient.editReceiver(orderId, jsonParams))
        .let {
            if (it.second != null) {
                Pair(false, it.second)
            } else {
                Pair(true, null)
            }
        }
}
