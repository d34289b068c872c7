/*
 * Turns a raw JSON reply and its optional error into a SingleResponse of ProductListResult paired
 * with a stock count, as an RxJava map step. The whole reply object is parsed, and the error is
 * carried through unchanged.
 */
package com.garmerel.boutir.manager.rx

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.garmerel.boutir.activity.product.category.models.ProductListResult
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.utils.BTThrowable
import io.reactivex.rxjava3.functions.Function
import kotlin.Pair

class GetAccountItemsMapper : Function<Pair<JsonObject?, BTThrowable?>, Pair<DataRepository.SingleResponse<ProductListResult>, Int>> {

    override fun apply(json: Pair<JsonObject?, BTThrowable?>): Pair<DataRepository.SingleResponse<ProductListResult>, Int> {

        val key = ""

        return Pair(
            DataRepository.SingleResponse(
                if (key.isEmpty()) {
                    json.first?.getAsJsonObject()?.let { Gson().fromJson(it, ProductListResult::class.java) }
                } else {
                    json.first?.get(key)?.getAsJsonObject()?.let { Gson().fromJson(it, ProductListResult::class.java) }
                },
                json.second
            ),
            json.first?.get("totalStock")?.asInt ?: -1
        )
    }
}
