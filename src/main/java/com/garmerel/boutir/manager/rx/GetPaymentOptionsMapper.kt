/*
 * Converts a JSON body into a list response of coupon payment options. It reads each
 * "payment_methods" element through Gson and computes a next-page cursor from the "cursor", "more"
 * and "has_more" members in that order. The throwable from the pair is forwarded unchanged, so a
 * caller may get both items and an error.
 */
package com.garmerel.boutir.manager.rx

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.garmerel.boutir.activity.promotion.Models.CouponPaymentOptionCellModel
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.util.Common
import com.garmerel.boutir.utils.BTThrowable
import io.reactivex.rxjava3.functions.Function

object GetPaymentOptionsMapper : Function<Pair<JsonObject?, BTThrowable?>, DataRepository.ListResponse<CouponPaymentOptionCellModel>> {
    override fun apply(parameters: Pair<JsonObject?, BTThrowable?>): DataRepository.ListResponse<CouponPaymentOptionCellModel> {
        val rootJson = parameters.first

        // payment methods
        var items: List<CouponPaymentOptionCellModel> = emptyList<CouponPaymentOptionCellModel>()
        // A null body or an absent "payment_methods" array yields an empty list.
        if (rootJson != null) {
            val resourcesJson = rootJson.getAsJsonArray("payment_methods")

            if (resourcesJson != null) {
                var arr = resourcesJson.map { Gson().fromJson(it.asJsonObject, CouponPaymentOptionCellModel::class.java) }
                items = arr
            }
        }

        // meta data
        var cursor = ""
        var nextCursor = ""
        if (rootJson != null) {
            // The "cursor" string is the starting value. If it can't be read as a string, the
            // failure is logged and the cursor stays "".
            if (rootJson.has("cursor")) {
                try {
                    cursor = rootJson["cursor"].asString
                } catch (e: UnsupportedOperationException) {
                    Common.e("Backend 返回的 Json 不一致")
                }
            }

            // A "more" member overwrites the cursor: "0" turns into "" and any other string is
            // used directly. hasMore starts as "0", so a failed read still sets the cursor to "0".
            var hasMore = "0"
            if (rootJson.has("more")) {
                try {
                    hasMore = if (rootJson["more"].asString == "0") "" else rootJson["more"].asString
                } catch (e: UnsupportedOperationException) {
                    Common.e("Backend 返回的 Json 不一致")
                }
                cursor = hasMore
            }

            // nextCursor copies the cursor only when "has_more" is true or absent. For example,
            // {"more":"7","has_more":true} gives "7" and "has_more":false gives "".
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

        return DataRepository.ListResponse<CouponPaymentOptionCellModel>(results = items, cursor = nextCursor, throwable = parameters.second)
    }
}
