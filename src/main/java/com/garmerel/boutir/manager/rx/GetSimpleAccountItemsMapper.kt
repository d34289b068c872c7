/*
 * Maps a raw JSON reply into a ListResponse of ProductModel entries and a next-page cursor, as an
 * RxJava map step, and keeps the reply's error alongside. Paging is worked out from cursor, then
 * more, then has_more, and a later member may overwrite what an earlier one set. Without a reply
 * body, both the list and the cursor come back empty.
 */
package com.garmerel.boutir.manager.rx

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.garmerel.boutir.activity.product.models.ProductModel
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.util.Common
import com.garmerel.boutir.utils.BTThrowable
import io.reactivex.rxjava3.functions.Function
import kotlin.Pair

class GetSimpleAccountItemsMapper :
    Function<Pair<JsonObject?, BTThrowable?>, DataRepository.ListResponse<ProductModel>> {

    override fun apply(json: Pair<JsonObject?, BTThrowable?>): DataRepository.ListResponse<ProductModel> {

        val firstObject = json.first
        val thrown = json.second

        // Each element of items is turned into a JSON object and parsed on its own. An absent
        // items member yields listOf().
        val list: List<ProductModel> = firstObject?.getAsJsonArray("items")
            ?.map { Gson().fromJson(it.asJsonObject, ProductModel::class.java) }
            ?: listOf()

        var cursor = ""
        var nextCursor = ""

        if (firstObject != null) {
            if (firstObject.has("cursor")) {
                // A cursor member that is a JSON object or JSON null makes asString throw
                // UnsupportedOperationException. This is logged, and cursor stays empty.
                try {
                    cursor = firstObject["cursor"].asString
                } catch (e: UnsupportedOperationException) {
                    Common.e("Backend 返回的 Json 不一致")
                    cursor = ""
                }
            }

            if (firstObject.has("more")) {
                try {
                    cursor = if (firstObject["more"].asString == "0") ""
                    else firstObject["more"].asString
                } catch (e: UnsupportedOperationException) {
                    Common.e("Backend 返回的 Json 不一致")
                    cursor = "0"
                }
            }

            // Without "has_more" the cursor is passed on as is
            if (firstObject.has("has_more")) {
                // A false has_more leaves nextCursor empty whatever cursor holds. For example,
                // {"cursor":"a","has_more":false} gives "", while has_more true gives "a".
                try {
                    if (firstObject["has_more"].asBoolean) nextCursor = cursor
                } catch (e: UnsupportedOperationException) {
                    Common.e("Backend 返回的 Json 不一致")
                }
            } else {
                nextCursor = cursor
            }
        }
        return DataRepository.ListResponse(list, nextCursor, thrown)
    }
}
