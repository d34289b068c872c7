/*
 * One cart line decoded by Gson, holding the item data, an optional option, unit price, quantity
 * and title.
 */
package com.garmerel.boutir.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

open class SSMCartItem : Serializable {

    /**
     * Lateinit, so it throws if read before being assigned.
     */
    @SerializedName("item")
    lateinit var data: SSMCartItemData

    /**
     * Nullable because a line may have no item_option key.
     */
    @SerializedName("item_option")
    var iteOptions: ProductOption? = null

    @SerializedName("price")
    var price: Double = 0.0

    @SerializedName("quantity")
    var quantity: Int = 0

    @SerializedName("item_title")
    var title: String = ""

}
