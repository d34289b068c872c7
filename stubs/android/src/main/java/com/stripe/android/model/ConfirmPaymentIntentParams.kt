// Stand-in for the Stripe SDK (com.stripe.android.model): what confirming a payment intent needs:
// its client secret and the card to pay with.
package com.stripe.android.model

class ConfirmPaymentIntentParams private constructor(
    val paymentMethodCreateParams: PaymentMethodCreateParams,
    val clientSecret: String
) {
    companion object {
        @JvmStatic
        fun createWithPaymentMethodCreateParams(
            paymentMethodCreateParams: PaymentMethodCreateParams,
            clientSecret: String
        ) = ConfirmPaymentIntentParams(paymentMethodCreateParams, clientSecret)
    }
}
