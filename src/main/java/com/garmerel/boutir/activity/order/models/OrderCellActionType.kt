/*
 * Lists nine action kinds for order cells, from Copy to ChangeCallAndChat.
 */
package com.garmerel.boutir.activity.order.models

enum class OrderCellActionType {
    Copy,
    Normal,
    Sources,
    Open,
    OpenAndImage,
    Image,
    EditReceiverDetail,
    EditCustomerDetail,
    ChangeCallAndChat,
}
