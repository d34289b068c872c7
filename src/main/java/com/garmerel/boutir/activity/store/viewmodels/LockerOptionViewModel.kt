/*
 * Fills a locker shipping form from the store's existing delivery options, then turns the user's
 * edited form back into create, update and delete lists and sends them. The init block reads the
 * first checkout option and the first pay-on-delivery option into formModel, applies the config
 * and locker-type flags, and posts the result to updateFormModelLiveData. onSaveData builds the
 * request with onCreateParams, sends it, then reloads store details, posting loading, success or
 * error to setUpLockerOptionLiveData. onCreateParams writes edited values directly into the
 * objects of editDeliveryOption, so those objects change even if the request fails.
 */
package com.garmerel.boutir.activity.store.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.garmerel.boutir.activity.store.models.Account
import com.garmerel.boutir.activity.store.models.BaseShippingOptionModel
import com.garmerel.boutir.activity.store.models.StoreShippingType
import com.garmerel.boutir.manager.ApiResult
import com.garmerel.boutir.manager.ConfigManager
import com.garmerel.boutir.manager.isEnableHKPostPickup
import com.garmerel.boutir.manager.isEnableSFAutomation
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.getStoreDetailNew
import com.garmerel.boutir.manager.rx.onModifyDeliveryOptions
import com.garmerel.boutir.utils.getFormattedPrice
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flatMapConcat
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onStart

class LockerOptionViewModel(
    private val lockerType: StoreShippingType,
    private val editDeliveryOption: List<BaseShippingOptionModel>
) : DeliveryBasicViewModel() {

    private val _updateFormModelLiveData = MutableLiveData<LockerOptionFormModel>()
    val updateFormModelLiveData: LiveData<LockerOptionFormModel> = _updateFormModelLiveData

    private var formModel = LockerOptionFormModel()

    init {
        if (editDeliveryOption.isNotEmpty()) {
            // The first option with payOnDelivery false is treated as the checkout option. The
            // trailing lambda runs only when no such option exists, and then clears
            // isPayOnCheckOut.
            editDeliveryOption.firstOrNull { !it.payOnDelivery }?.also {
                formModel.isPayOnCheckOut = true
                formModel.checkOutPrice = it.optionPrice.getFormattedPrice()
                formModel.checkOutDesc = it.itemShippingDesc
                formModel.isAutomateOnCheckout = it.hasIntegration
            } ?: {
                formModel.isPayOnCheckOut = false
            }()

            // payOnDelivery is always true here, so isPayOnDelivery becomes true whenever a
            // delivery option exists.
            editDeliveryOption.firstOrNull { it.payOnDelivery }?.also {
                formModel.isPayOnDelivery = it.payOnDelivery
                formModel.deliveryDesc = it.itemShippingDesc
                formModel.isAutomateOnDelivery = it.hasIntegration
            }
        }

        // For an HK Post pickup locker, the pay-on-delivery section is hidden when that pickup
        // feature is enabled in config.
        if (ConfigManager.shared.isEnableHKPostPickup() && lockerType == StoreShippingType.hkPostPickup) {
            formModel.isShowPayOnDelivery = false
        }

        // This reads isShowPayOnDelivery after the step above may have cleared it, or uses its
        // default from LockerOptionFormModel.
        if (formModel.isShowPayOnDelivery && ConfigManager.shared.isEnableSFAutomation() && lockerType == StoreShippingType.SFPickup) {
            formModel.isShowPayOnDeDeliveryAutomation = true
        }
        _updateFormModelLiveData.value = formModel
    }

    /**
     * Works on the formModel passed in, which shadows the field of the same name.
     */
    fun onSaveData(formModel: LockerOptionFormModel) {
        val map = onCreateParams(formModel)
        viewModelScope.launch {
            // The modify call returns a pair. A non-null second element is rethrown, so catch
            // emits an error and the store reload is skipped.
            flow<Pair<Any?, Throwable?>> {
                emit(
                    RxServiceFactory.shared.onModifyDeliveryOptions(
                        map
                    )
                )
            }.flatMapConcat { pair ->
                if (pair.second != null) {
                    throw pair.second!!
                }

                // Only after a successful modify is the store detail reloaded. The first element
                // of its pair is emitted as the success Account.
                flow {
                    emit(
                        ApiResult.success(RxServiceFactory.shared.getStoreDetailNew().first)
                    )
                }
            }.flowOn(Dispatchers.IO).onStart {
                emit(ApiResult.loading())
            }.catch {
                emit(ApiResult.error(it))
            }.collect {
                _setUpLockerOptionLiveData.value = it
            }
        }
    }

    private fun onCreateParams(formModel: LockerOptionFormModel): HashMap<String, Any> {
        val updateList: ArrayList<BaseShippingOptionModel> = arrayListOf()
        val createList: ArrayList<BaseShippingOptionModel> = arrayListOf()

        val deleteList: ArrayList<Any?> = arrayListOf()
        // An existing checkout option is kept if either pay or automation is on. With automation
        // only, price and description are blanked. For example, pay false and automate true gives
        // an update with price "" and hasIntegration true. With both off, only its id is sent for
        // deletion.
        editDeliveryOption.firstOrNull { !it.payOnDelivery }?.also {
            if (formModel.isPayOnCheckOut || formModel.isAutomateOnCheckout) {
                if (formModel.isPayOnCheckOut) {
                    it.optionPrice = formModel.checkOutPrice
                    it.itemShippingDesc = formModel.checkOutDesc
                } else {
                    it.optionPrice = ""
                    it.itemShippingDesc = ""
                }

                it.hasIntegration = formModel.isAutomateOnCheckout

                updateList.add(it)
            } else {
                if (!formModel.isPayOnCheckOut && !formModel.isAutomateOnCheckout) {
                    deleteList.add(it.id)
                }
            }
        } ?: {
            // With no existing checkout option, a new one is created only when pay or automation
            // is on.
            if (formModel.isPayOnCheckOut || formModel.isAutomateOnCheckout) {
                val option = BaseShippingOptionModel()

                option.payOnDelivery = false
                option.optionPrice = formModel.checkOutPrice
                option.itemShippingDesc = formModel.checkOutDesc
                option.hasIntegration = formModel.isAutomateOnCheckout
                option.shippingOption = lockerType.identifier

                createList.add(option)
            }
        }()


        // An existing delivery option is updated when pay-on-delivery stays on and deleted by id
        // when it is turned off.
        editDeliveryOption.firstOrNull { it.payOnDelivery }?.also {
            if (formModel.isPayOnDelivery) {
                it.payOnDelivery = formModel.isPayOnDelivery
                it.itemShippingDesc = formModel.deliveryDesc
                it.hasIntegration = formModel.isAutomateOnDelivery
                updateList.add(it)
            } else {
                deleteList.add(it.id)
            }
        } ?: {
            // A new delivery option carries no price, only the description and the integration
            // flag.
            if (formModel.isPayOnDelivery) {
                val option = BaseShippingOptionModel()

                option.payOnDelivery = true
                option.itemShippingDesc = formModel.deliveryDesc
                option.hasIntegration = formModel.isAutomateOnDelivery
                option.shippingOption = lockerType.identifier

                createList.add(option)
            }
        }()

        // Each key is added only when its list is non-empty, so a form with no changes yields an
        // empty map.
        val map = hashMapOf<String, Any>()

        if (createList.isNotEmpty()) {
            map["create"] = createList.map { createOptionParams(it) }
        }
        if (updateList.isNotEmpty()) {
            map["update"] = updateList.map { createOptionParams(it) }
        }
        if (deleteList.isNotEmpty()) {
            map["delete"] = deleteList
        }
        return map
    }

    /**
     * Receives loading first, then one success or error for each save.
     */
    internal val _setUpLockerOptionLiveData = MutableLiveData<ApiResult<Account>>()
    val setUpLockerOptionLiveData: LiveData<ApiResult<Account>> = _setUpLockerOptionLiveData
}
