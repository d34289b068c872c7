/*
 * Builds a SingleResponse of FacebookAdPerformanceModel from a reply pair: the JSON body, when
 * present, is parsed with a fresh Gson instance, and the BTThrowable is passed along as is.
 */
package com.garmerel.boutir.manager.rx

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.manager.DataRepository.SingleResponse
import com.garmerel.boutir.model.FacebookAdPerformanceModel
import com.garmerel.boutir.utils.BTThrowable
import io.reactivex.rxjava3.functions.Function

object GetFacebookAdPerformanceMapper :
    Function<Pair<JsonObject?, BTThrowable?>, SingleResponse<FacebookAdPerformanceModel>> {
    override fun apply(t: Pair<JsonObject?, BTThrowable?>): SingleResponse<FacebookAdPerformanceModel> {
        return t.run {
            // An empty key literal means the whole body is the model, and a non-empty one reads
            // the model from that member.
            val result = if ("".isEmpty()) {
                first?.let {
                    // the shared repository is accessed before each parse
                    DataRepository.shared
                    Gson().fromJson(
                        it.asJsonObject,
                        FacebookAdPerformanceModel::class.java
                    )
                }
            } else {
                // An absent member gives a null result, and a member that is not an object throws
                // from asJsonObject.
                first?.get("")?.let {
                    DataRepository.shared
                    Gson().fromJson(
                        it.asJsonObject,
                        FacebookAdPerformanceModel::class.java
                    )
                }
            }

            SingleResponse(
                result,
                second,
            )
        }
    }
}
