/*
 * Turns an exception caught in the removal flow into an error result emitted to that flow's
 * collector.
 */
package com.garmerel.boutir.activity.store.deliveryPayment.viewModels

import com.garmerel.boutir.manager.ApiResult

import kotlinx.coroutines.flow.FlowCollector

internal class RemoveOctopusError {

    suspend operator fun invoke(collector: FlowCollector<ApiResult<Boolean>>, e: Throwable) {
        collector.emit(ApiResult.error(e))
    }
}
