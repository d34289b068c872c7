/*
 * Backs a form for a store's locker delivery shipping option. On construction it fills one shared
 * form model with the signed-in account's sender address, phone, currency and hint, plus the
 * formatted price of the first option passed in when editing, then publishes it. Saving turns the
 * form into create or update params, sends them, then reloads the store detail, and streams
 * loading, success or error into a LiveData for the screen.
 */
package com.garmerel.boutir.activity.store.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.garmerel.boutir.activity.store.models.Account
import com.garmerel.boutir.activity.store.models.BaseShippingOptionModel
import com.garmerel.boutir.activity.store.models.StoreShippingType
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.ApiResult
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

class LockerLifeOptionViewModel(private val editDeliveryOption: List<BaseShippingOptionModel>) : DeliveryBasicViewModel() {

    private val _lockerLifeOptionFormLiveData = MutableLiveData<LockerLifeOptionFormModel>()
    val lockerLifeOptionFormLiveData: LiveData<LockerLifeOptionFormModel> = _lockerLifeOptionFormLiveData
    /**
     * The same instance is mutated and posted each time, so observers keep receiving one object
     * rather than a fresh copy.
     */
    private val formModel = LockerLifeOptionFormModel()
    internal val _setUpLockerOptionLiveData = MutableLiveData<ApiResult<Account>>()
    val setUpLockerOptionLiveData: LiveData<ApiResult<Account>> = _setUpLockerOptionLiveData
    /**
     * This only becomes true through a non-initial sender info refresh, and nothing here resets
     * it.
     */
    var isNeedToSave = false
        private set

    init {
        // Passing true keeps construction from marking the form dirty or posting before the price
        // is set; the single post happens just below.
        updateSenderInfo(true)
        editDeliveryOption.firstOrNull()?.let { model ->
            formModel.price = model.optionPrice.getFormattedPrice()
        }
        _lockerLifeOptionFormLiveData.value = formModel
    }

    fun updateSenderInfo(isInitial: Boolean = false) {
        App.me.account?.apply {
            getSenderInfoModel()?.let {
                formModel.apply {
                    address = it.detailAddress
                    phone = it.senderPhone
                }
            }
            formModel.currency = currency
            formModel.optionHint = lockerLifeShippingOptionHint
        }
        // Later refreshes mark the form as having unsaved changes and post it again.
        if (!isInitial) {
            isNeedToSave = true
            _lockerLifeOptionFormLiveData.value = formModel
        }
    }

    // saves the locker option, then reloads the store detail
    fun onSaveOption(formModel: LockerLifeOptionFormModel) {
        val params: HashMap<String, Any> = onCreateParams(formModel)
        viewModelScope.launch {
            flow {
                emit(RxServiceFactory.shared.onModifyDeliveryOptions(params))
            }.flatMapConcat {
                // A non-null error in the pair returned by the modify call is thrown, so the store
                // detail is never fetched and the catch below turns the error into an error
                // result.
                it.second?.let { err ->
                    throw err
                }
                flow {
                    emit(ApiResult.success(RxServiceFactory.shared.getStoreDetailNew().first))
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

    private fun onCreateParams(formModel: LockerLifeOptionFormModel): HashMap<String, Any> {
        val createOption: MutableList<BaseShippingOptionModel> = mutableListOf()
        val updateOption: MutableList<BaseShippingOptionModel> = mutableListOf()
        // When editing, only the first option is used, and its price is overwritten in place.
        // Otherwise a new LockerLife option is built, so the map carries exactly one of the create
        // or update keys.
        editDeliveryOption.firstOrNull()?.let {
            it.optionPrice = formModel.price
            updateOption.add(it)
        } ?: run {
            createOption.add(BaseShippingOptionModel().apply {
                this.optionPrice = formModel.price
                this.shippingOption = StoreShippingType.LockerLife.identifier
            })
        }
        return hashMapOf<String, Any>().apply {
            if (createOption.isNotEmpty()) {
                val createList: MutableList<Any?> = mutableListOf()
                createOption.map { createList.add(createOptionParams(it)) }
                put("create", createList)
            }
            if (updateOption.isNotEmpty()) {
                val updateList: MutableList<Any?> = mutableListOf()
                updateOption.map { updateList.add(createOptionParams(it)) }
                put("update", updateList)
            }
        }
    }
}
