package com.garmerel.boutir.activity.store.deliveryPayment.viewModels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.ApiResult
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.onUpdateXenditInfo
import com.garmerel.boutir.model.OptionalModel
import java.util.HashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch

class PaymentViewModel : ViewModel() {
    fun loadOctopusSettingInfoMode() {
        viewModelScope.launch {
            loadOctopusSettingInfoModeSource()
                .flowOn(Dispatchers.IO)
                .onStart { emit(ApiResult.loading()) }
                .catch { e -> emit(ApiResult.error(e)) }
                .collect {
                    // Collection stays on viewModelScope's main dispatcher because flowOn moves
                    // only the upstream to IO, so value can be assigned directly.
                    _octopusSettingInfoMode.value = it
                }
        }
    }


    fun onCloseXendit(params: HashMap<String, Any>) {
        viewModelScope.launch {
            flow {
                val response = RxServiceFactory.shared.onUpdateXenditInfo(params)
                // The call reports failures in the result rather than throwing; rethrowing sends
                // them to catch, so Failure is posted and the account is left untouched.
                response.throwable?.let { throw it }
                emit(response.result)
            }
                .flowOn(Dispatchers.IO)
                .onStart {
                    loadingStatus.postValue(OutputProtocolType.Loading)
                }
                .catch {
                    loadingStatus.postValue(OutputProtocolType.Failure(it))
                }
                .collect {
                    // Drop the cached Xendit user and publish the updated account
                    val account = App.me.account
                    account?.xenditUserModel = null
                    // A null account is still published, wrapped in OptionalModel.
                    App.me.rxAccount.onNext(OptionalModel(account))
                    loadingStatus.postValue(OutputProtocolType.Success)
                }
        }
    }
}
