/*
 * Builds the Octopus link pipeline so loading is emitted before the request and any failure
 * becomes an error result, while collection stays in the caller's context.
 */
package com.garmerel.boutir.activity.store.deliveryPayment.viewModels

import com.garmerel.boutir.activity.store.models.OctopusMerchantModel
import com.garmerel.boutir.manager.ApiResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onStart

/**
 * Links the Octopus merchant account and publishes the loading, success and error
 * states to `_onLinkOctopus`.
 */
internal suspend fun PaymentViewModel.runOnLinkOctopus(code: String, status: String) {
    // `flowOn` moves only the request to IO; because `catch` comes after `onStart`, it also covers
    // a failure while emitting loading.
    flow<ApiResult<OctopusMerchantModel>> { emitOctopusLinkResult(code, status) }
        .flowOn(Dispatchers.IO)
        .onStart { emitOctopusLoading() }
        .catch { throwable -> emitOctopusError(throwable) }
        .collectOctopusLink(_onLinkOctopus)
}
