/*
 * Marks loadingStatus as Loading when the Yed payment removal flow starts, before its request
 * runs.
 */
package com.garmerel.boutir.activity.store.deliveryPayment.viewModels

import com.garmerel.boutir.activity.product.category.models.OutputProtocolType

internal class RemoveYedPaymentStart(private val viewModel: PaymentViewModel) {

    suspend operator fun invoke() {
        viewModel.loadingStatus.postValue(OutputProtocolType.Loading)
    }
}
