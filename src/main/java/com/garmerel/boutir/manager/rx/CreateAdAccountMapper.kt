/*
 * Maps an RxJava pair of optional JSON body and optional BTThrowable into a SingleResponse
 * carrying an AdAccountModel, with the error passed along unchanged.
 */
package com.garmerel.boutir.manager.rx

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.garmerel.boutir.activity.facebook.ManagerAdAc.models.AdAccountModel
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.manager.DataRepository.SingleResponse
import com.garmerel.boutir.utils.BTThrowable
import io.reactivex.rxjava3.functions.Function

object CreateAdAccountMapper : Function<Pair<JsonObject?, BTThrowable?>, SingleResponse<AdAccountModel>> {
    override fun apply(t: Pair<JsonObject?, BTThrowable?>): SingleResponse<AdAccountModel> {
        return t.run {

            // "ad_account" is not empty, so the account comes from the member under that key, not
            // from the whole body.
            val result = if ("ad_account".isEmpty()) {
                first?.let {
                    // the shared repository is accessed before each parse
                    DataRepository.shared
                    Gson().fromJson(it.asJsonObject, AdAccountModel::class.java)
                }
            } else {
                // A null body or an absent member gives a null result, while a member that is not
                // a JSON object makes asJsonObject throw.
                first?.get("ad_account")?.let {
                    DataRepository.shared
                    Gson().fromJson(it.asJsonObject, AdAccountModel::class.java)
                }
            }

            SingleResponse(
                result,
                second,
            )
        }
    }

}
