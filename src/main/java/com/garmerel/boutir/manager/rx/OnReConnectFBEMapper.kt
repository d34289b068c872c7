/*
 * Parses the "ad_account" object of a reconnect reply into an AdAccountModel with Gson. It wraps
 * that model together with the reply's error in a single response.
 */
package com.garmerel.boutir.manager.rx

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.garmerel.boutir.activity.facebook.ManagerAdAc.models.AdAccountModel
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.utils.BTThrowable
import io.reactivex.rxjava3.functions.Function

object OnReConnectFBEMapper: Function<Pair<JsonObject?, BTThrowable?>, DataRepository.SingleResponse<AdAccountModel>> {

    /**
     * 把 Backend 返回的 json 解析成 AdAccountModel 对象
     */
    override fun apply(response: Pair<JsonObject?, BTThrowable?>): DataRepository.SingleResponse<AdAccountModel> {
        val json = response.first
        val instance = if ("ad_account".isEmpty()) {
            json?.let {
                Gson().fromJson(it.asJsonObject, AdAccountModel::class.java)
            }
        } else {
            // If the body or its "ad_account" key is missing, the model is null. The error is
            // handed on unchanged either way.
            json?.get("ad_account")?.let {
                Gson().fromJson(it.asJsonObject, AdAccountModel::class.java)
            }
        }

        return DataRepository.SingleResponse(instance, response.second)
    }

}
