/*
 * Emits the loading state, which the removal flow sends from onStart before the request runs.
 */
package com.garmerel.boutir.activity.store.deliveryPayment.viewModels

import com.garmerel.boutir.manager.ApiResult

import kotlinx.coroutines.flow.FlowCollector

internal class RemoveOctopusLoading {

    suspend operator fun invoke(collector: FlowCollector<ApiResult<Boolean>>) {
        collector.emit(ApiResult.loading())
    }
}
