/*
 * Serializable holder for one page of orders, a flag saying whether it replaces the list, and the
 * subscription record returned with it.
 */
package com.garmerel.boutir.activity.order.viewModels

import com.garmerel.boutir.activity.order.models.OrderModel
import com.garmerel.boutir.model.SubscriptionRecord

import java.io.Serializable

data class OrderListFormModel(
    var orders: List<OrderModel> = listOf(),
    var isRefresh: Boolean = false,
    var subscription: SubscriptionRecord? = null,
) : Serializable
