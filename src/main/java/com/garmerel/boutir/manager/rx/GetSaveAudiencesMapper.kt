/*
 * Turns a backend reply, given as a JSON body paired with an optional error, into a list of saved
 * audiences plus a paging token. Each element of the "saved_audiences" array is parsed into a
 * model with Gson, and the list stays empty when the body or the array is absent. The token is
 * built from "cursor", then "more", then "has_more", and each step may overwrite the one before
 * it. The error is passed along unchanged.
 */
package com.garmerel.boutir.manager.rx

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.SavedAudiencesModel
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.util.Common
import com.garmerel.boutir.utils.BTThrowable
import io.reactivex.rxjava3.functions.Function

object GetSaveAudiencesMapper: Function<Pair<JsonObject?, BTThrowable?>, DataRepository.ListResponse<SavedAudiencesModel>> {

    override fun apply(response: Pair<JsonObject?, BTThrowable?>): DataRepository.ListResponse<SavedAudiencesModel> {
        var list: List<SavedAudiencesModel> = emptyList()
        var pageInfo = ""
        val json = response.first
        if (json != null) {
            val arr: JsonArray? = json.getAsJsonArray("saved_audiences")
            if (arr != null) list = arr.map { jElement -> Gson().fromJson(jElement.asJsonObject, SavedAudiencesModel::class.java) }
        }

        if (json != null) {
            var cursor = ""
            if (json.has("cursor")) {
                try {
                    cursor = json["cursor"].asString
                } catch (e: UnsupportedOperationException) {
                    Common.e("Backend 返回的 Json 不一致")
                }
            }
            // When "more" is present, it replaces the cursor outright, and "0" becomes an empty
            // token. For example, {"cursor":"c1","more":"0"} yields "".
            if (json.has("more")) {
                // Falls back to "0" when "more" cannot be read as a string
                var more = "0"
                try {
                    if (json["more"].asString == "0") {
                        more = ""
                    } else {
                        more = json["more"].asString
                    }
                } catch (e: UnsupportedOperationException) {
                    Common.e("Backend 返回的 Json 不一致")
                }
                cursor = more
            }
            // If "has_more" reads as false, the token stays empty. If the key is absent, the
            // cursor is used as it stands.
            if (json.has("has_more")) {
                try {
                    if (json["has_more"].asBoolean) {
                        pageInfo = cursor
                    }
                } catch (e: UnsupportedOperationException) {
                    Common.e("Backend 返回的 Json 不一致")
                }
            } else {
                pageInfo = cursor
            }
        }
        return DataRepository.ListResponse(list, pageInfo, response.second)
    }

}
