/*
 * Summarizes a customer's orders as decoded by Gson, with Float totals, visit and purchase times,
 * and lists of pending and past carts.
 */
package com.garmerel.boutir.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

open class SSMCustomerSummary : Serializable {

    @SerializedName("last_purchase")
    var lastPurchase: Long? = null

    @SerializedName("last_visit")
    var lastVisit: Long? = null

    /**
     * Reads the *_float JSON keys, so the values stay Float rather than Double as in SSMCustomer.
     */
    @SerializedName("net_spending_float")
    var netSpending: Float = 0f

    @SerializedName("total_shipping_cost_float")
    var shippingCost: Float = 0f

    @SerializedName("total_orders")
    var totalOrders: Int = 0

    @SerializedName("total_spending_float")
    var totalSpending: Float = 0f

    @SerializedName("pending_carts")
    var pendingCarts: List<SSMCart> = emptyList()

    /**
     * Maps the JSON key orders, and starts as an empty list when the key is absent.
     */
    @SerializedName("orders")
    var historyShippingCarts: List<SSMCart> = emptyList()

}
