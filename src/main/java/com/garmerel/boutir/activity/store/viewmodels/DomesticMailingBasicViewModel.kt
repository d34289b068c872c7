/*
 * Turns the app's account stream into form state for the domestic mailing settings screen, and
 * runs the delivery changes that screen asks for. The init subscription builds a new
 * DomesticMailingBasicFormModel from each non-null account and publishes it on
 * updateDomesticMailingData. Each action posts loading to onChangeDeliveryLiveData and runs one
 * service request in viewModelScope. If the request returns an error, the action posts that error
 * and stops. Otherwise it fetches the store details again and posts them as success, so observers
 * see loading and then one of error or success.
 */
package com.garmerel.boutir.activity.store.viewmodels

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.garmerel.boutir.activity.base.BaseViewModel
import com.garmerel.boutir.activity.store.models.Account
import com.garmerel.boutir.activity.store.models.BaseShippingOptionModel
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.ApiResult
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.changeEasyParcelDeliveryType
import com.garmerel.boutir.manager.rx.getStoreDetailNew
import com.garmerel.boutir.manager.rx.onModifyDeliveryOptions
import com.garmerel.boutir.manager.rx.onUpdateAnterajaData
import com.garmerel.boutir.model.CurrencyType
import com.garmerel.boutir.model.SettingShippingType
import com.garmerel.boutir.utils.AppUtils
import io.reactivex.rxjava3.kotlin.plusAssign
import kotlinx.coroutines.launch

class DomesticMailingBasicViewModel: BaseViewModel() {

    /**
     * Written with value rather than postValue, so the account emissions must arrive on the main
     * thread.
     */
    private val _updateDomesticMailingData: MutableLiveData<DomesticMailingBasicFormModel> = MutableLiveData()
    val updateDomesticMailingData: LiveData<DomesticMailingBasicFormModel> = _updateDomesticMailingData

    private val _onChangeDeliveryLiveData = MutableLiveData<ApiResult<Account>>()
    val onChangeDeliveryLiveData : LiveData<ApiResult<Account>> = _onChangeDeliveryLiveData

    init {
        // The subscription is added to disposables, so that container controls how long it lives.
        disposables += App.me.rxAccount
            .subscribe({
                // An emission with a null value changes nothing, and the last published form
                // stays.
                it.value?.let { account ->
                    val data = DomesticMailingBasicFormModel()
                    data.currency = account.currency
                    data.showEasyParcelOption = account.showEasyParcelOption
                    data.isEasyParcel = account.isEasyParcel
                    // Set only when the account has EasyParcel data.
                    account.easyParcel?.let {
                        data.easyParcel = it
                    }
                    // For example, a currency string other than the HKD name gives false.
                    data.isHK = account.currency == CurrencyType.HKD.currencyName
                    data.isShowAnteraja = account.isShowAnterajaOption
                    data.localMailOptions = account.storeShippingOptions?.localMailOptions
                    data.anterajaModel = account.anterajaInfoModel
                    _updateDomesticMailingData.value = data
                }
            }, {
                if (AppUtils.shared.isDebug()) {
                    Log.i(DomesticMailingBasicViewModel::class.java.simpleName, "數據監聽異常")
                }
            })
    }

    fun onCloseDelivery(removeOptions: List<BaseShippingOptionModel>) {
        // An empty list still sends the request, with an empty delete entry.
        val ids = removeOptions.map { it.id }
        onChangeDelivery(hashMapOf("delete" to ids))
    }

    fun onActionEasyParcel(isOn: Boolean) {
        _onChangeDeliveryLiveData.postValue(ApiResult.loading())
        viewModelScope.launch {
            val map = hashMapOf<String, Any>(
                "delivery_type" to SettingShippingType.Mailing.value,
                "is_easyParcel_localDelivery" to isOn
            )

            // Only the second component, the error, is read from the result.
            val (_, e) = RxServiceFactory
                .shared
                .changeEasyParcelDeliveryType(map)

            // Returning here skips the account refresh, so no success follows an error.
            e?.let {
                _onChangeDeliveryLiveData.postValue(ApiResult.error(it))
                return@launch
            }
            onUpdateAccount()
        }
    }

    /**
     * Turns the Anteraja option off by sending active set to false.
     */
    fun onCloseAnterajaOption() {
        _onChangeDeliveryLiveData.postValue(ApiResult.loading())
        viewModelScope.launch {
            val map = hashMapOf<String, Any>(
                "active" to false
            )

            val (_, e) = RxServiceFactory
                .shared
                .onUpdateAnterajaData(map)

            e?.let {
                _onChangeDeliveryLiveData.postValue(ApiResult.error(it))
                return@launch
            }
            onUpdateAccount()
        }
    }

    /**
     * Used by onCloseDelivery, with a map that holds the ids to delete.
     */
    private fun onChangeDelivery(params: HashMap<String, Any>) {
        _onChangeDeliveryLiveData.postValue(ApiResult.loading())
        viewModelScope.launch {
            val (_, e) = RxServiceFactory
                .shared
                .onModifyDeliveryOptions(params)

            e?.let {
                _onChangeDeliveryLiveData.postValue(ApiResult.error(it))
                return@launch
            }
            onUpdateAccount()
        }
    }

    /**
     * Runs only after a change request succeeds, and posts the first component of the store-detail
     * result as success.
     */
    private suspend fun onUpdateAccount() {
        // 獲取商店信息
        val (account) = RxServiceFactory
            .shared
            .getStoreDetailNew()
        _onChangeDeliveryLiveData.postValue(ApiResult.success(account))
    }
}
