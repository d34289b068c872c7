/*
 * Wraps the state-list request in a cold flow that runs only when collected. flowOn moves only the
 * request onto IO. onStart, catch and collect post Loading, then either Failure or Success to
 * loadingStatus.
 */
package com.garmerel.boutir.activity.order.viewModels

import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.getStateList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onStart

// Fetches the state list on IO and publishes it, reporting loading status along the way.
suspend fun EditRecipientInfoViewModel.loadStateActionItems() {
    flow {
        val response = RxServiceFactory.shared.getStateList()
        // A non-null throwable is thrown instead of emitted, so catch reports Failure and no
        // results reach _loadStateSubject.
        if (response.throwable != null) {
            throw response.throwable!!
        }
        emit(response.results)
    }.flowOn(Dispatchers.IO)
        .onStart { loadingStatus.postValue(OutputProtocolType.Loading) }
        .catch { e -> loadingStatus.postValue(OutputProtocolType.Failure(e)) }
        .collect {
            loadingStatus.postValue(OutputProtocolType.Success)
            // Success is posted before the results are stored.
            _loadStateSubject.value = it
        }
}
