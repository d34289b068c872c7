/*
 * Parses the result member of a raw JSON reply into an InstagramInfoModel and wraps it with the
 * reply's error in a SingleResponse, as an RxJava map step.
 */
package com.garmerel.boutir.manager.rx

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.garmerel.boutir.activity.product.models.InstagramInfoModel
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.utils.BTThrowable
import io.reactivex.rxjava3.functions.Function
import kotlin.Pair

class RxGetInstagramInfoMapper :
    Function<Pair<JsonObject?, BTThrowable?>, DataRepository.SingleResponse<InstagramInfoModel>> {

    override fun apply(json: Pair<JsonObject?, BTThrowable?>): DataRepository.SingleResponse<InstagramInfoModel> {

        val key = "result"

        return DataRepository.SingleResponse(
            if (key.isEmpty()) {
                json.first?.getAsJsonObject()?.let { Gson().fromJson(it, InstagramInfoModel::class.java) }
            } else {
                // The result is null when the reply is null or lacks a result member. A result
                // member that is not a JSON object makes getAsJsonObject throw.
                json.first?.get(key)?.getAsJsonObject()?.let { Gson().fromJson(it, InstagramInfoModel::class.java) }
            },
            json.second
        )
    }
}
