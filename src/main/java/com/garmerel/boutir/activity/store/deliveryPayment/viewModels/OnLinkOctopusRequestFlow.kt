/*
 * Calls `onLinkOctopus` with the code and status and rethrows any throwable carried in the
 * response, so a downstream `catch` handles it. Otherwise it emits the response's `result` as a
 * success.
 */
package com.garmerel.boutir.activity.store.deliveryPayment.viewModels

import com.garmerel.boutir.activity.store.models.OctopusMerchantModel
import com.garmerel.boutir.manager.ApiResult
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.onLinkOctopus
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<ApiResult<OctopusMerchantModel>>.emitOctopusLinkResult(code: String, status: String) {
    val response = RxServiceFactory.shared.onLinkOctopus(code, status)
    val throwable = response.throwable
    if (throwable != null) {
        throw throwable
    }
    emit(ApiResult.success(response.result))
}
