/*
 * Calls `onSetAtomePayment` with two blank strings and `false`, then emits the returned object
 * itself without unwrapping it.
 */
package com.garmerel.boutir.activity.store.deliveryPayment.viewModels

import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.onSetAtomePayment
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<Any?>.emitAtomePaymentRemoval() {
    val setPaymentObservable = RxServiceFactory.shared.onSetAtomePayment("", "", false)
    emit(setPaymentObservable)
}
