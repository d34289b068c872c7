/*
 * Gson model for an ad item, with the JSON keys id and image_url mapped to itemId and imageUrl.
 */
package com.garmerel.boutir.model

import com.google.gson.annotations.SerializedName

data class AdItemModel(
    var description: String = "",
    @SerializedName("image_url") var imageUrl: String = "",
    var name: String = "",
    @SerializedName("id") var itemId: String = "",
)
