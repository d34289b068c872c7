/*
 * Submits edited recipient fields for one order through onEditReceiver in a cold flow whose
 * request alone runs on IO. loadingStatus moves from Loading to either Failure or SuccessAndBack,
 * and no result data is kept.
 */
package com.garmerel.boutir.activity.order.viewModels

import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.onEditReceiver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onStart

// Sends the edited recipient info for the order on IO and signals success-and-back when done.
suspend fun EditRecipientInfoViewModel.saveData(orderId: String, params : HashMap<String, Any>) {

    flow {
        val response = RxServiceFactory.shared.onEditReceiver(orderId, params)

        // The response is a pair whose second slot holds the error. A non-null one is thrown so
        // catch posts Failure and nothing is emitted.
        if (response.second != null) {
            throw response.second!!
        }
        emit(response.first)
    }.flowOn(Dispatchers.IO)
        .onStart { loadingStatus.postValue(OutputProtocolType.Loading) }
        .catch { e -> loadingStatus.postValue(OutputProtocolType.Failure(e)) }
        .collect {
            // The emitted first value is ignored. Only the status change matters here.
            loadingStatus.postValue(OutputProtocolType.SuccessAndBack)
        }

}
