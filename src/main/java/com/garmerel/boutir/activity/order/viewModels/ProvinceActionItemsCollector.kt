/*
 * Marks the province load as Success and publishes the province names to the view model's state
 * subject.
 */
package com.garmerel.boutir.activity.order.viewModels

import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import com.garmerel.boutir.model.StateModel
import kotlinx.coroutines.flow.FlowCollector

internal class ProvinceActionItemsCollector(
    private val viewModel: EditRecipientInfoViewModel
) : FlowCollector<List<String>> {
    override suspend fun emit(value: List<String>) {
        this.viewModel.loadingStatus.postValue(OutputProtocolType.Success)
        // Each name fills both fields of its StateModel, so a list ["A", "B"] becomes
        // StateModel("A", "A") and StateModel("B", "B").
        this.viewModel._loadStateSubject.value = value.map { state ->
            StateModel(state, state)
        }
    }
}
