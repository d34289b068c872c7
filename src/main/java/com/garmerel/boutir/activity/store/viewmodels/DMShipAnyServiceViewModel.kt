/*
 * Drives the setup form for one courier service: it fills a ShipAnyServiceFormModel from the
 * delivery options being edited and publishes it once through updateFormModelLiveData. On save, it
 * turns the submitted form into create, update and delete lists and sends them to the server.
 * Among the edited options, only the first checkout option (payOnDelivery false) and the first
 * pay-on-delivery option are used. onSaveData reports loading, error or the refreshed store
 * Account on setUpDeliveryOptionLiveData.
 */
package com.garmerel.boutir.activity.store.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.garmerel.boutir.activity.store.deliveryPayment.option.DMShipAnyServiceType
import com.garmerel.boutir.activity.store.deliveryPayment.option.DMShipAnyServiceType.ZTODelivery
import com.garmerel.boutir.activity.store.deliveryPayment.option.DMShipAnyServiceType.hkPostDelivery
import com.garmerel.boutir.activity.store.deliveryPayment.option.DMShipAnyServiceType.sfColdChain
import com.garmerel.boutir.activity.store.deliveryPayment.option.DMShipAnyServiceType.sfDelivery
import com.garmerel.boutir.activity.store.models.Account
import com.garmerel.boutir.activity.store.models.BaseShippingOptionModel
import com.garmerel.boutir.activity.store.models.StoreShippingType
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.ApiResult
import com.garmerel.boutir.manager.ConfigManager
import com.garmerel.boutir.manager.isDisableSFColdChain
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.getStoreDetailNew
import com.garmerel.boutir.manager.rx.onModifyDeliveryOptions
import com.garmerel.boutir.utils.getFormattedPrice
import kotlinx.coroutines.launch

/**
 * dmShipAnyType decides which form sections are shown and which shipping identifier new options
 * get; an empty editDeliveryOption means the service is being set up from scratch.
 */
class DMShipAnyServiceViewModel(
    private val dmShipAnyType: DMShipAnyServiceType,
    private val editDeliveryOption: List<BaseShippingOptionModel>
) : DeliveryBasicViewModel() {

    private val _updateFormModelLiveData = MutableLiveData<ShipAnyServiceFormModel>()
    val updateFormModelLiveData: LiveData<ShipAnyServiceFormModel> = _updateFormModelLiveData
    /**
     * Filled only during init; onSaveData takes its own form model parameter, which hides this
     * field inside that call.
     */
    private var formModel = ShipAnyServiceFormModel()

    private val _setUpDeliveryOptionLiveData = MutableLiveData<ApiResult<Account>>()
    val setUpDeliveryOptionLiveData: LiveData<ApiResult<Account>> =
        _setUpDeliveryOptionLiveData

    init {
        if (editDeliveryOption.isNotEmpty()) {

            // A checkout option turns the checkout switch on, and its price is formatted for
            // display; if there is none, the switch is set off.
            editDeliveryOption.firstOrNull { !it.payOnDelivery }?.let {
                formModel.isPayOnCheckOut = true
                formModel.checkOutPrice = it.optionPrice.getFormattedPrice()
                formModel.checkOutDesc = it.itemShippingDesc
                formModel.isAutomateOnCheckout = it.hasIntegration
            } ?: run { formModel.isPayOnCheckOut = false }

            editDeliveryOption.firstOrNull { it.payOnDelivery }?.let {
                formModel.isPayOnDelivery = true
                formModel.deliveryDesc = it.itemShippingDesc
                formModel.isAutomateOnDelivery = it.hasIntegration
            }
        }

        // Pay on delivery is hidden for HK Post, and for SF cold chain only while the config flag
        // disables it; otherwise the flag is left untouched.
        if ((dmShipAnyType == sfColdChain && ConfigManager.shared.isDisableSFColdChain) ||
            dmShipAnyType == hkPostDelivery
        ) {
            formModel.isShowPayOnDelivery = false
        }

        formModel.isShowPayOnDeDeliveryAutomation = dmShipAnyType == sfDelivery
        // The sender phone comes from the logged-in account and is null when there is no account
        // or sender info.
        formModel.phoneNumber = App.me.account?.getSenderInfoModel()?.senderPhone
        formModel.isShowPhoneValidation = dmShipAnyType == hkPostDelivery
        _updateFormModelLiveData.value = formModel
    }

    /**
     * Loading is posted before the request starts, so observers see it first.
     */
    fun onSaveData(formModel: ShipAnyServiceFormModel) {
        _setUpDeliveryOptionLiveData.postValue(ApiResult.loading())

        val param = onCreateParams(formModel)
        viewModelScope.launch {
            // The second element of the returned pair is the error; when it is non-null, the store
            // detail is not reloaded.
            val error = RxServiceFactory.shared.onModifyDeliveryOptions(param).second
            if (error != null) {
                _setUpDeliveryOptionLiveData.postValue(ApiResult.error(error))
                return@launch
            }

            // The store detail is fetched only after the change succeeded, so the posted Account
            // reflects the saved options.
            val account = RxServiceFactory.shared.getStoreDetailNew().first
            _setUpDeliveryOptionLiveData.postValue(ApiResult.success(account))
        }
    }

    private fun onCreateParams(formModel: ShipAnyServiceFormModel): HashMap<String, Any> {
        val createPartList = mutableListOf<BaseShippingOptionModel>()
        val updatePartList = mutableListOf<BaseShippingOptionModel>()
        val deletePartList = mutableListOf<Any>()

        // Existing options are changed in place, so the objects in editDeliveryOption carry the
        // new values even if the request fails.
        editDeliveryOption.firstOrNull { !it.payOnDelivery }?.let {
            if (formModel.isPayOnCheckOut || formModel.isAutomateOnCheckout) {
                // When only automation is on, the option is kept with an empty price and
                // description. For example, with checkout off and automation on, the option is
                // updated with optionPrice "" and hasIntegration true. With both off, its id goes
                // to delete instead.
                if (formModel.isPayOnCheckOut) {
                    it.optionPrice = formModel.checkOutPrice
                    it.itemShippingDesc = formModel.checkOutDesc
                } else {
                    it.optionPrice = ""
                    it.itemShippingDesc = ""
                }
                it.hasIntegration = formModel.isAutomateOnCheckout
                updatePartList.add(it)
            } else {
                deletePartList.add(it.id)
            }
        } ?: run {
            if (formModel.isPayOnCheckOut || formModel.isAutomateOnCheckout) {
                val tempModel = BaseShippingOptionModel()
                tempModel.payOnDelivery = false
                tempModel.optionPrice = formModel.checkOutPrice
                tempModel.itemShippingDesc = formModel.checkOutDesc
                tempModel.hasIntegration = formModel.isAutomateOnCheckout
                tempModel.shippingOption = when (dmShipAnyType) {
                    sfDelivery -> StoreShippingType.SFDelivery.identifier
                    sfColdChain -> StoreShippingType.SFColdChain.identifier
                    ZTODelivery -> StoreShippingType.ZTODelivery.identifier
                    hkPostDelivery -> StoreShippingType.hkPostDelivery.identifier
                }
                createPartList.add(tempModel)
            }
        }

        // Only the isPayOnDelivery switch decides between keeping and deleting the option;
        // automation alone does not keep it.
        editDeliveryOption.firstOrNull { it.payOnDelivery }?.let {
            if (formModel.isPayOnDelivery) {
                it.payOnDelivery = formModel.isPayOnDelivery
                it.itemShippingDesc = formModel.deliveryDesc
                it.hasIntegration = formModel.isAutomateOnDelivery
                updatePartList.add(it)
            } else {
                deletePartList.add(it.id)
            }
        } ?: run {
            if (formModel.isPayOnDelivery) {
                val tempModel = BaseShippingOptionModel()
                tempModel.payOnDelivery = true
                tempModel.itemShippingDesc = formModel.deliveryDesc
                tempModel.hasIntegration = formModel.isAutomateOnDelivery
                tempModel.shippingOption = when (dmShipAnyType) {
                    sfDelivery -> StoreShippingType.SFDelivery.identifier
                    sfColdChain -> StoreShippingType.SFColdChain.identifier
                    ZTODelivery -> StoreShippingType.ZTODelivery.identifier
                    hkPostDelivery -> StoreShippingType.hkPostDelivery.identifier
                }
                createPartList.add(tempModel)
            }
        }

        // A key is added only when its list is non-empty. For example, removing a checkout option
        // and adding pay on delivery gives {"delete": [id], "create": [option]}, and the map can
        // be empty when nothing exists and all switches are off.
        val params = HashMap<String, Any>()
        if (createPartList.isNotEmpty()) {
            params.put("create", createPartList.map { createOptionParams(it) })
        }
        if (updatePartList.isNotEmpty()) {
            params.put("update", updatePartList.map { createOptionParams(it) })
        }
        if (deletePartList.isNotEmpty()) {
            params.put("delete", deletePartList)
        }
        return params
    }

}
