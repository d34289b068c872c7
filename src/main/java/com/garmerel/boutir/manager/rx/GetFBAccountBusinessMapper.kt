/*
 * Parses a paged list of FacebookBusinessModel from the "businesses" array and works out a
 * next-page cursor, returning both with the error in a ListResponse. The cursor starts empty and
 * is then set by the "cursor", "more" and "has_more" members, checked in that order so that later
 * members override earlier ones.
 */
package com.garmerel.boutir.manager.rx

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.garmerel.boutir.activity.facebook.ManagerAdAc.models.FacebookBusinessModel
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.manager.DataRepository.ListResponse
import com.garmerel.boutir.util.Common
import com.garmerel.boutir.utils.BTThrowable
import io.reactivex.rxjava3.functions.Function

object GetFBAccountBusinessMapper : Function<Pair<JsonObject?, BTThrowable?>, ListResponse<FacebookBusinessModel>> {
    override fun apply(
        t: Pair<JsonObject?, BTThrowable?>
    ): ListResponse<FacebookBusinessModel> {
        var cursorString = ""
        return t.run {
            val jsonArray = first?.getAsJsonArray("businesses")
            // A missing array or a null body gives an empty list rather than null.
            val mappedList = jsonArray?.let { array ->
                // the shared repository is accessed before parsing the list
                DataRepository.shared
                array.map {
                    Gson().fromJson(it.asJsonObject, FacebookBusinessModel::class.java)
                }
            } ?: listOf()

            val jsonObject = first
            if (jsonObject != null) {
                if (jsonObject.has("cursor")) {
                    try {
                        cursorString = jsonObject.get("cursor").asString
                    } catch (e: UnsupportedOperationException) {
                        Common.e("Backend 返回的 Json 不一致")
                    }
                }
                // A "more" value overrides "cursor": "0" clears it and anything else becomes the
                // cursor, so {"cursor":"a1","more":"b2"} gives "b2". If reading it throws, the
                // cursor is set to "0".
                if (jsonObject.has("more")) {
                    try {
                        cursorString = if (jsonObject.get("more").asString == "0") {
                            ""
                        } else {
                            jsonObject.get("more").asString
                        }
                    } catch (e: UnsupportedOperationException) {
                        Common.e("Backend 返回的 Json 不一致")
                        cursorString = "0"
                    }
                }
                // Checked last, so a false has_more always ends paging:
                // {"cursor":"a1","has_more":false} gives "", while true keeps "a1". A read failure
                // also clears the cursor.
                if (jsonObject.has("has_more")) {
                    try {
                        val isMore = jsonObject.get("has_more").asBoolean
                        if (!isMore) {
                            cursorString = ""
                        }
                    } catch (e: UnsupportedOperationException) {
                        Common.e("Backend 返回的 Json 不一致")
                        cursorString = ""
                    }
                }
            }

            ListResponse(
                mappedList,
                cursorString,
                second,
            )
        }
    }
}
