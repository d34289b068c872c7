/*
 * Requests a phone verification code off the main thread and reports progress through the
 * inherited loadingStatus, posting Loading, then Failure or SuccessResult.
 */
package com.garmerel.boutir.activity.google.viewModels

import androidx.lifecycle.viewModelScope

import com.garmerel.boutir.activity.base.BaseViewModel
import com.garmerel.boutir.activity.google.VerifyPhoneType
import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.getVerificationCode

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch

class GMCVerifyPhoneMenuViewModel : BaseViewModel() {

    /**
     * The flow emits at most one code; if the service returns null or no response, nothing is
     * emitted and no result status follows Loading.
     */
    fun getVerifyCode(type: VerifyPhoneType) {
        viewModelScope.launch {
            flow<String> {
                type.identifier.let { RxServiceFactory.shared.getVerificationCode(it)?.let { (response, error) ->
                    error?.let { throw it }
                    response
                } }?.let { emit(it) }
            }.flowOn(Dispatchers.IO).onStart {
                loadingStatus.postValue(OutputProtocolType.Loading)
            }.catch {
                loadingStatus.postValue(OutputProtocolType.Failure(it))
            }.collect {
                loadingStatus.postValue(OutputProtocolType.SuccessResult(it))
            }
        }
    }
}
