/*
 * Converts a reply pair into a SingleResponse of AdAccountInfoResponse, parsed by Gson from the
 * body and paired with the pass-through error.
 */
package com.garmerel.boutir.manager.rx

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.garmerel.boutir.activity.facebook.ManagerAdAc.models.AdAccountInfoResponse
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.manager.DataRepository.SingleResponse
import com.garmerel.boutir.utils.BTThrowable
import io.reactivex.rxjava3.functions.Function

object GetFacebookAdInfoMapper :
    Function<Pair<JsonObject?, BTThrowable?>, SingleResponse<AdAccountInfoResponse>> {
    override fun apply(t: Pair<JsonObject?, BTThrowable?>): SingleResponse<AdAccountInfoResponse> {
        return t.run {
            // The key literal chooses between parsing the whole body and parsing the member stored
            // under that key.
            val result = if ("".isEmpty()) {
                // A null body skips parsing and leaves the result null.
                first?.let {
                    // the shared repository is accessed before each parse
                    DataRepository.shared
                    Gson().fromJson(it.asJsonObject, AdAccountInfoResponse::class.java)
                }
            } else {
                // A missing member yields null, and a member that is not a JSON object makes
                // asJsonObject throw.
                first?.get("")?.let {
                    DataRepository.shared
                    Gson().fromJson(it.asJsonObject, AdAccountInfoResponse::class.java)
                }
            }

            SingleResponse(
                result,
                second,
            )
        }
    }
}
