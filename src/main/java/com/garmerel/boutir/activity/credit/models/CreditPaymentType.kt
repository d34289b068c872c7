/*
 * Credit payment methods, each identifier matching its constant's name.
 */
package com.garmerel.boutir.activity.credit.models

enum class CreditPaymentType(val identifier: String) {
    stripe("stripe"),
    paypal("paypal"),
    payme("payme"),
    fps("fps")
}
