/*
 * Parses a raw JSON reply into a ProductFilterResponse, wraps it with the reply's error in a
 * SingleResponse as an RxJava map step, and calls onSetupData on the parsed object before
 * returning it.
 */
package com.garmerel.boutir.manager.rx

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.garmerel.boutir.activity.product.models.ProductFilterResponse
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.utils.BTThrowable
import io.reactivex.rxjava3.functions.Function
import kotlin.Pair

class GetProductCommonFilterMapper :
    Function<Pair<JsonObject?, BTThrowable?>, DataRepository.SingleResponse<ProductFilterResponse>> {

    override fun apply(json: Pair<JsonObject?, BTThrowable?>): DataRepository.SingleResponse<ProductFilterResponse> {

        val key = ""

        val response = DataRepository.SingleResponse(
            if (key.isEmpty()) {
                json.first?.getAsJsonObject()?.let { Gson().fromJson(it, ProductFilterResponse::class.java) }
            } else {
                json.first?.get(key)?.getAsJsonObject()?.let { Gson().fromJson(it, ProductFilterResponse::class.java) }
            },
            json.second
        )
        // This runs only when parsing produced a result, so a null reply returns a response with a
        // null result and makes no setup call.
        response.result?.onSetupData()
        return response
    }
}
