/*
 * Lists eleven order cell kinds; the declaration order fixes each value's ordinal.
 */
package com.garmerel.boutir.activity.order.models

enum class OrderCellType {
    Normal,
    State,
    Header,
    OrderDetail,
    AmountDetail,
    ShippingMethod,
    ReceiverDetails,
    PurchasedItems,
    Member,
    SubInfo,
    EditReceiverDetail
}
