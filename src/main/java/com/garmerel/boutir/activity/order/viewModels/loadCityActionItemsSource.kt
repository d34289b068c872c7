/*
 * Extensions on EditRecipientInfoViewModel that load the chosen province's cities from the
 * Anteraja locations call and post Loading to loadingStatus.
 */
package com.garmerel.boutir.activity.order.viewModels

import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.getAnterajaLocationsData

// The cities of the selected province; a returned error is thrown.
suspend fun EditRecipientInfoViewModel.emitCityList(): List<String> {
    // updateSelectedState must already hold a province; a null value throws here.
    val (cities, error) = RxServiceFactory.shared.getAnterajaLocationsData(
        hashMapOf("province" to updateSelectedState.value!!)
    )
    error?.let { throw it }
    return cities
}

fun EditRecipientInfoViewModel.showCityLoading() {
    loadingStatus.postValue(OutputProtocolType.Loading)
}
