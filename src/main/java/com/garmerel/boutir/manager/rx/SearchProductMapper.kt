/*
 * Turns a search response pair into a list response: each element of the "items" array becomes a
 * ProductModel, a paging cursor is picked from the "cursor", "more" and "has_more" fields, and the
 * pair's error is passed along unchanged. A null response gives an empty list and an empty cursor.
 */
package com.garmerel.boutir.manager.rx

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.garmerel.boutir.activity.product.models.ProductModel
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.util.Common
import com.garmerel.boutir.utils.BTThrowable
import io.reactivex.rxjava3.functions.Function

internal object SearchProductMapper :
    Function<Pair<JsonObject?, BTThrowable?>, DataRepository.ListResponse<ProductModel>> {
    override fun apply(it: Pair<JsonObject?, BTThrowable?>): DataRepository.ListResponse<ProductModel> {
        val (response, error) = it
        val products = mutableListOf<ProductModel>()
        // A response without an "items" array leaves the product list empty.
        response?.getAsJsonArray("items")?.let { items ->
            for (item in items) {
                products.add(Gson().fromJson(item.asJsonObject, ProductModel::class.java))
            }
        }

        // "more" overrides "cursor"; a false "has_more" leaves the cursor empty
        var cursor = ""
        if (response != null) {
            var nextCursor = if (response.has("cursor")) {
                try {
                    // If asString is unsupported for this element, the failure is logged and the
                    // cursor is taken as empty.
                    response["cursor"].asString
                } catch (e: UnsupportedOperationException) {
                    Common.e("Backend \u8fd4\u56de\u7684 Json \u4e0d\u4e00\u81f4")
                    ""
                }
            } else {
                ""
            }
            if (response.has("more")) {
                var more = "0"
                try {
                    // A "more" of "0" becomes an empty cursor, so for example
                    // {"cursor":"abc","more":"0"} ends with no next page.
                    more = if (response["more"].asString == "0") "" else response["more"].asString
                } catch (e: UnsupportedOperationException) {
                    Common.e("Backend \u8fd4\u56de\u7684 Json \u4e0d\u4e00\u81f4")
                }
                nextCursor = more
            }
            // With no "has_more" field, nextCursor is used as it stands.
            if (response.has("has_more")) {
                try {
                    if (response["has_more"].asBoolean) {
                        cursor = nextCursor
                    }
                } catch (e: UnsupportedOperationException) {
                    Common.e("Backend \u8fd4\u56de\u7684 Json \u4e0d\u4e00\u81f4")
                }
            } else {
                cursor = nextCursor
            }
        }

        return DataRepository.ListResponse(products, cursor, error)
    }
}
