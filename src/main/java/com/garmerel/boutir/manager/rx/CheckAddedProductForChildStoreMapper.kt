/*
 * Maps a raw JSON reply and its optional error into a SingleResponse holding a CategoryModel, as
 * an RxJava map step. Only the product_categories member is parsed, and the error is passed
 * through unchanged.
 */
package com.garmerel.boutir.manager.rx

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.garmerel.boutir.activity.product.category.models.CategoryModel
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.utils.BTThrowable
import io.reactivex.rxjava3.functions.Function
import kotlin.Pair

class CheckAddedProductForChildStoreMapper : Function<Pair<JsonObject?, BTThrowable?>, DataRepository.SingleResponse<CategoryModel>> {

    override fun apply(json: Pair<JsonObject?, BTThrowable?>): DataRepository.SingleResponse<CategoryModel> {

        // This is null when the reply is null or has no product_categories member, and the
        // response result is then null as well.
        val categories: JsonObject? = json.first?.getAsJsonObject("product_categories")
        val key = ""

        return DataRepository.SingleResponse(
            if (key.isEmpty()) {
                categories?.getAsJsonObject()?.let { Gson().fromJson(it, CategoryModel::class.java) }
            } else {
                categories?.get(key)?.getAsJsonObject()?.let { Gson().fromJson(it, CategoryModel::class.java) }
            },
            json.second
        )
    }
}
