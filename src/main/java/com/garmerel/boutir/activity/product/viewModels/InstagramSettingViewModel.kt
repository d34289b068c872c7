/*
 * Holds the Instagram link state for the UI: the account's Instagram info and the result of
 * disconnecting, each published as LiveData of ApiResult. On creation it shows the cached info
 * from the app account, or loads it if there is none. Both requests use the same flow chain: the
 * service call runs on the IO dispatcher, a loading state comes first, and a returned throwable is
 * rethrown so that catch turns it into an error state.
 */
package com.garmerel.boutir.activity.product.viewModels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.garmerel.boutir.activity.base.BaseViewModel
import com.garmerel.boutir.activity.product.models.InstagramInfoModel
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.ApiResult
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.getInstagramInfo
import com.garmerel.boutir.manager.rx.onDisconnectInstagram
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch

class InstagramSettingViewModel: BaseViewModel() {
    private val _instagramInfoLiveData = MutableLiveData<ApiResult<InstagramInfoModel>>()
    val instagramInfoLiveData: LiveData<ApiResult<InstagramInfoModel>> = _instagramInfoLiveData

    private val _instagramDisconnectLiveData = MutableLiveData<ApiResult<InstagramInfoModel>>()
    val instagramDisconnectLiveData: LiveData<ApiResult<InstagramInfoModel>> = _instagramDisconnectLiveData

    init {
        // Use the cached Instagram info of the account if present, otherwise fetch it
        val instagramInfoModel = App.me.account?.instagramInfoModel
        // With cached info, no loading state is emitted and no request is made, so observers get
        // the success state right away.
        if (instagramInfoModel == null) {
            loadInstagramInfo()
        } else {
            _instagramInfoLiveData.value = ApiResult.success(instagramInfoModel)
        }
    }

    private fun loadInstagramInfo() {
        viewModelScope.launch {
            flow {
                val result = RxServiceFactory.shared.getInstagramInfo()
                // Rethrowing sends the failure to the catch operator downstream, which emits it as
                // ApiResult.error instead of a success.
                if (result.throwable != null) throw result.throwable
                else emit(ApiResult.success(result.result))
            }.flowOn(Dispatchers.IO).onStart { emit(ApiResult.loading()) }.catch { emit(ApiResult.error(it)) }
                .collect {
                    // Collecting on viewModelScope sets the value on the main thread: first
                    // loading, then one success or one error.
                    _instagramInfoLiveData.value = it
                }
        }
    }

    /**
     * Each call starts a new request. Calls already running are neither cancelled nor merged, so
     * two quick calls each emit their own loading and result states.
     */
    fun onDisconnectInstagram() {
        viewModelScope.launch {
            flow {
                val result = RxServiceFactory.shared.onDisconnectInstagram()
                if (result.throwable != null) throw result.throwable
                else emit(ApiResult.success(result.result))
            }.flowOn(Dispatchers.IO).onStart { emit(ApiResult.loading()) }.catch { emit(ApiResult.error(it)) }
                .collect {
                    _instagramDisconnectLiveData.value = it
                }
        }
    }
}
