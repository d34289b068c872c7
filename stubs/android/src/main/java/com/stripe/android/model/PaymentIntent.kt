// Stand-in for the Stripe SDK (com.stripe.android.model): a payment intent, its status and the
// error of its last payment attempt.
package com.stripe.android.model

class PaymentIntent(
    val id: String?,
    val clientSecret: String?,
    override val status: StripeIntent.Status?,
    val lastPaymentError: Error?
) : StripeIntent {

    class Error(val message: String?)
}
