/*
 * Drives phone verification: requesting a code, running a countdown, and submitting the code
 * entered. Network calls run on the IO dispatcher, and results reach the UI only through
 * loadingStatus, which is set to Loading, then to Failure or a success value. The id from the
 * latest code request is kept for the submit call.
 */
package com.garmerel.boutir.activity.google.viewModels

import androidx.lifecycle.viewModelScope
import com.garmerel.boutir.activity.base.BaseViewModel
import com.garmerel.boutir.activity.google.VerifyPhoneType
import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import com.garmerel.boutir.activity.store.models.onUpdateAccountInfo
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.getStoreDetailNew
import com.garmerel.boutir.manager.rx.getVerificationCode
import com.garmerel.boutir.manager.rx.onVerifyPhone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch

class GMCVerifyPhoneViewModel (
    val type: VerifyPhoneType,
    private val verifyId: String,
) : BaseViewModel() {
    /**
     * Starts as the constructor id and is replaced by each successful getVerifyCode, so
     * onVerifyPhone always sends the newest id.
     */
    var tempVerifyId: String = verifyId

    fun countDownCoroutines(
        total: Int,
        onTick: (Int) -> Unit,
        onFinish: () -> Unit
    ): Job =
        flow {
            // Emits total+1 values and waits after each one, including 0; for total=3 the ticks
            // are 3, 2, 1, 0 and onFinish runs about four seconds after the start.
            for (i in total downTo 0) {
                emit(i)
                delay(1000)
            }
        }
            .flowOn(Dispatchers.Default)
            .onCompletion { onFinish() }
            .onEach { onTick(it) }
            .flowOn(Dispatchers.Main)
            .launchIn(viewModelScope)

    fun getVerifyCode() {
        viewModelScope.launch {
            flow<String> {
                val result = RxServiceFactory.shared.getVerificationCode(type.identifier)
                // The call returns a value and error pair; throwing the error sends it to catch,
                // which posts Failure.
                result.second?.also { throw it }
                emit(result.first)
            }.flowOn(Dispatchers.IO)
                .onStart { loadingStatus.postValue(OutputProtocolType.Loading) }
                .catch { loadingStatus.postValue(OutputProtocolType.Failure(it)) }
                .collect {
                    tempVerifyId = it
                    loadingStatus.postValue(OutputProtocolType.Success)
                }
        }
    }

    fun onVerifyPhone(code: String) {
        viewModelScope.launch {
            flow {
                emit(RxServiceFactory.shared.onVerifyPhone(code, tempVerifyId, type.identifier))
            }.transformLatest {
                // A verification error stops the flow here, so the store details are fetched only
                // after the verification succeeds.
                it.second?.also { t -> throw t }
                emitAll(flow { emit(RxServiceFactory.shared.getStoreDetailNew()) })
            }.flowOn(Dispatchers.IO)
                .onStart { loadingStatus.postValue(OutputProtocolType.Loading) }
                .catch { loadingStatus.postValue(OutputProtocolType.Failure(it)) }
                .collect {
                    // Refreshes the stored account info from the fetched details before the screen
                    // is told to go back.
                    onUpdateAccountInfo(it.first)
                    loadingStatus.postValue(OutputProtocolType.SuccessAndBack)
                }

        }
    }
}
