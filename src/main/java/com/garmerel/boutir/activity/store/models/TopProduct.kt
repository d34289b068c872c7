/*
 * Gson fills the photo URL and view count from snake_case JSON keys, while index and dateRange are
 * matched by their own field names; every field has a default.
 */
package com.garmerel.boutir.activity.store.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class TopProduct(
    var index: Int = 0,
    @SerializedName("item_photo_url")
    var itemPhotoUrl: String = "",
    @SerializedName("total_views")
    var totalViews: Int = 0,
    var dateRange: DateRange? = null
) : Serializable
