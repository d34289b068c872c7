/*
 * Holds a sender address form for a registration request, runs that request and exposes its
 * progress as LiveData. On creation the form is filled from the current account's sender info and
 * posted once, and later updateSenderInfo calls refill and repost it. onRegisterShipAny copies the
 * form's address into the caller's map, then publishes loading followed by either success or
 * error.
 */
package com.garmerel.boutir.activity.store.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.garmerel.boutir.activity.base.BaseViewModel
import com.garmerel.boutir.activity.store.models.ShipAnyUserModel
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.ApiResult
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.onRegisterShipAnyAccount

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onStart

class RegisterShipAnyViewModel:BaseViewModel() {
    private val _registerShipAnyLiveData = MutableLiveData<ApiResult<ShipAnyUserModel?>>()
    val registerShipAnyLiveData: LiveData<ApiResult<ShipAnyUserModel?>>
        get() = _registerShipAnyLiveData

    val senderInfoLiveData = MutableLiveData<AddressFormModel?>()
    
    var formModel: AddressFormModel = AddressFormModel()
        private set

    init {
        // Passing true skips the post inside updateSenderInfo, so the next line posts exactly once
        // even when no sender info exists.
        updateSenderInfo(true)
        senderInfoLiveData.postValue(formModel)
    }

    fun updateSenderInfo(
        isInitial: Boolean = false
    ) {
        val senderInfo = App.me.account?.getSenderInfoModel()
        // With no account or no sender info, formModel keeps whatever values it already had.
        if (senderInfo != null) {
            formModel.selectAreaItem = senderInfo.senderArea
            formModel.selectDistractItem = senderInfo.senderDistrict
            formModel.detailAddress = senderInfo.detailAddress
        }

        if (isInitial.not()) {
            senderInfoLiveData.postValue(formModel)
        }
    }
    
    fun onRegisterShipAny(params: HashMap<String, Any>) {
        // Writes into the caller's map, replacing any existing values under these keys.
        params["company_address_area"] = formModel.selectedArea
        params["company_address_district"] = formModel.selectedDistract
        params["company_full_address"] = formModel.detailAddress

        // viewModelScope runs on the main dispatcher, so the collector can assign value directly,
        // and the request is cancelled when the view model is cleared.
        viewModelScope.launch {
            flow {
                val rx = RxServiceFactory.shared.onRegisterShipAnyAccount(params)
                // Rethrowing lets the downstream catch turn a failed call into an error result
                // instead of a success.
                if (rx.throwable != null) {
                    rx.throwable?.let { throw it }
                }
                emit(ApiResult.success(rx.result))
            }.flowOn(Dispatchers.IO)
                .onStart { emit(ApiResult.loading()) }
                .catch { emit(ApiResult.error(it)) }
                .collect { result -> _registerShipAnyLiveData.value = result }
        }
    }
}
