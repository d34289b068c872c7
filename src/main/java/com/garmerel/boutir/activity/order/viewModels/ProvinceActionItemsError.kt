/*
 * Handles any throwable that reaches the province flow's catch step by posting it as a Failure
 * status, without emitting a replacement list.
 */
package com.garmerel.boutir.activity.order.viewModels

import com.garmerel.boutir.activity.product.category.models.OutputProtocolType

internal class ProvinceActionItemsError(
    private val viewModel: EditRecipientInfoViewModel
) {
    suspend fun handle(collector: kotlinx.coroutines.flow.FlowCollector<List<String>>, e: Throwable) {
        this.viewModel.loadingStatus.postValue(OutputProtocolType.Failure(e))
    }
}
