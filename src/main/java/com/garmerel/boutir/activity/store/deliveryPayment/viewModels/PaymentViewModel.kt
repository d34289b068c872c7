/*
 * Drives a store's payment-provider settings: it loads Octopus options, fetches a Yed connect URL,
 * and removes or closes the Octopus, Atome, Yed, Xendit and TapNGO settings. Each request is a
 * cold flow. onStart signals loading first, and catch turns any thrown error into an error or
 * failure value. Results leave in one of two ways: through per-request LiveData holding ApiResult,
 * or through the shared loadingStatus with OutputProtocolType values. Server errors come back
 * inside result objects (throwable, third, second) and are rethrown so they reach catch.
 * Successful Atome, Xendit and TapNGO removals publish the updated cached App.me.account, and
 * Atome and TapNGO also post a sticky EventBus update.
 */
package com.garmerel.boutir.activity.store.deliveryPayment.viewModels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.garmerel.boutir.activity.base.BaseViewModel
import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import com.garmerel.boutir.activity.store.deliveryPayment.PaymentType
import com.garmerel.boutir.activity.store.models.Account
import com.garmerel.boutir.activity.store.models.OctopusMerchantModel
import com.garmerel.boutir.activity.store.models.OctopusSettingInfoMode
import com.garmerel.boutir.activity.store.models.YedPayInfoModel
import com.garmerel.boutir.activity.store.models.onUpdateAccountInfo
import com.garmerel.boutir.app.App
import com.garmerel.boutir.app.EventConstantForStore
import com.garmerel.boutir.manager.ACCESS_TOKEN
import com.garmerel.boutir.manager.ApiResult
import com.garmerel.boutir.manager.PreferencesManager
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.getOctopusPaymentOption
import com.garmerel.boutir.manager.rx.getYedConnectUrl
import com.garmerel.boutir.manager.rx.onDeleteTapNGOOption
import com.garmerel.boutir.manager.rx.onSetYedPayment
import com.garmerel.boutir.manager.rx.onUpdateXenditInfo
import com.garmerel.boutir.model.OptionalModel
import java.util.HashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flatMapConcat
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus

class PaymentViewModel : BaseViewModel() {

    /**
     * Pairs a payment provider with an untyped payload; getYedConnectUrl emits connectUrl with a
     * Pair built from the first two elements of its response.
     */
    sealed class SettingPaymentAction {
        class outputInfo(val paymentType: PaymentType, val obj: Any) : SettingPaymentAction()
        class connectUrl(val paymentType: PaymentType, val obj: Any) : SettingPaymentAction()
    }

    private val _octopusSettingInfoMode = MutableLiveData<ApiResult<OctopusSettingInfoMode>>()
    val octopusSettingInfoMode: LiveData<ApiResult<OctopusSettingInfoMode>> = _octopusSettingInfoMode

    /**
     * Internal rather than private, so code elsewhere in the module can set the value, while
     * screens observe the read-only LiveData below.
     */
    internal val _octopusRemoveSubject = MutableLiveData<ApiResult<Boolean>>()
    val octopusRemoveSubject: LiveData<ApiResult<Boolean>> = _octopusRemoveSubject

    internal val _onLinkOctopus = MutableLiveData<ApiResult<OctopusMerchantModel>>()
    val onLinkOctopus: LiveData<ApiResult<OctopusMerchantModel>> = _onLinkOctopus

    private val _connectYedUrl = MutableLiveData<ApiResult<SettingPaymentAction.connectUrl>>()
    val connectYedUrl: LiveData<ApiResult<SettingPaymentAction.connectUrl>> = _connectYedUrl

    /**
     * Observers see loading first, then exactly one success or error; collect runs on the
     * launching scope, so the value is set directly rather than posted.
     */
    fun loadOctopusSettingInfoMode() {
        viewModelScope.launch {
            loadOctopusSettingInfoModeSource()
                .flowOn(Dispatchers.IO)
                .onStart { emit(ApiResult.loading()) }
                .catch { e -> emit(ApiResult.error(e)) }
                .collect {
                    _octopusSettingInfoMode.value = it
                }
        }
    }

    private fun loadOctopusSettingInfoModeSource(): Flow<ApiResult<OctopusSettingInfoMode>> =
            flow {
                val res =
                    RxServiceFactory.shared.getOctopusPaymentOption()
                // A failure reported in the result is rethrown, so the catch above posts it as an
                // error value.
                res.throwable?.let {
                    throw it
                }
                // first() throws NoSuchElementException on an empty results list, and the catch
                // turns that into an error value too.
                emit(ApiResult.success(res.results.first()))
            }

    fun removeOctopus() {
        viewModelScope.launch {
            removeOctopusRequest()
        }
    }

    /**
     * Builds a helper from this view model and suspends until its invoke returns.
     */
    private suspend fun removeOctopusRequest() = RemoveOctopusFlow(this).invoke()

    fun onLinkOctopus(code: String, status: String) {
        viewModelScope.launch {
            linkOctopusRequest(code, status)
        }
    }

    private suspend fun linkOctopusRequest(code: String, status: String) = runOnLinkOctopus(code, status)

    fun onRemoveAtomePayment() {
        viewModelScope.launch {
            removeAtomePaymentRequest()
        }
    }

    /**
     * Turns Atome off (blank credentials, enabled false), then reloads the store detail. A
     * failed removal skips the reload and posts Failure.
     */
    @Suppress("UNCHECKED_CAST")
    private suspend fun removeAtomePaymentRequest() {
      // The single item is cast to a value/Throwable Pair for the detail step, and that step's
      // output is cast to Account? in collect; flatMapConcat keeps the removal strictly before the
      // detail load.
      flow<Any?> {
        emitAtomePaymentRemoval()
      }.flatMapConcat {
        atomePaymentDetailFlow(it as Pair<Any?, Throwable?>)
      }.flowOn(Dispatchers.IO).onStart {
        postAtomePaymentLoading()
      }.catch { error ->
        loadingStatus.postValue(OutputProtocolType.Failure(error))
      }.collect {
        onUpdateAccountInfo(it as Account?)
        loadingStatus.postValue(OutputProtocolType.SuccessRefresh)
        // Sticky, so a subscriber that registers after this post still receives the latest Atome
        // settings change.
        EventBus.getDefault().postSticky(EventConstantForStore.StorePaymentSettingUpdate(PaymentType.Atome))
      }
    }

    fun getYedConnectUrl() {
        viewModelScope.launch {
            flow {
                // flowOn(Dispatchers.IO) applies upstream, so both the token read and the request
                // run off the main thread.
                val token = PreferencesManager.shared.readStringData(ACCESS_TOKEN)
                val res =
                    RxServiceFactory.shared.getYedConnectUrl(token)
                // A non-null third element holds the request error; otherwise the first two
                // elements become the Pair in the connectUrl payload.
                res.third?.let {
                    throw it
                }
                emit(
                    ApiResult.success(
                        SettingPaymentAction.connectUrl(
                            PaymentType.Yed,
                            Pair(res.first, res.second)
                        )
                    )
                )
            }.flowOn(Dispatchers.IO)
                .onStart {
                    emit(ApiResult.loading())
                }.catch {
                    emit(ApiResult.error(it))
                }.collect {
                    _connectYedUrl.value = it
                }
        }
    }

    fun onRemoveYedPayment() {
        viewModelScope.launch {
            removeYedPaymentRequest()
        }
    }

    private suspend fun removeYedPaymentRequest() = RemoveYedPaymentFlow(this).invoke()

    fun onCloseXendit() {
        // If there is no account or no Xendit model, nothing is sent and no loading status is
        // posted.
        val xenditUserModel = App.me.account?.xenditUserModel
        xenditUserModel?.apply {
            val input = HashMap<String, Any>()
            input["xendit_email"] = this.xenditEmail
            // Sending the stored email with status false asks the server to turn Xendit off for
            // that account.
            input["status"] = false
            viewModelScope.launch {
                closeXenditRequest(input)
            }
        }
    }

    private suspend fun closeXenditRequest(params: HashMap<String, Any>) {
            flow {
                val response = RxServiceFactory.shared.onUpdateXenditInfo(params)
                response.throwable?.let { throw it }
                // The emitted result is not read by collect; only completing without an error
                // matters.
                emit(response.result)
            }
                .flowOn(Dispatchers.IO)
                .onStart {
                    loadingStatus.postValue(OutputProtocolType.Loading)
                }
                .catch {
                    loadingStatus.postValue(OutputProtocolType.Failure(it))
                }
                .collect {
                    // Drop the cached Xendit user and publish the updated account
                    val account = App.me.account
                    account?.xenditUserModel = null
                    // OptionalModel lets the publish go through even when the cached account is
                    // null.
                    App.me.rxAccount.onNext(OptionalModel(account))
                    loadingStatus.postValue(OutputProtocolType.Success)
                }
    }

    fun onRemoveTapNGOOption() {
        viewModelScope.launch {
            removeTapNGOOptionRequest()
        }
    }

    private suspend fun removeTapNGOOptionRequest() {
      flow {
        val response = RxServiceFactory.shared.onDeleteTapNGOOption()
        // the second element carries the request error, if any
        if (response.second != null) {
          // A non-null second element ends the flow in catch with Failure; otherwise the first
          // element is emitted but the collector ignores it.
          throw response.second!!
        }
        emit(response.first)
      }.onStart {
        loadingStatus.postValue(OutputProtocolType.Loading)
      }.catch { error ->
        loadingStatus.postValue(OutputProtocolType.Failure(error))
      }.collect {
        val account = App.me.account
        // The model is cleared on the cached account before it is published, so listeners never
        // see the removed TapNGO user; a null account is passed on unchanged.
        account?.tapNGOUserModel = null
        onUpdateAccountInfo(account)
        loadingStatus.postValue(OutputProtocolType.Success)
        EventBus.getDefault().postSticky(EventConstantForStore.StorePaymentSettingUpdate(PaymentType.Tapngo))
      }
    }
}

/**
 * Turns Yed Pay off. The request's error is rethrown for the caller's catch; the returned user
 * (null when the server sends none) goes to the collector.
 */
internal fun yedPaymentFlow(): Flow<YedPayInfoModel?> =
      flow<YedPayInfoModel?> {
        // The request body has a single entry, active set to false; no other Yed fields are sent.
        val map = hashMapOf<String, Any>(
                "active" to false)
        val response = RxServiceFactory.shared.onSetYedPayment(map)
        response.throwable?.let {
          throw it
        }
        emit(response.result)
      }
