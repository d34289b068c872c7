// Stand-in for the Stripe SDK (com.stripe.android): receives the outcome of a Stripe call.
package com.stripe.android

interface ApiResultCallback<in ResultType> {
    fun onSuccess(result: ResultType)

    fun onError(e: Exception)
}
