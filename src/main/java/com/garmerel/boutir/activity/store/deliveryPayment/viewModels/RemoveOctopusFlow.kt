/*
 * Runs the Octopus link removal once, emitting loading first, then either success or error, all
 * into the view model's subject.
 */
package com.garmerel.boutir.activity.store.deliveryPayment.viewModels

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onStart

internal class RemoveOctopusFlow(private val viewModel: PaymentViewModel) {

    suspend operator fun invoke() {
        // flowOn moves only this request block to IO, while onStart, catch and the collector run
        // in the caller's context.
        flow { RemoveOctopusSource().invoke(this) }
            .flowOn(Dispatchers.IO)
            .onStart { RemoveOctopusLoading().invoke(this) }
            .catch { RemoveOctopusError().invoke(this, it) }
            .collect(RemoveOctopusCollector(viewModel))
    }
}
