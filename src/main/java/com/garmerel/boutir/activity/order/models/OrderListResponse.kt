/*
 * Holds a list of orders, a more flag and an optional subscription record, all Serializable.
 */
package com.garmerel.boutir.activity.order.models

import com.garmerel.boutir.model.SubscriptionRecord
import java.io.Serializable

data class OrderListResponse(var orders: List<OrderModel> = listOf(), var more: Boolean = false, var subscription: SubscriptionRecord? = null) : Serializable
