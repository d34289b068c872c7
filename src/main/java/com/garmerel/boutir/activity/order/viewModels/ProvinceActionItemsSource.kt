/*
 * Fetches province names from the shared service and emits them once, so any error ends the flow
 * with an exception.
 */
package com.garmerel.boutir.activity.order.viewModels

import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.getAnterajaLocationsData
import java.util.HashMap
import kotlinx.coroutines.flow.FlowCollector

internal class ProvinceActionItemsSource() {
    // The request yields a (locations, error) pair; a non-null error is rethrown.
    suspend operator fun invoke(
        collector: FlowCollector<List<String>>
    ) = runCatching {
        // An exception thrown by the request is captured by runCatching and rethrown by
        // getOrThrow, so the loader's catch step receives it.
        RxServiceFactory.shared.getAnterajaLocationsData(HashMap<String, String>())
    }
        .mapCatching { (provinces, err) ->
            if (err != null) throw err
            // This line runs only when the error is null.
            provinces
        }
        .getOrThrow()
        .let { provinces ->
            collector.emit(provinces)
        }
}
