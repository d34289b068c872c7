/*
 * Posts `Loading` to `loadingStatus`; `postValue` lets this be called from background threads.
 */
package com.garmerel.boutir.activity.store.deliveryPayment.viewModels

import com.garmerel.boutir.activity.product.category.models.OutputProtocolType

internal fun PaymentViewModel.postAtomePaymentLoading() {
    loadingStatus.postValue(OutputProtocolType.Loading)
}
