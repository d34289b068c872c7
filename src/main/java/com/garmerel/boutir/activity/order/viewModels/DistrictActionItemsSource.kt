package com.garmerel.boutir.activity.order.viewModels

import kotlinx.coroutines.flow.FlowCollector

internal class DistrictActionItemsSource(
    private val loader: DistrictActionItemsLoader
) {
    // The districts of the selected province and city; a returned error is rethrown by
    // emitDistrictActionItems, and a missing list is emitted as empty.
    suspend operator fun invoke(collector: FlowCollector<List<String>>) {
        FlowCollector<List<DistrictInfo>?> { collector.emit(it ?: listOf()) }
            .emitDistrictActionItems(loader.viewModel)
    }
}
