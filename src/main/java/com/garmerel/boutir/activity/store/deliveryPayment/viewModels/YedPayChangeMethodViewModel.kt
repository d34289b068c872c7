/*
 * Holds the payment-method form and keeps it in step with the account stream and with service
 * replies. The init block subscribes to the account stream and replaces the form whenever the
 * account carries payment settings. Opening or closing a method goes through callService, which
 * sends one method's new state on an IO dispatcher and reports progress through loadingStatus.
 * After a reply, the viewmodel writes the returned flags into the current form and posts it again,
 * then sets isNeedToRefresh.
 */
package com.garmerel.boutir.activity.store.deliveryPayment.viewModels

import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.garmerel.boutir.activity.base.BaseViewModel
import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import com.garmerel.boutir.activity.store.models.YedPayInfoModel
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.onSetYedPayment
import com.garmerel.boutir.utils.AppUtils

import io.reactivex.rxjava3.kotlin.plusAssign
import io.reactivex.rxjava3.kotlin.subscribeBy

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onStart

class YedPayChangeMethodViewModel: BaseViewModel() {

    /**
     * Stays empty until the account stream supplies payment settings, so every step that re-posts
     * or updates the current form does nothing before then.
     */
    private val _updateFormLiveData = MutableLiveData<YedPayChangeMethodFormModel>()
    val updateFormLiveData: LiveData<YedPayChangeMethodFormModel> = _updateFormLiveData

    /**
     * Becomes true only after a service call reaches the collector, and it is never reset here.
     */
    var isNeedToRefresh = false
        private set


    init {
        // Each account emission with non-null payment settings posts a new form instance; a null
        // account or null settings leaves the form unchanged.
        disposables += App.me
            .rxAccount
            .subscribeBy(
                onError = {
                    if (AppUtils.shared.isDebug()) {
                        // Stream errors are only logged, and only in debug builds; the form keeps
                        // its last value.
                        Log.i(YedPayChangeMethodViewModel::class.java.simpleName, "監聽用戶數據異常 -> $it")
                    }
                },
                onNext = { optAccount ->
                    optAccount.value?.yedPayModel?.let {
                        _updateFormLiveData.value = YedPayChangeMethodFormModel().apply {
                            this.isActiveAliPay = it.alipay
                            this.isActiveAliPayHK = it.aliPayHK
                            this.isActiveWeChatPay = it.weChatPay
                            this.isActiveUnionPay = it.unionPay
                        }
                    }
                }
            )
    }

    fun onOpenMethod(paymentType: String) {
        callService(paymentType, true)
    }

    fun onCloseMethod(paymentType: String, isClose: Boolean) {

        // When isClose is false, nothing is sent and the unchanged form is posted again, so views
        // bound to it are notified without any change.
        if (isClose) {
            callService(paymentType, false)
        } else {
            updateFormLiveData.value?.let {
                _updateFormLiveData.value = it
            }
        }
    }

    private fun callService(paymentType: String, isOn: Boolean) {
        // mark - coroutines flow
        viewModelScope.launch {
            // The flow emits a single value, the service result; a throwable carried in the
            // response is rethrown so that catch handles it.
            flow {
                emit(
                    hashMapOf<String, Any>(getPaymentTypeName(paymentType) to isOn)
                        .let {
                            // Sends a single-entry map, for example "23" with true gives a map of
                            // "WeChat_Pay" to true.
                            RxServiceFactory
                                .shared
                                .onSetYedPayment(it)
                        }
                        .run {

                            if (this.throwable != null) {
                                throw this.throwable!!
                            }

                            result
                        }
                )
            }
                .flowOn(Dispatchers.IO)
                .onStart {
                    loadingStatus.postValue(OutputProtocolType.Loading)
                }
                .catch {
                    // On failure the collector never runs, so the form flags and isNeedToRefresh
                    // stay as they were.
                    loadingStatus.postValue(OutputProtocolType.Failure(it))

                    // Re-post the current form so observers restore its state
                    updateFormLiveData.value?.let {
                        _updateFormLiveData.value = it
                    }

                }
                .collect() { result: YedPayInfoModel? ->

                    result?.let {
                        // Updates the current instance in place and posts the same object again;
                        // if no form exists yet, the result is dropped.
                        updateFormLiveData.value?.let {
                            it.isActiveAliPay = result.alipay
                            it.isActiveAliPayHK = result.aliPayHK
                            it.isActiveWeChatPay = result.weChatPay
                            it.isActiveUnionPay = result.unionPay
                            _updateFormLiveData.value = it
                        }
                    }

                    // Success is still posted when the result is null.
                    loadingStatus.postValue(OutputProtocolType.SuccessRefresh)
                    isNeedToRefresh = true
                }
        }

    }

    private fun getPaymentTypeName(paymentType: String): String {
        // Any code other than "11", "12" or "23", including an empty string, maps to "UnionPay".
        return when(paymentType) {
            "11" -> "Alipay"
            "12" -> "Alipay_HK"
            "23" -> "WeChat_Pay"
            else -> "UnionPay"
        }
    }
}
