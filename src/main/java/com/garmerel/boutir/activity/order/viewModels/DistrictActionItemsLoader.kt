/*
 * Loads district names as a cold flow: the source runs on the IO dispatcher, a Loading status is
 * posted on start, and errors become a Failure status.
 */
package com.garmerel.boutir.activity.order.viewModels

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onStart

internal class DistrictActionItemsLoader(
    internal val viewModel: EditRecipientInfoViewModel
){
    suspend fun load() {
        // The source is given this loader, and load suspends until the flow completes or fails.
        flow<List<String>> { DistrictActionItemsSource(this@DistrictActionItemsLoader)(this) }
            .flowOn(Dispatchers.IO)
            .onStart(DistrictActionItemsStart(this.viewModel)::start)
            .catch(DistrictActionItemsError(this.viewModel)::handle)
            .collect(DistrictActionItemsCollector(this.viewModel))
    }
}
