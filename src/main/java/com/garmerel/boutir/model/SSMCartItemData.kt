/*
 * Cart item details from Gson: an optional list of image URLs and an optional title.
 */
package com.garmerel.boutir.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

open class SSMCartItemData : Serializable {

    @SerializedName("serving_urls")
    var images: List<String>? = null

    @SerializedName("item_title")
    var itemTitle: String? = null

}
