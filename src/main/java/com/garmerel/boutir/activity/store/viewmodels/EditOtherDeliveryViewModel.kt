/*
 * Edits a store's self-managed delivery options for one shipping setting: a checkout-paid option,
 * a pay-on-delivery option and a meet-up option. The init block copies the given options into one
 * shared EditOtherDeliveryFormModel and publishes it. onChangeCourier changes that same form when
 * a courier is picked and publishes it again. Saving compares a form against the original options
 * to build create, update and delete lists, and removing sends every original id for deletion.
 * Both go through callServiceChangeDelivery, which reports loading, then success or error, on
 * setUpDeliveryOptionLiveData.
 */
package com.garmerel.boutir.activity.store.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.garmerel.boutir.activity.store.models.Account
import com.garmerel.boutir.activity.store.models.BaseShippingOptionModel
import com.garmerel.boutir.activity.store.models.LogisticsServiceItemModel
import com.garmerel.boutir.activity.store.models.StoreShippingType
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.ApiResult
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.getStoreDetailNew
import com.garmerel.boutir.manager.rx.onModifyDeliveryOptions
import com.garmerel.boutir.model.SettingShippingType
import com.garmerel.boutir.utils.getFormattedPrice
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.*
import kotlinx.coroutines.launch

/**
 * settingType decides whether the pickup line and location input are shown and which shipping
 * identifier new options get. For each kind of option, only the first matching entry in
 * editDeliveryOption is used.
 */
class EditOtherDeliveryViewModel constructor(
    private val settingType: SettingShippingType, private val editDeliveryOption: List<BaseShippingOptionModel>
) : DeliveryBasicViewModel() {

    private val _updateFormModelLiveData: MutableLiveData<EditOtherDeliveryFormModel> = MutableLiveData()
    val updateFormModelLiveData: LiveData<EditOtherDeliveryFormModel> = _updateFormModelLiveData

    /**
     * The same instance is edited by init and onChangeCourier and posted each time, so observers
     * always receive this one object with its latest values.
     */
    val formModel: EditOtherDeliveryFormModel = EditOtherDeliveryFormModel()

    /**
     * Marked internal rather than private, so code in the same module can set the result directly.
     */
    internal val _setUpDeliveryOptionLiveData: MutableLiveData<ApiResult<Account>> = MutableLiveData()
    val setUpDeliveryOptionLiveData: LiveData<ApiResult<Account>> = _setUpDeliveryOptionLiveData

    /**
     * Matches the first option that is neither pay-on-delivery nor meet-up. onChangeCourier also
     * uses it to restore a typed pickup location.
     */
    private val checkOutOption = editDeliveryOption.firstOrNull { !it.payOnDelivery && !it.isMeetUp }

    private val payOnDeliveryOption = editDeliveryOption.firstOrNull { it.payOnDelivery && !it.isMeetUp }

    /**
     * Holds the last matched service. In init each block can overwrite it, so meet-up wins over
     * pay-on-delivery, which wins over checkout.
     */
    var changeCourier: LogisticsServiceItemModel? = null
        private set

    init {
        // For pickup lockers the pickup-point line is shown, but the meet-up block below hides it
        // again if a meet-up option exists.
        if (settingType == SettingShippingType.PickupLocker) {
            formModel.isHiddenPickUpPointLine = false
        }

        // The three remove flags chain together so the remove button is hidden only when no option
        // of any kind exists. For example, with only a pay-on-delivery option: remove is true,
        // remove2 is false, remove3 takes remove2, so isHiddenRemove is false.
        val remove = if (checkOutOption != null) {
            var courierName = checkOutOption.courierName
            // If the account's logistics services give a match for the stored name, its value
            // replaces the raw courier name and it becomes the current courier. Without a match
            // the raw name stays.
            App.me.account?.logisticsServices?.find(courierName)?.let {
                courierName = it.value
                changeCourier = it
            }
            formModel.selectedLocation = courierName
            formModel.pickupLocation = courierName
            formModel.isPayOnCheckOut = true
            // The price is formatted only when it parses as a number. For example, "12.5" is
            // formatted, while "" or non-numeric text leaves the form's existing price unchanged.
            if (checkOutOption.optionPrice.toDoubleOrNull() != null) {
                formModel.payOnCheckOutPrice = checkOutOption.optionPrice.getFormattedPrice()
            }
            formModel.payOnCheckOutDesc = checkOutOption.itemShippingDesc
            formModel.isAcceptCash = checkOutOption.canReceiveCash
            formModel.pickUpPointLink = checkOutOption.pickupLocationLink
            false
        } else {
            true
        }

        // This block runs after the checkout block, so when both exist the pay-on-delivery courier
        // name, cash flag and link overwrite the checkout values.
        val remove2 = if (payOnDeliveryOption != null) {
            var courierName = payOnDeliveryOption.courierName
            App.me.account?.logisticsServices?.find(courierName)?.let {
                courierName = it.value
                changeCourier = it
            }
            formModel.isPayOnDelivery = payOnDeliveryOption.payOnDelivery
            formModel.selectedLocation = courierName
            formModel.pickupLocation = courierName
            formModel.isAcceptCash = payOnDeliveryOption.canReceiveCash
            formModel.pickUpPointLink = payOnDeliveryOption.pickupLocationLink
            false
        } else {
            remove
        }

        val meetupOption = editDeliveryOption.firstOrNull { it.isMeetUp }
        // Meet-up is applied last and takes over the form. It clears both payment modes, hides
        // their sections and the pickup line, clears the link and shows only the meet-up section.
        val remove3 = if (meetupOption != null) {
            var courierName = meetupOption.courierName
            App.me.account?.logisticsServices?.find(courierName)?.let {
                courierName = it.value
                changeCourier = it
            }

            formModel.isMeetUp = true
            formModel.isPayOnCheckOut = false
            formModel.isPayOnDelivery = false
            formModel.selectedLocation = courierName
            formModel.pickupLocation = courierName
            formModel.isAcceptCash = meetupOption.canReceiveCash
            formModel.pickUpPointLink = ""

            if (meetupOption.optionPrice.toDoubleOrNull() != null) {
                formModel.meetUpPrice = meetupOption.optionPrice.getFormattedPrice()
            }
            formModel.meetUpDesc = meetupOption.itemShippingDesc
            formModel.isHiddenCheckoutView = true
            formModel.isHiddenPayOnDeliveryView = true
            formModel.isHiddenPickUpPointLine = true
            formModel.isHiddenMeetupSectionView = false

            false
        } else {
            remove2
        }

        formModel.isHiddenRemove = remove3
        // The location input is hidden only for pickup-locker settings, whatever options exist.
        formModel.isHiddenInputLocation = settingType == SettingShippingType.PickupLocker

        _updateFormModelLiveData.value = formModel
    }

    /**
     * Any argument that is not a LogisticsServiceItemModel is ignored, and the form is neither
     * changed nor republished.
     */
    fun onChangeCourier(any: Any?) {
        if (any is LogisticsServiceItemModel) {
            changeCourier = any
            var pickupLocation = any.value
            // "Other" shows the location input and restores the original checkout courier name,
            // falling back to the pay-on-delivery name and then "". Meet-up hides the input and
            // turns off both payment modes. Any other courier hides the input and uses the service
            // value as the location.
            if (any.isOther || any.isMeetUp) {
                if (any.isOther) {
                    pickupLocation = checkOutOption?.courierName ?: ""
                    if (pickupLocation.isEmpty()) {
                        pickupLocation = payOnDeliveryOption?.courierName ?: ""
                    }
                } else {
                    formModel.isPayOnCheckOut = false
                    formModel.isPayOnDelivery = false
                }
                formModel.isHiddenInputLocation = any.isMeetUp
            } else {
                formModel.isHiddenInputLocation = true
            }

            // These sections switch as a group: meet-up shows only its own section, and every
            // other choice shows checkout, pay-on-delivery and the pickup line.
            formModel.isMeetUp = any.isMeetUp
            formModel.isHiddenCheckoutView = any.isMeetUp
            formModel.isHiddenPayOnDeliveryView = any.isMeetUp
            formModel.isHiddenPickUpPointLine = any.isMeetUp
            formModel.isHiddenMeetupSectionView = !any.isMeetUp
            formModel.pickupLocation = pickupLocation
            formModel.selectedLocation = any.value
            _updateFormModelLiveData.value = formModel
        }
    }

    /**
     * Builds the request from the form passed in, which need not be this view model's own
     * formModel.
     */
    fun onSaveDeliveryOption(formModel: EditOtherDeliveryFormModel) {
        val requestParams = onCreateParams(formModel)
        callServiceChangeDelivery(requestParams)
    }

    /**
     * Every id in the original list is sent, including entries beyond the first of each kind.
     */
    fun onRemoveDelivery() {
        callServiceChangeDelivery(HashMap<String, Any>().also {
            it["delete"] = editDeliveryOption.map {
                it.id
            }
        })
    }

    /**
     * The modify call runs first. A non-null error in its pair is thrown so catch turns it into an
     * error result. Otherwise the store detail is fetched and its first value becomes the success
     * result. flowOn moves both calls to IO, onStart emits loading before them, and collect sets
     * LiveData in viewModelScope.
     */
    private fun callServiceChangeDelivery(requestParams: HashMap<String, Any>) {
        viewModelScope.launch {
            flow {
                emit(RxServiceFactory.shared.onModifyDeliveryOptions(requestParams))
            }.flatMapConcat {
                if (it.second != null) {
                    throw it.second!!
                }
                flow {
                    val result = RxServiceFactory.shared.getStoreDetailNew()
                    emit(ApiResult.success(result.first))
                }
            }.flowOn(Dispatchers.IO).onStart {
                emit(ApiResult.loading())
            }.catch {
                emit(ApiResult.error(it))
            }.collect {
                _setUpDeliveryOptionLiveData.value = it
            }
        }
    }

    /**
     * For each kind: existing and enabled means update, editing the original object in place;
     * existing and disabled means delete by id; absent and enabled means create. For example, if
     * only a checkout option exists and the form has checkout off and meet-up on, the result is
     * delete [its id] plus create [new meet-up].
     */
    private fun onCreateParams(formModel: EditOtherDeliveryFormModel): HashMap<String, Any> {
        val createOption = mutableListOf<BaseShippingOptionModel>()
        val updateOption = mutableListOf<BaseShippingOptionModel>()
        val deleteOption = mutableListOf<String>()
        val checkOutOption = editDeliveryOption.firstOrNull { !it.payOnDelivery && !it.isMeetUp }
        if (checkOutOption != null) {
            // 判定是否能更新?
            if (formModel.isPayOnCheckOut) {
                checkOutOption.also {
                    it.optionPrice = formModel.payOnCheckOutPrice
                    it.itemShippingDesc = formModel.payOnCheckOutDesc
                    it.courierName = formModel.pickupLocation
                    it.canReceiveCash = formModel.isAcceptCash
                    it.pickupLocationLink = formModel.pickUpPointLink
                }
                updateOption.add(checkOutOption)
            } else {
                deleteOption.add(checkOutOption.id)
            }
        } else {
            if (formModel.isPayOnCheckOut) {
                createOption.add(BaseShippingOptionModel().also {
                    it.optionPrice = if (formModel.isPayOnCheckOut) formModel.payOnCheckOutPrice else ""
                    it.payOnDelivery = false
                    it.itemShippingDesc = formModel.payOnCheckOutDesc
                    it.courierName = formModel.pickupLocation
                    it.hasIntegration = false
                    it.canReceiveCash = formModel.isAcceptCash
                    it.pickupLocationLink = formModel.pickUpPointLink
                    // Mailing settings tag new options as LocalMail, and every other setting tags
                    // them as LocalPickup.
                    it.shippingOption = if (settingType == SettingShippingType.Mailing)
                        StoreShippingType.LocalMail.identifier else StoreShippingType.LocalPickup.identifier
                })
            }
        }


        val payOnDeliveryOption = editDeliveryOption.firstOrNull { it.payOnDelivery && !it.isMeetUp }
        if (payOnDeliveryOption != null) {
            // 判定是否能更新?
            if (formModel.isPayOnDelivery) {
                // A pay-on-delivery update copies only the cash flag, link and courier name. Its
                // price and description stay as they were.
                payOnDeliveryOption.also {
                    it.payOnDelivery = formModel.isPayOnDelivery
                    it.canReceiveCash = formModel.isAcceptCash
                    it.pickupLocationLink = formModel.pickUpPointLink
                    it.courierName = formModel.pickupLocation
                }
                updateOption.add(payOnDeliveryOption)
            } else {
                deleteOption.add(payOnDeliveryOption.id)
            }
        } else {
            if (formModel.isPayOnDelivery) {
                createOption.add(BaseShippingOptionModel().also {
                    it.payOnDelivery = true
                    it.hasIntegration = false
                    it.canReceiveCash = formModel.isAcceptCash
                    it.pickupLocationLink = formModel.pickUpPointLink
                    it.courierName = formModel.pickupLocation
                    it.shippingOption = if (settingType == SettingShippingType.Mailing)
                        StoreShippingType.LocalMail.identifier else StoreShippingType.LocalPickup.identifier
                })
            }
        }

        val oldMeetupOption = editDeliveryOption.firstOrNull { it.isMeetUp }
        if (oldMeetupOption != null) {
            // 判定是否能更新?
            if (formModel.isMeetUp) {
                // A meet-up update changes only price, description and cash flag. Its courier name
                // and link are kept.
                oldMeetupOption.also {
                    it.optionPrice = formModel.meetUpPrice
                    it.itemShippingDesc = formModel.meetUpDesc
                    it.canReceiveCash = formModel.isAcceptCash
                }
                updateOption.add(oldMeetupOption)
            } else {
                deleteOption.add(oldMeetupOption.id)
            }
        } else {
            if (formModel.isMeetUp) {
                // A new meet-up option uses the form's pickup location as its courier name. Its
                // link and payOnDelivery stay at the model defaults.
                createOption.add(BaseShippingOptionModel().also {
                    it.isMeetUp = true
                    it.optionPrice = formModel.meetUpPrice
                    it.itemShippingDesc = formModel.meetUpDesc
                    it.canReceiveCash = formModel.isAcceptCash
                    it.courierName = formModel.pickupLocation
                    it.shippingOption = if (settingType == SettingShippingType.Mailing)
                        StoreShippingType.LocalMail.identifier else StoreShippingType.LocalPickup.identifier
                })
            }
        }

        // Each key is added only when its list is non-empty, so a form that matches no create,
        // update or delete yields an empty map.
        val requestParams = hashMapOf<String, Any>()
        if (createOption.isNotEmpty()) {
            requestParams["create"] = createOption.map {
                createOptionParams(it)
            }
        }
        if (updateOption.isNotEmpty()) {
            requestParams["update"] = updateOption.map {
                createOptionParams(it)
            }
        }
        if (deleteOption.isNotEmpty()) {
            requestParams["delete"] = deleteOption
        }
        return requestParams
    }
}
