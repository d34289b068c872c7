/*
 * Builds a list response of notifications from the "msgs" array of a JSON body, deserializing each
 * element with Gson. It derives a paging cursor from the "cursor", "more" and "has_more" members.
 * Any throwable is carried alongside the parsed items rather than replacing them.
 */
package com.garmerel.boutir.manager.rx

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.model.NotificationModel
import com.garmerel.boutir.util.Common
import com.garmerel.boutir.utils.BTThrowable
import io.reactivex.rxjava3.functions.Function

object GetNotificationsMapper : Function<Pair<JsonObject?, BTThrowable?>, DataRepository.ListResponse<NotificationModel>> {
    override fun apply(parameters: Pair<JsonObject?, BTThrowable?>): DataRepository.ListResponse<NotificationModel> {
        val rootJson = parameters.first

        // messages
        var items: List<NotificationModel> = emptyList<NotificationModel>()
        // With no body or no "msgs" array, the result keeps the empty list.
        if (rootJson != null) {
            val resourcesJson = rootJson.getAsJsonArray("msgs")

            if (resourcesJson != null) {
                var arr = resourcesJson.map { Gson().fromJson(it.asJsonObject, NotificationModel::class.java) }
                items = arr
            }
        }

        // meta data
        var cursor = ""
        var nextCursor = ""
        if (rootJson != null) {
            // Reads that throw UnsupportedOperationException are logged and leave the earlier
            // cursor value in place.
            if (rootJson.has("cursor")) {
                try {
                    cursor = rootJson["cursor"].asString
                } catch (e: UnsupportedOperationException) {
                    Common.e("Backend 返回的 Json 不一致")
                }
            }

            // A present "more" always replaces the cursor. "0" maps to "", which ends paging, and
            // another string such as "m5" becomes the cursor.
            var hasMore = "0"
            if (rootJson.has("more")) {
                try {
                    hasMore = if (rootJson["more"].asString == "0") "" else rootJson["more"].asString
                } catch (e: UnsupportedOperationException) {
                    Common.e("Backend 返回的 Json 不一致")
                }
                cursor = hasMore
            }

            // Without "has_more", the cursor passes straight through. With it, only true keeps the
            // cursor, so {"cursor":"c1","has_more":false} yields "".
            if (rootJson.has("has_more")) {
                try {
                    if (rootJson["has_more"].asBoolean) nextCursor = cursor
                } catch (e: UnsupportedOperationException) {
                    Common.e("Backend 返回的 Json 不一致")
                }
            } else {
                nextCursor = cursor
            }
        }

        return DataRepository.ListResponse<NotificationModel>(results = items, cursor = nextCursor, throwable = parameters.second)
    }
}
