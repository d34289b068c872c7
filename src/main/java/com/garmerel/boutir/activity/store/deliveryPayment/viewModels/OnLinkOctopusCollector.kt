/*
 * Writes every value of an Octopus link result flow into the given `MutableLiveData` until the
 * flow completes; assigning `value` requires the main thread, so collect there.
 */
package com.garmerel.boutir.activity.store.deliveryPayment.viewModels

import androidx.lifecycle.MutableLiveData
import com.garmerel.boutir.activity.store.models.OctopusMerchantModel
import com.garmerel.boutir.manager.ApiResult
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect

internal suspend fun Flow<ApiResult<OctopusMerchantModel>>.collectOctopusLink(
    liveData: MutableLiveData<ApiResult<OctopusMerchantModel>>,
) {
    collect { liveData.value = it }
}
