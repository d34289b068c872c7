/*
 * Loads the ad products for a draft key and publishes the request's progress as ApiResult values
 * on LiveData. The fetch runs on the IO dispatcher inside a flow. Loading, success and error reach
 * the LiveData from viewModelScope, so observers see loading first and then either success or
 * error.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd.viewModels.creation

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.garmerel.boutir.activity.base.BaseViewModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.tools.EditSettingAdType
import com.garmerel.boutir.manager.ApiResult
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.getFacebookAdAllProducts
import com.garmerel.boutir.model.AdItemModel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch

class ApPerformanceDetailViewModel : BaseViewModel() {

    private val _creativeItemModelSubject = MutableLiveData<ApiResult<List<AdItemModel>>>()
    var creativeItemModelSubject: LiveData<ApiResult<List<AdItemModel>>> = _creativeItemModelSubject

    var settingAdType: EditSettingAdType = EditSettingAdType.extend

    fun getFacebookAdAllProducts(draftKey: String){
        viewModelScope.launch {
            flow {
                val service: RxServiceFactory = RxServiceFactory.shared
                val pair: Pair<List<AdItemModel>, Throwable?> = service.getFacebookAdAllProducts(draftKey)
                // The service returns its error inside the pair instead of throwing it, so
                // rethrowing sends it to catch below, which emits an error result rather than a
                // success with an empty list.
                pair.second?.let { error -> throw error }
                emit(ApiResult.success(pair.first))
            }.flowOn(Dispatchers.IO)
                .onStart { emit(ApiResult.loading()) }
                .catch { e -> emit(ApiResult.error(e)) }
                .collect {
                    // Assigning value directly works here because collection runs in
                    // viewModelScope's main-thread context, not on the IO dispatcher used
                    // upstream.
                    _creativeItemModelSubject.value = it
                }

        }
    }

}
