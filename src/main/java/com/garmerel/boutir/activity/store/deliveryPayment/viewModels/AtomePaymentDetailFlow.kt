/*
 * Fetches the store detail through the shared service factory and emits the `first` component of
 * its result to the collector.
 */
package com.garmerel.boutir.activity.store.deliveryPayment.viewModels

import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.getStoreDetailNew
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<Any?>.emitAtomePaymentDetail() {
    val observable = RxServiceFactory.shared.getStoreDetailNew()
    emit(observable.first)
}
