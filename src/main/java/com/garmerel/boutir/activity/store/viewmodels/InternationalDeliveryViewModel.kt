package com.garmerel.boutir.activity.store.viewmodels

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.garmerel.boutir.activity.store.models.Account
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.ApiResult
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.changeEasyParcelDeliveryType
import com.garmerel.boutir.manager.rx.getStoreDetailNew
import com.garmerel.boutir.model.SettingShippingType
import com.garmerel.boutir.utils.AppUtils
import io.reactivex.rxjava3.kotlin.plusAssign
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flatMapConcat
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch
import java.util.HashMap

class InternationalDeliveryViewModel : DeliveryBasicViewModel() {

    /**
     * A new form object is built for each account emission rather than changing an existing one,
     * so each update observers receive is a separate instance.
     */
    private val _updateInternationalDeliveryData = MutableLiveData<InternationalDeliveryFormModel>()
    val updateInternationalDeliveryData: LiveData<InternationalDeliveryFormModel> = _updateInternationalDeliveryData

    private val _onChangeDeliveryLiveData = MutableLiveData<ApiResult<Account>>()
    val onChangeDeliveryLiveData: LiveData<ApiResult<Account>> = _onChangeDeliveryLiveData

    init {
        // An emission whose optional holds no account is skipped, so the last published form stays
        // in place.
        disposables += App.me.rxAccount.subscribe({ optional ->
            optional.value?.let { account ->
                val form = InternationalDeliveryFormModel()
                form.currency = account.currency
                form.showEasyParcelOption = account.showEasyParcelOption
                form.isEasyParcel = account.isEasyParcel
                // The form's own default for easyParcel is kept when the account has none.
                account.easyParcel?.let { easyParcelModel ->
                    form.easyParcel = easyParcelModel
                }
                // Becomes null when the account has no shipping options.
                form.airMailOptions = account.storeShippingOptions?.airMailOptions
                // LiveData's setValue must run on the main thread, so this callback has to be
                // delivered there.
                _updateInternationalDeliveryData.value = form
            }
        }, { _ ->
            if (AppUtils.shared.isDebug()) Log.i(InternationalDeliveryViewModel::class.java.simpleName, "數據監聽異常")
        })
    }

    /**
     * Observers see loading first, then either success carrying the reloaded account or error.
     */
    fun onActionEasyParcel(isOn: Boolean) {
        val data = HashMap<String, Any>().apply {
            this["delivery_type"] = SettingShippingType.InternationalDelivery.value
            this["is_easyParcel_internationalDelivery"] = isOn
        }

        viewModelScope.launch {
            flow {
                emit(RxServiceFactory.shared.changeEasyParcelDeliveryType(data))
            }.flatMapConcat {
                // The first call returns a pair whose second element holds any failure; throwing
                // it skips the store reload and sends the error to catch below.
                it.second?.let { error -> throw error }
                flow {
                    emit(ApiResult.success(RxServiceFactory.shared.getStoreDetailNew().first))
                }
            }.flowOn(Dispatchers.IO)
                .onStart { emit(ApiResult.loading()) }
                .catch { emit(ApiResult.error(it)) }
                .collect { _onChangeDeliveryLiveData.value = it }
        }
    }
}
