/*
 * Publishes two Instagram requests to the UI as read-only LiveData streams of ApiResult states.
 * Each stream is backed by its own private MutableLiveData. A refresh runs through an Rx stream
 * from App.me, while OAuth runs as a coroutine flow in viewModelScope. Each request moves its
 * stream through loading, then success or error.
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
import com.garmerel.boutir.manager.rx.onIGOauth
import io.reactivex.rxjava3.kotlin.plusAssign
import io.reactivex.rxjava3.kotlin.subscribeBy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch

class InstagramOauthViewModel : BaseViewModel() {

    /**
     * The payload is nullable because a successful refresh reads App.me.account, which may be
     * null.
     */
    private val _reloadInstagramInfoLiveData: MutableLiveData<ApiResult<InstagramInfoModel?>> = MutableLiveData()
    val reloadInstagramInfoLiveData: LiveData<ApiResult<InstagramInfoModel?>> = _reloadInstagramInfoLiveData

    private val _instagramOauthLiveData: MutableLiveData<ApiResult<InstagramInfoModel>> = MutableLiveData()
    val instagramOauthLiveData: LiveData<ApiResult<InstagramInfoModel>> = _instagramOauthLiveData

    fun reloadInstagramInfo() {
        // The subscription is kept in the base class's disposables. The callback's true flag posts
        // loading and false posts loaded. On success the emitted value is ignored, and the info is
        // read from the account instead.
        disposables += App.me
                .updateInstagramInfo {
                    if (it) {
                        _reloadInstagramInfoLiveData.value = ApiResult.loading()
                    } else {
                        _reloadInstagramInfoLiveData.value = ApiResult.loaded()
                    }
                }
                .subscribeBy(
                        onError = { _reloadInstagramInfoLiveData.value = ApiResult.error(it) },
                        onNext = {
                            _reloadInstagramInfoLiveData.value = ApiResult.success(App.me.account?.instagramInfoModel)
                        }
                )
    }

    fun onIGAuth(code: String, state: String) {
        viewModelScope.launch {
            // Only the network call runs on IO. onStart, catch and collect run in viewModelScope's
            // main-thread context, so setting value directly is allowed.
            flow {
                // The arguments go in state-then-code order, the reverse of this method's
                // parameters.
                val response = RxServiceFactory.shared.onIGOauth(state, code)
                // Rethrowing the response's throwable sends the failure to catch, so observers get
                // an error rather than a success with an empty result.
                response.throwable?.let { throw it }
                emit(ApiResult.success(response.result))
            }
                    .flowOn(Dispatchers.IO)
                    .onStart { _instagramOauthLiveData.value = ApiResult.loading() }
                    .catch { _instagramOauthLiveData.value = ApiResult.error(it) }
                    .collect { _instagramOauthLiveData.value = it }
        }
    }
}
