/*
 * Holds the Xendit payment form for a store screen in updateFormDataSubject and fills it from a
 * passed-in model or from a server status check run by onDelayLoadData. Each server call (status
 * check, channel toggle, transfer-day save) runs as a flow on Dispatchers.IO inside
 * viewModelScope. A returned error is rethrown so catch posts Failure to loadingStatus, and a
 * success patches the form model and posts Success. Xendit user changes are also written to
 * App.me.account and pushed through App.me.rxAccount so other observers see them. The in-place
 * edits work on whatever form model updateFormDataSubject currently holds.
 */
package com.garmerel.boutir.activity.store.deliveryPayment.viewModels

import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.garmerel.boutir.activity.base.BaseViewModel
import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.checkXenditStatus
import com.garmerel.boutir.manager.rx.onChangeChannelStatus
import com.garmerel.boutir.manager.rx.onUpdateXenditInfo
import com.garmerel.boutir.model.OptionalModel
import com.garmerel.boutir.model.XenditPaymentChannelItemModel
import com.garmerel.boutir.model.XenditPaymentModel
import com.garmerel.boutir.model.XenditUserModel
import com.garmerel.boutir.utils.AppUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onStart

class XenditDetailViewModel(
    val xenditPaymentModel: XenditPaymentModel?,
) : BaseViewModel() {

    val updateFormDataSubject = MutableLiveData<XenditPaymentModel>()

    /**
     * Set to false when a model is passed in, and onDelayLoadData then skips the server check.
     */
    var reLoadData: Boolean = true

    /**
     * With a model, the form is filled at once and reloading is turned off. Without one,
     * loadingStatus stays at Loading until onDelayLoadData posts a result.
     */
    init {
        xenditPaymentModel?.let {
            updateData(it)
            reLoadData = false
        } ?: run {
            loadingStatus.postValue(OutputProtocolType.Loading)
        }
    }

    /**
     * Checks the Xendit status only when reLoadData is true and the account has a non-empty Xendit
     * email. Otherwise it posts Success at once, which ends the Loading state set in init.
     */
    fun onDelayLoadData() {

        val xenditEmail = App.me.account?.xenditUserModel?.xenditEmail

        if (reLoadData && xenditEmail != null && xenditEmail.isNotEmpty()) {

            viewModelScope.launch {
                flow {
                    val response = RxServiceFactory.shared.checkXenditStatus(xenditEmail)

                    // Rethrowing the response error sends it to catch, so only a successful result
                    // reaches collect.
                    response.throwable?.let { throw it }

                    emit(response.result)

                }.flowOn(Dispatchers.IO).catch {
                    loadingStatus.postValue(OutputProtocolType.Failure(it))

                }.collect {
                    // A null result still ends in Success and leaves the form unchanged.
                    it?.let { it1 -> updateData(it1) }
                    loadingStatus.postValue(OutputProtocolType.Success)
                }
            }
        } else {
            loadingStatus.postValue(OutputProtocolType.Success)

        }
    }

    /**
     * Sends one channel's on/off state for the account's Xendit email and does nothing when there
     * is no non-empty email. The local form changes only after the server call succeeds.
     */
    fun onChangeChannelStatus(temModel: XenditPaymentChannelItemModel, isOn: Boolean) {

        val xenditEmail = App.me.account?.xenditUserModel?.xenditEmail


        if (xenditEmail != null && xenditEmail.isNotEmpty()) {
            val params: HashMap<String, Any> = HashMap<String, Any>().apply {
                put("xendit_email", xenditEmail)
                // The type identifier and key pick the channel on the server, and the same key
                // finds it again in the local lists.
                put("type", temModel.type.identifier)
                put("key", temModel.key)
                put("is_active", isOn)
            }


            viewModelScope.launch {
                flow {
                    val result = RxServiceFactory.shared.onChangeChannelStatus(params)

                    // The result is a pair: second holds a failure and first holds the value.
                    result.second?.let { throw it }

                    emit(result.first)

                }.flowOn(Dispatchers.IO).onStart {
                    loadingStatus.postValue(OutputProtocolType.Loading)
                }.catch {
                    it.message?.let {
                        if (AppUtils.shared.isDebug()) {
                            Log.d(
                                FlowCollector::class.java.simpleName,
                                "onChangeChannelStatus 異常 -> $it"
                            )
                        }
                    }
                    loadingStatus.postValue(OutputProtocolType.Failure(it))

                }.collect {
                    // The emitted value is not used; the local copy is patched from the method's
                    // own arguments.
                    onUpdateChannelItemStatus(temModel, isOn)

                    loadingStatus.postValue(OutputProtocolType.Success)

                }
            }

        }
    }

    /**
     * Saves the transfer day as virtual_account_expiry_days with status true and resends the
     * account's current enabled e-wallets and virtual accounts. Nothing is sent when the account
     * or its Xendit user is null.
     */
    fun onSaveTransferDay(transferDay: Int) {
        App.me.account?.apply {
            xenditUserModel?.apply {
                val params: HashMap<String, Any> = HashMap<String, Any>().apply {
                    put("xendit_email", xenditEmail)
                    put("status", true)
                    put("virtual_account_expiry_days", transferDay)
                    put("enabled_ewallets", enabledEwallets)
                    put("enabled_virtual_accounts", enabledVirtualAccounts)
                }


                viewModelScope.launch {
                    flow {
                        val response = RxServiceFactory.shared.onUpdateXenditInfo(params)

                        response.throwable?.let { throw it }

                        emit(response.result)

                    }.flowOn(Dispatchers.IO).onStart {
                        loadingStatus.postValue(OutputProtocolType.Loading)
                    }.catch {
                        it.message?.let {
                            if (AppUtils.shared.isDebug()) {
                                Log.d(
                                    FlowCollector::class.java.simpleName,
                                    "onSaveTransferDay 異常 -> $it"
                                )
                            }
                        }
                        loadingStatus.postValue(OutputProtocolType.Failure(it))

                    }.collect {
                        // The returned user model replaces both the form's user and the account's
                        // user.
                        it?.let { it1 -> updateXenditUserData(it1) }

                        loadingStatus.postValue(OutputProtocolType.Success)

                    }
                }
            }
        }
    }

    /**
     * Copies the model's Xendit user into the account only when the account has none yet, so an
     * existing user is kept, and notifies rxAccount only in that case. The form model is posted in
     * either case.
     */
    fun updateData(model: XenditPaymentModel) {
        App.me.account?.xenditUserModel ?: run {
            App.me.account?.xenditUserModel = model.xenditUser
            App.me.rxAccount.onNext(
                OptionalModel(App.me.account)
            )
        }

        updateFormDataSubject.postValue(model)
    }

    /**
     * Edits the held form model in place, then posts it again so observers redraw, and replaces
     * the account's Xendit user.
     */
    private fun updateXenditUserData(userModel: XenditUserModel) {

        val tem = updateFormDataSubject.value
        tem?.xenditUser = userModel

        updateFormDataSubject.postValue(tem!!)

        App.me.account?.xenditUserModel = userModel
        App.me.rxAccount.onNext(
            OptionalModel(App.me.account)
        )
    }

    /**
     * Searches the list that matches the item's type for the same key and sets isActive in place;
     * other types are ignored. For example, a key found at index 2 of virtualAccounts updates that
     * element, while a missing key gives -1 and leaves the list unchanged, though the form is
     * still posted again.
     */
    private fun onUpdateChannelItemStatus(
        itemModel: XenditPaymentChannelItemModel,
        status: Boolean
    ) {
        val tem = updateFormDataSubject.value
        tem?.let { itemValue ->
            when (itemModel.type) {
                XenditPaymentChannelItemModel.ChannelItemType.virtualAccounts -> {
                    val index =
                        itemValue.paymentChannels?.virtualAccounts?.indexOfFirst { it.key == itemModel.key }!!

                    if (index > -1) {
                        itemValue.paymentChannels?.virtualAccounts?.get(index)?.apply {
                            isActive = status
                        }
                    }

                    updateFormDataSubject.postValue(itemValue)
                }
                XenditPaymentChannelItemModel.ChannelItemType.ewallets -> {
                    val index =
                        itemValue.paymentChannels?.ewallets?.indexOfFirst { it.key == itemModel.key }!!

                    if (index > -1) {
                        itemValue.paymentChannels?.ewallets?.get(index)?.apply {
                            isActive = status
                        }
                    }

                    updateFormDataSubject.postValue(itemValue)
                }
                else -> {}
            }
        }

    }
}
