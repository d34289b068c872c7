/*
 * Performs the Octopus link removal request and either emits its result as a success or throws its
 * error.
 */
package com.garmerel.boutir.activity.store.deliveryPayment.viewModels

import com.garmerel.boutir.manager.ApiResult
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.onRemoveOctopusLink

import kotlinx.coroutines.flow.FlowCollector

internal class RemoveOctopusSource {

    suspend operator fun invoke(collector: FlowCollector<ApiResult<Boolean>>) {
        // The result's first value becomes the success payload, and its second value is a possible
        // error.
        with(RxServiceFactory.shared.onRemoveOctopusLink()) {
            // The request's error, if any, is rethrown for the flow's catch
            second?.let { throw it }
            // Reached only when second is null, so a success is never emitted alongside an error.
            collector.emit(ApiResult.success(first))
        }
    }
}
