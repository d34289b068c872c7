/*
 * Parses a search response into a single ProductListResult with Gson and pairs it with the
 * incoming error; a null response gives a null result.
 */
package com.garmerel.boutir.manager.rx

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.garmerel.boutir.activity.product.category.models.ProductListResult
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.utils.BTThrowable
import io.reactivex.rxjava3.functions.Function

internal object SearchProductsMapper :
    Function<Pair<JsonObject?, BTThrowable?>, DataRepository.SingleResponse<ProductListResult>> {
    override fun apply(it: Pair<JsonObject?, BTThrowable?>): DataRepository.SingleResponse<ProductListResult> {
        val (response, error) = it
        // An empty key parses the whole response object
        val key = ""
        // With key empty the whole object is parsed; a non-empty key would parse only that member,
        // and a missing member would give a null result.
        val result = if (key.isEmpty()) {
            response?.let { json ->
                Gson().fromJson(json.asJsonObject, ProductListResult::class.java)
            }
        } else {
            response?.get(key)?.let { json ->
                Gson().fromJson(json.asJsonObject, ProductListResult::class.java)
            }
        }
        return DataRepository.SingleResponse(
            result,
            error
        )
    }
}
