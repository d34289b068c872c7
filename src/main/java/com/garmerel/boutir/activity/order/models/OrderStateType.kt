/*
 * Lists the order states, each tied to a fixed string code.
 */
package com.garmerel.boutir.activity.order.models

enum class OrderStateType(val state: String) {
    PAID("0"),
    Done("1"),
    Failed("2"),
    WaitingReceipt("3"),
    ToBeVerified("4"),
    WaitingPickup("6")
}
