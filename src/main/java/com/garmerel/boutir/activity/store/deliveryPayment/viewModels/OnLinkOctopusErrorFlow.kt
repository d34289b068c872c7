/*
 * Emits an error result that wraps the given throwable, so `catch` turns a failed link into a
 * published state.
 */
package com.garmerel.boutir.activity.store.deliveryPayment.viewModels

import com.garmerel.boutir.activity.store.models.OctopusMerchantModel
import com.garmerel.boutir.manager.ApiResult
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<ApiResult<OctopusMerchantModel>>.emitOctopusError(e: Throwable) {
    emit(ApiResult.error(e))
}
