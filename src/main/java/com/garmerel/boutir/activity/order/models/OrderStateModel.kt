/*
 * Pairs an order state type with four Int display values and optional parcel data, null by
 * default.
 */
package com.garmerel.boutir.activity.order.models

data class OrderStateModel(
    val stateType: OrderStateType,
    val title: Int,
    val subContent: Int,
    val bgDrawable: Int,
    val leftIcon: Int,
    val easyParcelModel: EasyParcelOrderModel? = null
)
