/*
 * Mutable on/off flags for four payment methods, shown and edited together as one form.
 */
package com.garmerel.boutir.activity.store.deliveryPayment.viewModels

data class YedPayChangeMethodFormModel(
    var isActiveAliPay: Boolean = false,
    var isActiveAliPayHK: Boolean = false,
    var isActiveWeChatPay: Boolean = false,
    var isActiveUnionPay: Boolean = false
)
