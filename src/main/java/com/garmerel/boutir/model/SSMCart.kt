/*
 * Gson-mapped shopping cart holding an optional customer, its line items, two long timestamps and
 * a cart id.
 */
package com.garmerel.boutir.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

open class SSMCart : Serializable {

    @SerializedName("customer")
    var customer: SSMCustomer? = null

    /**
     * Lateinit: reading items before Gson or other code sets it throws
     * UninitializedPropertyAccessException.
     */
    @SerializedName("items")
    lateinit var items: List<SSMCartItem>

    @SerializedName("mtime")
    var mTime: Long = 0

    @SerializedName("time")
    var time: Long = 0

    @SerializedName("cart_id")
    var cartId = ""

}
