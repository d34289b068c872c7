/*
 * Edits a store's single air-mail delivery option, or creates one when none is supplied.
 * Construction fills a form model from the first supplied option and publishes it. Saving turns
 * the form into create or update parameters, and removing sends the ids of every supplied option
 * under "delete". Both requests go through one path that modifies the delivery options and then
 * reloads store details, emitting loading, success or error into a LiveData.
 */
package com.garmerel.boutir.activity.store.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.garmerel.boutir.activity.store.models.Account
import com.garmerel.boutir.activity.store.models.BaseShippingOptionModel
import com.garmerel.boutir.activity.store.models.StoreShippingType
import com.garmerel.boutir.manager.ApiResult
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.getStoreDetailNew
import com.garmerel.boutir.manager.rx.onModifyDeliveryOptions
import com.garmerel.boutir.utils.getFormattedPrice
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flatMapConcat
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch

class EditAirMailDeliveryViewModel(private val editDeliveryOption: List<BaseShippingOptionModel>) : DeliveryBasicViewModel() {

    private val _updateFormModelLiveData = MutableLiveData<EditAirMailDeliveryFormModel>()
    val updateFormModelLiveData: LiveData<EditAirMailDeliveryFormModel> = _updateFormModelLiveData

    val formModel = EditAirMailDeliveryFormModel()

    private val _setUpDeliveryOptionLiveData = MutableLiveData<ApiResult<Account>>()
    val setUpDeliveryOptionLiveData: LiveData<ApiResult<Account>> = _setUpDeliveryOptionLiveData

    init {
        var isRemoveHidden = true
        // Only the first option feeds the form, so the remove button is hidden only when the list
        // is empty.
        editDeliveryOption.firstOrNull()?.let {
            isRemoveHidden = false
            formModel.courierName = it.courierName

            // A price that doesn't parse counts as 0.0, so "" or "abc" leaves isDeliveryFee false
            // and deliverFeePrice untouched.
            val price = it.optionPrice.toDoubleOrNull() ?: 0.0
            if (price > 0) {
                formModel.isDeliveryFee = true
                formModel.deliverFeePrice = it.optionPrice.getFormattedPrice()
            } else {
                formModel.isDeliveryFee = false
            }
        }
        formModel.isHiddenRemove = isRemoveHidden
        // Because setValue is used here, the view model must be constructed on the main thread.
        _updateFormModelLiveData.value = formModel
    }

    fun onSaveDeliveryOption(formModel: EditAirMailDeliveryFormModel) {
        val requestParams = onCreateParams(formModel)
        callServiceChangeDelivery(requestParams)
    }

    fun onRemoveDelivery() {
        val hm = HashMap<String, Any>()
        // Every supplied option's id is deleted, not just the first one that the form shows.
        val deleteIds = editDeliveryOption.map { it.id }
        hm["delete"] = deleteIds
        callServiceChangeDelivery(hm)
    }

    private fun callServiceChangeDelivery(requestParams: HashMap<String, Any>) {
        viewModelScope.launch {
            // The service call and the store reload run on IO because of flowOn, while loading,
            // error and the collect step stay on the collecting thread. A non-null error from the
            // modify call is thrown, and catch turns it into ApiResult.error.
            flow { emit(RxServiceFactory.shared.onModifyDeliveryOptions(requestParams)) }
                .flatMapConcat { (_, error) ->

                    if (error != null) throw error

                    // Only the first component of the store-detail result is wrapped as success.
                    flow { emit(ApiResult.success(RxServiceFactory.shared.getStoreDetailNew().first)) }
                }
                .flowOn(Dispatchers.IO)
                .onStart { emit(ApiResult.loading()) }
                .catch { emit(ApiResult.error(it)) }
                .collect { _setUpDeliveryOptionLiveData.value = it }
        }
    }

    /**
     * Exactly one of "create" or "update" is put in the map. An existing option is changed in
     * place, and an empty price string means no fee.
     */
    private fun onCreateParams(formModel: EditAirMailDeliveryFormModel): HashMap<String, Any> {
        val deliveryOptionCreate = ArrayList<BaseShippingOptionModel>()
        val deliveryOptionUpdate = ArrayList<BaseShippingOptionModel>()

        editDeliveryOption.firstOrNull()?.let { model ->
            val courierFee = formModel.isDeliveryFee
            model.optionPrice = if (courierFee) formModel.deliverFeePrice else ""
            model.courierName = formModel.courierName
            deliveryOptionUpdate.add(model)
        } ?: run {
            val model = BaseShippingOptionModel()
            val courierFee = formModel.isDeliveryFee
            model.optionPrice = if (courierFee) formModel.deliverFeePrice else ""
            model.payOnDelivery = false
            model.courierName = formModel.courierName
            model.hasIntegration = false
            // A new option is typed as air mail, with pay-on-delivery and integration both false.
            model.shippingOption = StoreShippingType.AirMail.identifier
            deliveryOptionCreate.add(model)
        }

        val hm = HashMap<String, Any>()

        if (deliveryOptionCreate.isNotEmpty()) {
            val params = deliveryOptionCreate.map { createOptionParams(it) }
            hm["create"] = params
        }

        if (deliveryOptionUpdate.isNotEmpty()) {
            val params = deliveryOptionUpdate.map { createOptionParams(it) }
            hm["update"] = params
        }

        return hm
    }

}
