/*
 * Runs the Yed payment removal: yedPaymentFlow runs on IO, loadingStatus becomes Loading at start,
 * any exception becomes Failure, and results go to the collector.
 */
package com.garmerel.boutir.activity.store.deliveryPayment.viewModels

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onStart

internal class RemoveYedPaymentFlow(private val viewModel: PaymentViewModel) {

    suspend operator fun invoke() {
        yedPaymentFlow()
            .flowOn(Dispatchers.IO)
            .onStart {
                RemoveYedPaymentStart(viewModel).invoke()
            }
            .catch { RemoveYedPaymentFailure(viewModel).invoke(it) }
            .collect(RemoveYedPaymentCollector(viewModel))
    }
}
