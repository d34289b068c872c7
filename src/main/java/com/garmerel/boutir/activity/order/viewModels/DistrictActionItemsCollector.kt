/*
 * Marks the district load as Success and then hands the emitted list of district names to the view
 * model's district subject.
 */
package com.garmerel.boutir.activity.order.viewModels

import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import kotlinx.coroutines.flow.FlowCollector

internal class DistrictActionItemsCollector(
    private val viewModel: EditRecipientInfoViewModel
) : FlowCollector<List<String>> {
    override suspend fun emit(value: List<String>) {
        this.viewModel.loadingStatus.postValue(OutputProtocolType.Success)
        this.viewModel._loadDistrictSubject.value = value
    }
}
