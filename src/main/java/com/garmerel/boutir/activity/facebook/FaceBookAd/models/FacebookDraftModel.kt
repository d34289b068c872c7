/*
 * Holds a saved ad draft as a key, a name, a Long mtime and a raw JSON payload, and reads the
 * draft type and saved audience out of that payload on demand.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd.models

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.garmerel.boutir.activity.facebook.FaceBookAd.tools.CreateAdType

data class FacebookDraftModel(
    var key: String = "",
    var name: String = "",
    var mtime: Long = 0L,
    var data: JsonObject? = null
): java.io.Serializable {

    // Unknown or missing draft types fall back to dynamic
    fun getDraftType(): CreateAdType {
        // Matches the payload's draftType string; the JSON spellings dynamic_easySetting and
        // dynamic_retarget map to dynamicEasySetting and dynamicReTarget.
        return when (data?.get("draftType")?.asString) {
            "dynamic" -> {
                CreateAdType.dynamic
            }
            "dynamic_easySetting" -> {
                CreateAdType.dynamicEasySetting
            }
            "carousel" -> {
                CreateAdType.carousel
            }
            "dynamic_retarget" -> {
                CreateAdType.dynamicReTarget
            }
            else -> {
                CreateAdType.dynamic
            }
        }
    }

    fun getSaveAudience(): SavedAudiencesModel? {
        // Returns null when data is null or has no target_audience key, so callers must handle
        // drafts without an audience.
        return if(data?.has("target_audience") == true) {
            val gson = Gson()
            // Gson maps the target_audience object onto SavedAudiencesModel, building a new Gson
            // on each call.
            gson.fromJson(data?.get("target_audience"), SavedAudiencesModel::class.java)
        }else{
            null
        }
    }
}
