/*
 * Emits a loading result; `runOnLinkOctopus` sends it from `onStart` so observers see loading
 * before the request runs.
 */
package com.garmerel.boutir.activity.store.deliveryPayment.viewModels

import com.garmerel.boutir.activity.store.models.OctopusMerchantModel
import com.garmerel.boutir.manager.ApiResult
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<ApiResult<OctopusMerchantModel>>.emitOctopusLoading() {
    emit(ApiResult.loading())
}
