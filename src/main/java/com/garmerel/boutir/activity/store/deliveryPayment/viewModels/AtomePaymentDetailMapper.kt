package com.garmerel.boutir.activity.store.deliveryPayment.viewModels

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Rethrows the error of the Atome payment removal, otherwise returns a Flow that
 * fetches the store detail again.
 */
internal fun atomePaymentDetailFlow(pair: Pair<Any?, Throwable?>): Flow<Any?> {
    // A removal error aborts here, so the store detail is never fetched.
    pair.second?.let { throw it }
    return flow { emitAtomePaymentDetail() }
}
