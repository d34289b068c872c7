package com.garmerel.boutir.activity.store.deliveryPayment.viewModels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.garmerel.boutir.activity.base.BaseViewModel
import com.garmerel.boutir.activity.store.deliveryPayment.PaymentType
import com.garmerel.boutir.activity.store.models.OctopusMerchantModel
import com.garmerel.boutir.activity.store.models.OctopusSettingInfoMode
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.ACCESS_TOKEN
import com.garmerel.boutir.manager.ApiResult
import com.garmerel.boutir.manager.PreferencesManager
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.getOctopusPaymentOption
import com.garmerel.boutir.manager.rx.getYedConnectUrl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onStart

class PaymentViewModel : BaseViewModel() {

    /**
     * Results posted to observers; obj is untyped, so each observer must cast it to what the
     * producer put in, such as the Pair from getYedConnectUrl.
     */
    sealed class SettingPaymentAction {
        class outputInfo(val paymentType: PaymentType, val obj: Any) : SettingPaymentAction()
        class connectUrl(val paymentType: PaymentType, val obj: Any) : SettingPaymentAction()
    }

    private val _octopusSettingInfoMode = MutableLiveData<ApiResult<OctopusSettingInfoMode>>()
    val octopusSettingInfoMode: LiveData<ApiResult<OctopusSettingInfoMode>> = _octopusSettingInfoMode

    private val _octopusRemoveSubject = MutableLiveData<ApiResult<Boolean>>()
    val octopusRemoveSubject: LiveData<ApiResult<Boolean>> = _octopusRemoveSubject

    private val _onLinkOctopus = MutableLiveData<ApiResult<OctopusMerchantModel>>()
    val onLinkOctopus: LiveData<ApiResult<OctopusMerchantModel>> = _onLinkOctopus

    private val _connectYedUrl = MutableLiveData<ApiResult<SettingPaymentAction.connectUrl>>()
    val connectYedUrl: LiveData<ApiResult<SettingPaymentAction.connectUrl>> = _connectYedUrl

    fun loadOctopusSettingInfoMode() {
        viewModelScope.launch {
            flow {
                val res =
                    RxServiceFactory.shared.getOctopusPaymentOption()
                // A failure reported in the result is rethrown. This flow has no catch, so it ends
                // the coroutine without posting an error value.
                res.throwable?.let {
                    throw it
                }
                // first() throws when results is empty, so at least one option is expected.
                emit(ApiResult.success(res.results.first()))
            }.collect {
                _octopusSettingInfoMode.value = it
            }
        }
    }

    fun removeOctopus() {
        viewModelScope.launch {
            removeOctopusRequest()
        }
    }

    fun onLinkOctopus(code: String, status: String) {
        viewModelScope.launch {
            linkOctopusRequest(code, status)
        }
    }

    fun onRemoveAtomePayment() {
        viewModelScope.launch {
            removeAtomePaymentRequest()
        }
    }

    fun getYedConnectUrl() {
        viewModelScope.launch {
            flow {
                val token = PreferencesManager.shared.readStringData(ACCESS_TOKEN)
                val res =
                    RxServiceFactory.shared.getYedConnectUrl(token)
                // third holds the failure; first and second are only used when it is null.
                res.third?.let {
                    throw it
                }
                emit(
                    ApiResult.success(
                        SettingPaymentAction.connectUrl(
                            PaymentType.Yed,
                            Pair(res.first, res.second)
                        )
                    )
                )
            }.flowOn(Dispatchers.IO)
                .onStart {
                    // Loading is posted before the request starts. flowOn(Dispatchers.IO) moves
                    // only the token read and request, so this step and the collect below stay on
                    // viewModelScope's dispatcher.
                    emit(ApiResult.loading())
                }.catch {
                    // Catches failures from upstream, including the rethrown third, and posts them
                    // as an error result.
                    emit(ApiResult.error(it))
                }.collect {
                    _connectYedUrl.value = it
                }
        }
    }

    fun onRemoveYedPayment() {
        viewModelScope.launch {
            removeYedPaymentRequest()
        }
    }

    fun onCloseXendit() {
        // Nothing is sent when there is no account or no Xendit user.
        val xenditUserModel = App.me.account?.xenditUserModel
        xenditUserModel?.apply {
            val input = HashMap<String, Any>()
            input["xendit_email"] = this.xenditEmail
            // false asks for the Xendit option to be turned off.
            input["status"] = false
            viewModelScope.launch {
                closeXenditRequest(input)
            }
        }
    }

    fun onRemoveTapNGOOption() {
        viewModelScope.launch {
            removeTapNGOOptionRequest()
        }
    }
}
