/*
 * Fetches district data for the view model's selected province and city, and emits it into the
 * collecting flow.
 */
package com.garmerel.boutir.activity.order.viewModels

import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.getAnterajaLocationsData
import kotlinx.coroutines.flow.FlowCollector

suspend fun FlowCollector<List<DistrictInfo>?>.emitDistrictActionItems(
    viewModel: EditRecipientInfoViewModel
) {
    // Both selections must already be set, because `!!` throws if either value is null.
    val pair = RxServiceFactory.shared.getAnterajaLocationsData(
        hashMapOf(
            "province" to viewModel.updateSelectedState.value!!,
            "city" to viewModel.updateSelectedCity.value!!
        )
    )
    // A non-null error in the pair is rethrown, so nothing is emitted and the collector's catch
    // handles it.
    pair.second?.let { throw it }
    emit(pair.first)
}
