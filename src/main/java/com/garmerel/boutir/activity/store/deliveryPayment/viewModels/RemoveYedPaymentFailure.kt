/*
 * Reports a failed Yed payment removal by posting a Failure state that carries the exception to
 * loadingStatus.
 */
package com.garmerel.boutir.activity.store.deliveryPayment.viewModels

import com.garmerel.boutir.activity.product.category.models.OutputProtocolType

internal class RemoveYedPaymentFailure(private val viewModel: PaymentViewModel) {

    suspend operator fun invoke(e: Throwable) {
        viewModel.loadingStatus.postValue(OutputProtocolType.Failure(e))
    }
}
