/*
 * Maps a reply pair into a SingleResponse of FacebookSettingAccountResponse by parsing the
 * optional JSON body with Gson and keeping the optional BTThrowable beside it. A parsed body and
 * an error can both be present, and neither one stops the other.
 */
package com.garmerel.boutir.manager.rx

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.garmerel.boutir.activity.facebook.ManagerAdAc.models.FacebookSettingAccountResponse
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.manager.DataRepository.SingleResponse
import com.garmerel.boutir.utils.BTThrowable
import io.reactivex.rxjava3.functions.Function

object GetFacebookInfoMapper :
    Function<Pair<JsonObject?, BTThrowable?>, SingleResponse<FacebookSettingAccountResponse>> {
    override fun apply(t: Pair<JsonObject?, BTThrowable?>): SingleResponse<FacebookSettingAccountResponse> {
        return t.run {
            // Which JSON is parsed depends on the key literal: an empty one selects the body
            // itself, and any other selects the member it names.
            val result = if ("".isEmpty()) {
                first?.let {
                    // the shared repository is accessed before each parse
                    DataRepository.shared
                    Gson().fromJson(
                        it.asJsonObject,
                        FacebookSettingAccountResponse::class.java
                    )
                }
            } else {
                first?.get("")?.let {
                    DataRepository.shared
                    Gson().fromJson(
                        it.asJsonObject,
                        FacebookSettingAccountResponse::class.java
                    )
                }
            }

            // Nothing ties the result to the error, so callers must inspect both fields.
            SingleResponse(
                result,
                second,
            )
        }
    }
}
