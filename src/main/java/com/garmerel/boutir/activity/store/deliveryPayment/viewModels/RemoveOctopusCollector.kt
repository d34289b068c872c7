/*
 * Forwards each result of removing the Octopus link into the view model's subject.
 */
package com.garmerel.boutir.activity.store.deliveryPayment.viewModels

import com.garmerel.boutir.manager.ApiResult

import kotlinx.coroutines.flow.FlowCollector

internal class RemoveOctopusCollector(private val viewModel: PaymentViewModel) : FlowCollector<ApiResult<Boolean>> {

    override suspend fun emit(value: ApiResult<Boolean>) {
        // Loading, success and error values all arrive here, and each assignment replaces the
        // previous one.
        viewModel._octopusRemoveSubject.value = value
    }
}
