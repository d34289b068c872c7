// Stand-in for the Stripe SDK (com.stripe.android): the outcome of confirming a payment intent.
package com.stripe.android

import com.stripe.android.model.PaymentIntent

class PaymentIntentResult(val intent: PaymentIntent)
