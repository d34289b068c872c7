/*
 * Loads the city list on the IO dispatcher, reports progress on loadingStatus, and stores the list
 * in _loadCitySubject.
 */
package com.garmerel.boutir.activity.order.viewModels

import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onStart

suspend fun EditRecipientInfoViewModel.loadCityActionItems() {
    flow {
        emit(emitCityList())
    }.flowOn(Dispatchers.IO)
        .onStart {
            showCityLoading()
        }
        .catch {
            // Any exception thrown while fetching ends the flow here with a Failure, and the city
            // subject keeps its previous value.
            loadingStatus.postValue(OutputProtocolType.Failure(it))
        }
        .collect {
            loadingStatus.postValue(OutputProtocolType.Success)
            _loadCitySubject.value = it
        }
}
