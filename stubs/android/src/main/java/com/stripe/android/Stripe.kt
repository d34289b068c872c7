// Stand-in for the Stripe SDK (com.stripe.android): confirms card payments. This build has no
// payment service and makes no network call: confirmPayment hands its outcome back to the
// activity's onActivityResult (request code PAYMENT_REQUEST_CODE), as the SDK does, and
// onPaymentResult reports that no payment was made (onError), unless a test has set
// Stripe.testResult.
//
// FOR TESTS ONLY: Stripe.testResult (Kotlin) / Stripe.setTestResult(status) (Java) makes
// onPaymentResult report a payment intent with that status instead. The app never sets it.
package com.stripe.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.stripe.android.model.ConfirmPaymentIntentParams
import com.stripe.android.model.PaymentIntent
import com.stripe.android.model.StripeIntent

@Suppress("UNUSED_PARAMETER")
class Stripe(context: Context, publishableKey: String) {

    /** Confirms the payment; the outcome arrives in activity.onActivityResult, then onPaymentResult. */
    fun confirmPayment(activity: Activity, confirmPaymentIntentParams: ConfirmPaymentIntentParams) {
        val data = Intent().putExtra(EXTRA_CLIENT_SECRET, confirmPaymentIntentParams.clientSecret)
        Handler(Looper.getMainLooper()).post {
            if (activity.isFinishing || activity.isDestroyed) return@post
            val onActivityResult = Activity::class.java.getDeclaredMethod(
                "onActivityResult", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Intent::class.java
            )
            onActivityResult.isAccessible = true
            onActivityResult.invoke(activity, PAYMENT_REQUEST_CODE, Activity.RESULT_OK, data)
        }
    }

    /** Handles a confirmPayment outcome; returns false for any other request code. */
    fun onPaymentResult(requestCode: Int, data: Intent?, callback: ApiResultCallback<PaymentIntentResult>): Boolean {
        if (requestCode != PAYMENT_REQUEST_CODE) return false
        val clientSecret = data?.getStringExtra(EXTRA_CLIENT_SECRET)
        val status = testResult
        if (status == null) {
            callback.onError(IllegalStateException("No payment was made: card payments are not available in this build."))
            return true
        }
        val error = if (status == StripeIntent.Status.Succeeded) null
        else PaymentIntent.Error("The payment was not completed (status $status).")
        val id = clientSecret?.substringBefore("_secret_")
        callback.onSuccess(PaymentIntentResult(PaymentIntent(id, clientSecret, status, error)))
        return true
    }

    companion object {
        const val PAYMENT_REQUEST_CODE = 50000
        private const val EXTRA_CLIENT_SECRET = "com.stripe.android.client_secret"

        /** FOR TESTS ONLY: the status onPaymentResult reports; null (default) means no payment made. */
        @JvmStatic
        var testResult: StripeIntent.Status? = null
    }
}
