/*
 * Holds logistics service pairs built from a JSON object, with lookup and an Other check.
 */
package com.garmerel.boutir.activity.store.models

import com.google.gson.JsonObject
import java.io.Serializable

data class LogisticsServicesModel(
    var logisticsServiceItems: List<LogisticsServiceItemModel> = emptyList()
) : Serializable {

    val isOther get() = logisticsServiceItems.any { it.isOther }

    /**
     * Matches on value, not key; returns null when nothing matches.
     */
    fun find(key: String) = logisticsServiceItems.firstOrNull { it.value == key }

    fun createLogisticsServices(json: JsonObject): LogisticsServicesModel {
        logisticsServiceItems = json.entrySet().map { LogisticsServiceItemModel(key = it.key, value = it.value.asString) }
        return this
    }
}
