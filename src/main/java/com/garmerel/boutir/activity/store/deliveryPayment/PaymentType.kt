/*
 * Enumerates payment methods, each with a string identifier whose case and spacing vary by entry,
 * such as "Bank Transfer" and lowercase "atome".
 */
package com.garmerel.boutir.activity.store.deliveryPayment

enum class PaymentType(val identifier: String) {
    Stripe("Stripe"),
    PayPal("PayPal"),
    PayMe("PayMe"),
    EcPay("EcPay"),
    IPay("IPay"),
    FPS("FPS"),
    BankTransfer("Bank Transfer"),
    Cash("Cash"),
    Octopus("Octopus"),
    Yed("yed"),
    Atome("atome"),
    Xendit("xendit"),
    Tapngo("TapNGo"),

    StripeIDR("StripeIDR");
}
