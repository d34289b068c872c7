// Stand-in for the Stripe SDK (com.stripe.android.model): what a payment intent can be.
package com.stripe.android.model

interface StripeIntent {
    val status: Status?

    enum class Status {
        Canceled,
        Processing,
        RequiresAction,
        RequiresConfirmation,
        RequiresPaymentMethod,
        Succeeded,
        RequiresCapture
    }
}
