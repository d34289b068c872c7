/*
 * Maps a raw JSON body and optional throwable into a list response of coupon orders with a paging
 * cursor. Each element of the "orders" array is deserialized with Gson. The cursor is built from
 * "cursor", then "more", then "has_more". The throwable is passed through even when items were
 * parsed.
 */
package com.garmerel.boutir.manager.rx

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.model.CouponOrder
import com.garmerel.boutir.util.Common
import com.garmerel.boutir.utils.BTThrowable
import io.reactivex.rxjava3.functions.Function

object GetCouponOrdersMapper : Function<Pair<JsonObject?, BTThrowable?>, DataRepository.ListResponse<CouponOrder>> {
    override fun apply(parameters: Pair<JsonObject?, BTThrowable?>): DataRepository.ListResponse<CouponOrder> {
        val rootJson = parameters.first

        // orders
        var items: List<CouponOrder> = emptyList<CouponOrder>()
        // A null body or a missing "orders" array leaves the list empty.
        if (rootJson != null) {
            val resourcesJson = rootJson.getAsJsonArray("orders")

            if (resourcesJson != null) {
                var arr = resourcesJson.map { Gson().fromJson(it.asJsonObject, CouponOrder::class.java) }
                items = arr
            }
        }

        // meta data
        var cursor = ""
        var nextCursor = ""
        if (rootJson != null) {
            if (rootJson.has("cursor")) {
                try {
                    cursor = rootJson["cursor"].asString
                } catch (e: UnsupportedOperationException) {
                    Common.e("Backend 返回的 Json 不一致")
                }
            }

            // "more" overrides "cursor" when present: "0" clears it and any other value replaces
            // it, so {"cursor":"abc","more":"p2"} gives "p2". If reading "more" throws, the
            // default "0" becomes the cursor.
            var hasMore = "0"
            if (rootJson.has("more")) {
                try {
                    hasMore = if (rootJson["more"].asString == "0") "" else rootJson["more"].asString
                } catch (e: UnsupportedOperationException) {
                    Common.e("Backend 返回的 Json 不一致")
                }
                cursor = hasMore
            }

            // When "has_more" is present, the cursor is handed on only if it is true, so
            // "has_more":false gives "". Without it, the cursor is used as is.
            if (rootJson.has("has_more")) {
                try {
                    if (rootJson["has_more"].asBoolean) nextCursor = cursor
                } catch (e: UnsupportedOperationException) {
                    Common.e("Backend 返回的 Json 不一致")
                }
            } else {
                nextCursor = cursor
            }
        }

        return DataRepository.ListResponse<CouponOrder>(results = items, cursor = nextCursor, throwable = parameters.second)
    }
}
