/*
 * Posts a Loading status when collection of the district flow begins, before the source runs on
 * the IO dispatcher.
 */
package com.garmerel.boutir.activity.order.viewModels

import com.garmerel.boutir.activity.product.category.models.OutputProtocolType

internal class DistrictActionItemsStart(
    private val viewModel: EditRecipientInfoViewModel
) {
    suspend fun start(collector: kotlinx.coroutines.flow.FlowCollector<List<String>>) {
        this.viewModel.loadingStatus.postValue(OutputProtocolType.Loading)
    }
}
