/*
 * Builds a pickup-settings form from the shared store account and sends changes to local pickup
 * delivery back to the server. The init subscription turns each non-null account emission into a
 * DomesticPickUpBasicFormModel and posts it to updateDomesticPickUpData. The two server-changing
 * actions run the same pipeline: a modify call, then a store-detail refetch. Each stage of that
 * pipeline reaches onChangePickUpLiveData as loading, success or error. Both actions write to the
 * same LiveData, so an observer cannot tell which call a result came from.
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
import com.garmerel.boutir.model.CurrencyType
import com.garmerel.boutir.model.SettingShippingType
import com.garmerel.boutir.utils.AppUtils
import com.garmerel.boutir.utils.BTThrowable
import io.reactivex.rxjava3.kotlin.plusAssign
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flatMapConcat
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch

class DomesticPickUpBasicViewModel: BaseViewModel() {
    private val _updateDomesticPickUpData = MutableLiveData<DomesticPickUpBasicFormModel>()
    val updateDomesticPickUpData: LiveData<DomesticPickUpBasicFormModel> = _updateDomesticPickUpData
    /**
     * Holds null until the first action runs, then loading followed by either success with the
     * refetched account or error.
     */
    private val _onChangePickUpLiveData = MutableLiveData<ApiResult<Account>?>()
    val onChangePickUpLiveData: LiveData<ApiResult<Account>?> = _onChangePickUpLiveData

    init {
        // Account emissions with a null value are skipped, so the form keeps its last state;
        // subscription errors are only logged, and only in debug builds.
        disposables += App.me.rxAccount.subscribe({ account ->
            account.value?.let {
                val formModel = DomesticPickUpBasicFormModel()
                formModel.currency = it.currency
                formModel.showEasyParcelOption = it.showEasyParcelOption
                formModel.isEasyParcel = it.isEasyParcel
                // The form model's own easyParcel default is kept when the account has none.
                it.easyParcel?.let{
                    formModel.easyParcel = it
                }
                // Plain string comparison, so a currency name that differs only in case gives
                // false.
                formModel.isHK = it.currency == CurrencyType.HKD.currencyName
                formModel.localPickupOptions = it.storeShippingOptions?.localPickupOptions
                formModel.senderInfo = it.getSenderInfoModel()

                _updateDomesticPickUpData.value = formModel
            }
        }, { exception ->
            if (AppUtils.shared.isDebug()) Log.i(DomesticPickUpBasicViewModel::class.java.simpleName, "數據監聽異常")
        })
    }

    /**
     * The ids of the given options are sent under "delete", e.g. two options with ids 3 and 7 send
     * [3, 7]; an empty list still makes the request.
     */
    fun onCloseDelivery(removeOptions: List<BaseShippingOptionModel>) {
        var params: HashMap<String, Any> = HashMap()
        params["delete"] = removeOptions.map { it.id }
        onChangeDelivery(params)
    }

    fun onActionEasyParcel(isOn: Boolean) {
        val params: HashMap<String, Any> = HashMap()
        params["delivery_type"] = SettingShippingType.PickupLocker.value
        // The delivery type is always PickupLocker here; only this flag varies between on and off.
        params["is_easyParcel_localPickup"] = isOn

        viewModelScope.launch {
            flow {
                val returnValues =  RxServiceFactory.shared.changeEasyParcelDeliveryType(params)
                // Only the error half of the pair is checked below; the Boolean is ignored.
                emit(returnValues)
            }.flatMapConcat { returnValues: Pair<Boolean, BTThrowable?> ->
                if (returnValues.second != null) {
                    // Throwing here skips the refetch and lets catch turn the failure into
                    // ApiResult.error.
                    throw (returnValues.second as Throwable)
                } else {
                    flow<ApiResult<Account>> {
                        val accountPair = RxServiceFactory.shared.getStoreDetailNew()
                        val returnApiValues = ApiResult.success(accountPair.first)
                        emit(returnApiValues)
                    }
                }
            }.flowOn(Dispatchers.IO)
                .onStart { emit(ApiResult.loading()) }
                .catch { e -> emit(ApiResult.error(e)) }
                .collect {
                    // onStart, catch and collect sit after flowOn, so they run in viewModelScope's
                    // context rather than on IO, which lets this assign value directly.
                    _onChangePickUpLiveData.value = it
                }
        }
    }

    /**
     * Same pipeline as onActionEasyParcel, but it calls onModifyDeliveryOptions with the caller's
     * params.
     */
    private fun onChangeDelivery(params: HashMap<String, Any>) {

        viewModelScope.launch {
            flow {
                val returnValues =  RxServiceFactory.shared.onModifyDeliveryOptions(params)
                emit(returnValues)
            }.flatMapConcat { returnValues: Pair<Boolean, BTThrowable?> ->
                if (returnValues.second != null) {
                    throw (returnValues.second as Throwable)
                } else {
                    flow<ApiResult<Account>> {
                        val accountPair = RxServiceFactory.shared.getStoreDetailNew()
                        val returnApiValues = ApiResult.success(accountPair.first)
                        emit(returnApiValues)
                    }
                }
            }.flowOn(Dispatchers.IO)
                .onStart { emit(ApiResult.loading()) }
                .catch { e -> emit(ApiResult.error(e)) }
                .collect {
                    _onChangePickUpLiveData.value = it
                }
        }

    }
}
