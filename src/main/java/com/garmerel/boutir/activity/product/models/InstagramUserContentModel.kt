/*
 * Turns a JSON reply, paired with an optional error, into a serializable model of one Instagram
 * user's images plus paging and request metadata. onHandleData first reads scalar fields by dotted
 * path and then copies the result.instagram_headers entries. Next it indexes each element of
 * result.images by id and also converts each one to an IgItem. The error half of the input pair is
 * passed back unchanged on both return paths.
 */
package com.garmerel.boutir.activity.product.models

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.garmerel.boutir.model.IgItem
import com.garmerel.boutir.util.JsonUtils
import com.garmerel.boutir.utils.BTThrowable

import java.io.Serializable
import java.util.HashMap

class InstagramUserContentModel : Serializable {
    var instagramUrl: String? = null
    var username: String? = null
    var userid: String? = null
    var images: HashMap<String, JsonObject> = hashMapOf()
    var igItems: ArrayList<IgItem> = arrayListOf()

    // meta data
    var csrfToken = ""
    var endCursor = ""
    var hasNextPage = false
    var instagramHeaders = hashMapOf<String, Any>()

    companion object {
        fun onHandleData(resultTuple: Pair<JsonObject?, BTThrowable?>): Pair<InstagramUserContentModel?, BTThrowable?> {

            // Without JSON no model is built, and the error, which may be null, is returned as is.
            val json = resultTuple.first ?: return Pair(null, resultTuple.second)

            val model = InstagramUserContentModel()

            model.csrfToken = JsonUtils.getNullableStringFromJson(json, "result.csrf_token") ?: ""
            model.endCursor = JsonUtils.getNullableStringFromJson(json, "result.page_info.end_cursor") ?: ""
            // has_next_page is read as text, so only a case-insensitive "true" sets it, and a
            // missing value gives false.
            model.hasNextPage = JsonUtils.getNullableStringFromJson(json, "result.page_info.has_next_page")?.toBoolean() ?: false
            model.instagramUrl = JsonUtils.getNullableStringFromJson(json, "result.instagram_url")

            model.instagramHeaders.clear()
            // A result object is expected here, and header values are stored as raw JsonElement
            // objects rather than strings.
            val hasInstagramHeaders = json.getAsJsonObject("result").has("instagram_headers")
            if (hasInstagramHeaders) {
                val jsonInstagramHeaders = json.getAsJsonObject("result").getAsJsonObject("instagram_headers")

                jsonInstagramHeaders.keySet().forEach {
                    model.instagramHeaders[it] = jsonInstagramHeaders.get(it)
                }
            }

            JsonUtils.getNullableStringFromJson(json, "result.user_info.profile.id")?.let {
                model.userid = it
            }

            json["result"]?.let { result ->
                val imagesJsonArray = result.asJsonObject.get("images").asJsonArray
                imagesJsonArray.forEach {
                    val imageObject = it.asJsonObject
                    // Each image is keyed by its id string, so a repeated id keeps the last
                    // object.
                    model.images[imageObject["id"].asString] = imageObject
                }

                // Each image is also parsed into an IgItem with a new Gson instance, keeping the
                // array order.
                with(model.igItems) {
                    addAll(
                        imagesJsonArray.map { Gson().fromJson(it.asJsonObject, IgItem::class.java) }
                    )
                }
            }

            return Pair(model, resultTuple.second)

        }

    }
}
