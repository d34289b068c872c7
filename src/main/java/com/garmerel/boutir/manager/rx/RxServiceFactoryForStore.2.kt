package com.garmerel.boutir.manager.rx

import com.google.gson.Gson
import com.garmerel.boutir.activity.store.models.MessengerWidgetModel
import com.garmerel.boutir.activity.store.models.OctopusMerchantModel
import com.garmerel.boutir.activity.store.models.OctopusSettingInfoMode
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.model.Coupon
import com.garmerel.boutir.util.Common
import com.garmerel.boutir.utils.BTThrowable
import io.reactivex.rxjava3.core.Observable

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

fun RxServiceFactory.addCoupon(coupon: Coupon): Observable<Pair<Boolean, BTThrowable?>> {
    return apiClient.addCoupon(params = App.me.serverParams().apply {
        this["coupon_code"] = coupon.code
        this["isOneOff"] = if (coupon.isOneOff) "1" else "0"
        this["isAbsolute"] = if (coupon.isAbsolute) "1" else "0"
        this["isActive"] = if (coupon.isActive) "1" else "0"
        // The server takes seconds, so 1700000000000 ms is sent as "1700000000". A missing or
        // non-numeric value leaves the key out.
        coupon.validTimeFrom?.toLongOrNull()?.let { this["validTimeFrom"] = (it / 1000).toString() }
        // Milliseconds to seconds, minus 86399 s (23:59:59). A validTimeTo of 23:59:59 on a day is
        // sent as 00:00:00 of that same day.
        coupon.validTimeTo?.toLongOrNull()?.let { this["validTimeTo"] = (it / 1000 - 59 - 59 * 60 - 23 * 60 * 60).toString() }
        this["minAmount"] = coupon.minAmount.toString()
        // A null discountAmount omits the key rather than sending an empty value.
        if (coupon.discountAmount != null) this["discountAmount"] = coupon.discountAmount!!
        this["paymentOption"] = coupon.paymentOption.toString()
        // Must stay after the paymentOption line above, because a non-null paymentOptionDict
        // overwrites that value.
        coupon.paymentOptionDict?.let { this["paymentOption"] = it.value.toString() }
        // An empty itemIds list is sent as "".
        this["itemIds"] = coupon.itemIds.joinToString(",")
    })
        .flatMap { convertObjectsStream(it) }
        .map { (_, error) -> Pair(error == null, error) }
        .onErrorReturn {
            val throwable = onHandleError(it)
            false to throwable
        }
}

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
            // Stream errors become a response with null data rather than an error signal.
            val throwable = onHandleError(it)
            DataRepository.SingleResponse(null, throwable)
        }
}

suspend fun RxServiceFactory.getOctopusPaymentOption(): DataRepository.ListResponse<OctopusSettingInfoMode> {
    val (result, error) = onResponseHandel(
        apiClient.getSettingOctopusInfo(App.me.serverParams())
    )

    // A result without "linkageData" gives an empty list, not null.
    val list = result?.getAsJsonArray("linkageData")?.map {
        return@map Gson().fromJson(
            it.asJsonObject,
            OctopusSettingInfoMode::class.java
        )
    } ?: listOf()

    var nextCursor = ""

    if (result != null) {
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

        if (result.has("more")) {
            // A "more" field replaces the "cursor" value. "0" clears it. A value that can't be
            // read as a string sets it to "0".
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

        // With no "has_more" field the cursor is always used. If "has_more" is false or
        // unreadable, nextCursor stays empty.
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
        data = list,
        nextCursor = nextCursor,
        error = error
    )
}

suspend fun RxServiceFactory.onLinkOctopus(code: String, status: String): DataRepository.SingleResponse<OctopusMerchantModel> {
    val params = HashMap<String, Any>()
    params["mertAccRef"] = code
    params["status"] = status


    val (result, error) = onResponseHandel(apiClient.onLinkOctopus(params, App.me.serverParams()))

    // Falls back to the submitted code when the response has no merchant id. isLink is true even
    // when error is set.
    val octopusMId = result?.get("octopus_merchant_id")?.asString ?: code

    return DataRepository.SingleResponse(
        data = OctopusMerchantModel(
            isLink = true,
            octopusMws = octopusMId
        ),
        error = error
    )
}
