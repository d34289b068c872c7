/*
 * Turns a JSON body into a list response of tips, mapping every element of the "tips" array
 * through Gson. It works out the next-page cursor from "cursor", overridden by "more" and gated by
 * "has_more". The incoming throwable is returned with the items.
 */
package com.garmerel.boutir.manager.rx

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.model.Tip
import com.garmerel.boutir.util.Common
import com.garmerel.boutir.utils.BTThrowable
import io.reactivex.rxjava3.functions.Function

object GetTipsMapper : Function<Pair<JsonObject?, BTThrowable?>, DataRepository.ListResponse<Tip>> {
    override fun apply(parameters: Pair<JsonObject?, BTThrowable?>): DataRepository.ListResponse<Tip> {
        val rootJson = parameters.first

        // tips
        var items: List<Tip> = emptyList<Tip>()
        // When the body or its "tips" array is missing, no tips are returned.
        if (rootJson != null) {
            val resourcesJson = rootJson.getAsJsonArray("tips")

            if (resourcesJson != null) {
                var arr = resourcesJson.map { Gson().fromJson(it.asJsonObject, Tip::class.java) }
                items = arr
            }
        }

        // meta data
        var cursor = ""
        var nextCursor = ""
        if (rootJson != null) {
            if (rootJson.has("cursor")) {
                try {
                    cursor = rootJson["cursor"].asString
                } catch (e: UnsupportedOperationException) {
                    Common.e("Backend 返回的 Json 不一致")
                }
            }

            // If "more" exists it wins over "cursor": its "0" value empties the cursor and others
            // replace it. A read that throws leaves the cursor set to the default "0".
            var hasMore = "0"
            if (rootJson.has("more")) {
                try {
                    hasMore = if (rootJson["more"].asString == "0") "" else rootJson["more"].asString
                } catch (e: UnsupportedOperationException) {
                    Common.e("Backend 返回的 Json 不一致")
                }
                cursor = hasMore
            }

            // A false "has_more" drops the cursor to "", a true one keeps it, and no "has_more" at
            // all keeps it too.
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

        return DataRepository.ListResponse<Tip>(results = items, cursor = nextCursor, throwable = parameters.second)
    }
}
