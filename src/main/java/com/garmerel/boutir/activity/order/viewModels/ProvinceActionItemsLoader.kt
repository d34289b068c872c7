/*
 * Loads province names through a cold flow: the source runs on the IO dispatcher, Loading is
 * posted on start, and failures become a Failure status.
 */
package com.garmerel.boutir.activity.order.viewModels

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onStart

internal class ProvinceActionItemsLoader(
    private val viewModel: EditRecipientInfoViewModel
){
    suspend fun load() {
        // Unlike the district loader, the source is built with no arguments.
        flow<List<String>> { ProvinceActionItemsSource()(this) }
            .flowOn(Dispatchers.IO)
            .onStart(ProvinceActionItemsStart(this.viewModel)::start)
            .catch(ProvinceActionItemsError(this.viewModel)::handle)
            .collect(ProvinceActionItemsCollector(this.viewModel))
    }
}
