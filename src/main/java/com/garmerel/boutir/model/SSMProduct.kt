/*
 * Product statistics from Gson, holding checkout and view counts, a nested item with its title and
 * photo, and an index.
 */
package com.garmerel.boutir.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

open class SSMProduct : Serializable {

    @SerializedName("checkout_quantity")
    var checkoutCount = 0

    @SerializedName("detail_views")
    var viewCount = 0

    /**
     * Lateinit, so it throws if read before assignment.
     */
    @SerializedName("btitem")
    lateinit var item: Item

    /**
     * Has no SerializedName, so Gson uses the key index, and it defaults to 0.
     */
    var index = 0


    open class Item : Serializable {

        @SerializedName("title")
        var title = ""

        @SerializedName("item_photo")
        var image = ""
    }
}
