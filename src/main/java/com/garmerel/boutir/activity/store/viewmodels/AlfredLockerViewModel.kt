/*
 * Backs a form for setting up an Alfred locker shipping option. It keeps one
 * AlfredLockerFormModel, fills it from the signed-in account's sender info and from the first
 * option being edited, and publishes it through alfredLockerFormLiveData. Saving turns a form
 * model into a request map and sends it. It then reloads store detail, posting loading, success or
 * error states to setUpLockerOptionLiveData.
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flatMapConcat
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch

class AlfredLockerViewModel(private val editDeliveryOption:List<BaseShippingOptionModel>):DeliveryBasicViewModel() {
    private val _alfredLockerFormLiveData = MutableLiveData<AlfredLockerFormModel>()

    val alfredLockerFormLiveData: LiveData<AlfredLockerFormModel>
        get() {
            return _alfredLockerFormLiveData
        }


    /**
     * The same instance is posted every time, so observers receive one shared object whose fields
     * change in place.
     */
    private val formModel = AlfredLockerFormModel()


    /**
     * Sender info is filled first with posting suppressed, and the edited option's values are then
     * applied, so the form is posted once with both.
     */
    init {
        updateSenderInfo(true)

        // Only the first element is read; an empty list leaves price, automation flag and
        // credentials at the form model's defaults.
        editDeliveryOption.firstOrNull()?.let {
            formModel.price = it.optionPrice
            formModel.isAutomation = it.hasIntegration
            formModel.account = it.alfredDeliveryUsername
            formModel.password = it.alfredDeliveryPassword
        }

        _alfredLockerFormLiveData.value = formModel
    }

    /**
     * Nullable, and stays unset until onSaveOption runs.
     */
    internal val _setUpLockerOptionLiveData = MutableLiveData<ApiResult<Account>?>()
    val setUpLockerOptionLiveData: LiveData<ApiResult<Account>?> = _setUpLockerOptionLiveData




    fun updateSenderInfo(isInitial: Boolean = false) {
        // With no account, or no sender info model, the matching fields keep their previous
        // values.
        App.me.account?.let {
            it.getSenderInfoModel()?.let { model ->
                formModel.address = model.detailAddress
                formModel.phone = model.senderPhone
            }
            formModel.currency = it.currency
        }

        // The init path skips posting here because the edited option's values are not yet applied.
        if (!isInitial) {
            _alfredLockerFormLiveData.value = formModel
        }
    }


    @ExperimentalCoroutinesApi
    fun onSaveOption(formModel: AlfredLockerFormModel) {
        val map = onCreateParams(formModel)

        // The steps before flowOn run on Dispatchers.IO; onStart, catch and collect run in
        // viewModelScope's context, where the LiveData value is set.
        viewModelScope.launch {
            flow {
                emit(RxServiceFactory.shared.onModifyDeliveryOptions(map))
            }.flatMapConcat { (_, e) ->
                e?.let { throw it }
                flow {
                    emit(ApiResult.success(RxServiceFactory.shared.getStoreDetailNew().first))
                }
            }.flowOn(Dispatchers.IO)
                .onStart {
                    emit(ApiResult.loading())
                }
                .catch {
                    emit(ApiResult.error(it))
                }
                .collect {
                    _setUpLockerOptionLiveData.value = it
                }
        }
    }

    // An existing option is sent under "update", a new one under "create".
    private fun onCreateParams(
        formModel: AlfredLockerFormModel,
    ): HashMap<String, Any> {
        val optionParams = ArrayList<BaseShippingOptionModel>()
        val optionEditParams = ArrayList<BaseShippingOptionModel>()

        // The edited option object is changed in place, so the caller's list sees the new price
        // and credentials even if the request fails.
        editDeliveryOption.firstOrNull()?.let {
            it.optionPrice = formModel.price
            it.hasIntegration = formModel.isAutomation

            // Turning automation off clears the stored credentials to empty strings instead of
            // keeping the old ones.
            if (formModel.isAutomation) {
                it.alfredDeliveryUsername = formModel.account
                it.alfredDeliveryPassword = formModel.password
            } else {
                it.alfredDeliveryUsername = ""
                it.alfredDeliveryPassword = ""
            }
            optionEditParams.add(it)
        } ?: run {
            optionParams.add(
                BaseShippingOptionModel().apply {
                    optionPrice = formModel.price
                    shippingOption = StoreShippingType.AlfredLocker.identifier
                    hasIntegration = formModel.isAutomation

                    if (formModel.isAutomation) {
                        alfredDeliveryUsername = formModel.account
                        alfredDeliveryPassword = formModel.password
                    } else {
                        alfredDeliveryUsername = ""
                        alfredDeliveryPassword = ""
                    }
                }
            )
        }

        val params = HashMap<String, Any>()

        if (optionParams.isNotEmpty()) {
            val paramsList = ArrayList<Any>()
            // map is used only for its side effect of filling paramsList.
            optionParams.map {
                paramsList.add(createOptionParams(it))
            }
            params["create"] = paramsList
        }

        if (optionEditParams.isNotEmpty()) {
            val paramsList = ArrayList<Any>()
            optionEditParams.map {
                paramsList.add(createOptionParams(it))
            }
            params["update"] = paramsList
        }

        return params
    }
}
