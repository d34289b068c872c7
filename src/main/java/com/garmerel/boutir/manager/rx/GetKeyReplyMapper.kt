/*
 * Pulls the "keyreply" object out of the response's "user" object and deserializes it with Gson
 * into a widget model. The model is returned with the throwable in a single response.
 */
package com.garmerel.boutir.manager.rx

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.garmerel.boutir.activity.store.models.MessengerWidgetModel
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.utils.BTThrowable
import io.reactivex.rxjava3.functions.Function

object GetKeyReplyMapper : Function<Pair<JsonObject?, BTThrowable?>, DataRepository.SingleResponse<MessengerWidgetModel>> {
    override fun apply(parameters: Pair<JsonObject?, BTThrowable?>): DataRepository.SingleResponse<MessengerWidgetModel> {
        val rootJson = parameters.first?.getAsJsonObject("user")

        // The item is null when the body, its "user" object or the "keyreply" member is absent.
        val item = if (rootJson != null) {
            if ("keyreply".isEmpty()) {
                Gson().fromJson(rootJson.asJsonObject, MessengerWidgetModel::class.java)
            } else {
                rootJson["keyreply"]?.let { Gson().fromJson(it.asJsonObject, MessengerWidgetModel::class.java) }
            }
        } else null

        return DataRepository.SingleResponse(item, parameters.second)
    }
}
