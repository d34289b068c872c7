/*
 * Fetches the country list on the IO dispatcher and publishes it to _loadCountrySubject, reporting
 * each stage on loadingStatus as Loading, Failure or Success.
 */
package com.garmerel.boutir.activity.order.viewModels

import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.getCountryList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onStart

suspend fun EditRecipientInfoViewModel.loadCountryActionItems() {
    flow {
        val response = RxServiceFactory.shared.getCountryList()
        // A response carrying a throwable is rethrown so that catch reports it, and its results
        // are never emitted.
        response.throwable?.let { throw it }
        emit(response.results)
    }
        .flowOn(Dispatchers.IO)
        .onStart {
            loadingStatus.postValue(OutputProtocolType.Loading)
        }
        .catch {
            loadingStatus.postValue(OutputProtocolType.Failure(it))
        }
        .collect {
            // Success is posted before the subject is updated, once for each emitted list.
            loadingStatus.postValue(OutputProtocolType.Success)
            _loadCountrySubject.value = it
        }
}
