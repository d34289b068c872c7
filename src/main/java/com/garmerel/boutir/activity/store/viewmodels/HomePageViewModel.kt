/*
 * Loads the store home page as a chain of requests: subscriptions first, then store details, then
 * tips, then, if enabled, a promotion card. Feature flags, ad info and messenger-bot info are
 * requested alongside the chain. Each step changes one shared HomePageFormModel in place and
 * republishes it through homePageLiveData. The isReadyToRefresh flag keeps messenger-bot updates
 * from publishing the model until the tips step has run. Rx subscriptions go into the
 * BaseViewModel disposables, coroutine work runs in viewModelScope, and reload() starts the chain.
 */
package com.garmerel.boutir.activity.store.viewmodels

import android.annotation.SuppressLint
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.garmerel.boutir.activity.base.BaseViewModel
import com.garmerel.boutir.activity.product.category.models.Resource
import com.garmerel.boutir.activity.store.models.MessengerBotResponse
import com.garmerel.boutir.activity.store.models.PromotionCardModel
import com.garmerel.boutir.activity.store.models.onUpdateAccountInfo
import com.garmerel.boutir.app.App
import com.garmerel.boutir.app.EventConstantForStore
import com.garmerel.boutir.manager.ConfigManager
import com.garmerel.boutir.manager.SubscriptionManager
import com.garmerel.boutir.manager.isEnablePromotionCard
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.checkAddedProductForChildStore
import com.garmerel.boutir.manager.rx.getFeatureFlag
import com.garmerel.boutir.manager.rx.getPromotionCard
import com.garmerel.boutir.manager.rx.getStoreDetail
import com.garmerel.boutir.manager.rx.getSubscriptions
import com.garmerel.boutir.manager.rx.getTips
import com.garmerel.boutir.model.SubscriptionRecord
import com.garmerel.boutir.utils.AppUtils
import com.garmerel.boutir.utils.BTThrowable
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.kotlin.plusAssign
import io.reactivex.rxjava3.kotlin.subscribeBy
import io.reactivex.rxjava3.schedulers.Schedulers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus

class HomePageViewModel : BaseViewModel() {

    /**
     * Receives Loading when the subscription request starts, then Success with the record, or
     * Failure only when the error code is 401.
     */
    val planLiveData = MutableLiveData<Resource<SubscriptionRecord>>()
    private val _homePageLiveData = MutableLiveData<HomePageFormModel>()
    val homePageLiveData: LiveData<HomePageFormModel> = _homePageLiveData

    val checkProduceLiveData = MutableLiveData<Boolean>()

    /**
     * Stays false from reload() until getTips finishes, on either its success or its error path;
     * until then messenger-bot events only change the model and are not published.
     */
    private var isReadyToRefresh = false

    /**
     * The same instance is published every time, so observers get one object reference that later
     * steps keep changing.
     */
    private val homePageFormModel = HomePageFormModel()

    init {
        // Subscribes once, when the view model is built. In RxJava, after onError this
        // subscription gets no further values, so the error branch only republishes what is
        // already in the model.
        disposables += App.me.rxMessengerBotSubject.subscribeBy(
            onError = {
                it.message?.also { msg ->
                    if (AppUtils.shared.isDebug()) {
                        Log.d(HomePageViewModel::class.java.simpleName, "加載MessengerBotResponse 異常 -> ${msg}")
                    }
                }
                if (isReadyToRefresh) {
                    _homePageLiveData.value = homePageFormModel
                }
            },
            onNext = {
                homePageFormModel.updateMessengerData(it.value)
                if (isReadyToRefresh) {
                    _homePageLiveData.value = homePageFormModel
                }
            })
    }

    /**
     * Clears the ready flag before starting the chain, so messenger results that arrive while it
     * is in flight wait for getTips to publish.
     */
    fun reload() {
        isReadyToRefresh = false
        getSubscriptions()
        App.me.onUpdateAdInfo()
        getFeatureFlag()
        App.me.getFacebookMessengerBotInfo()
    }

    fun onRefreshLocalData() {
        // Does nothing until a model has been published at least once; assigning the same object
        // again makes observers fire.
        _homePageLiveData.value?.also {
            it.account = App.me.account
            _homePageLiveData.value = it
        }
    }

    /**
     * Refreshes the account on the model without publishing it; returns null when there is no
     * account.
     */
    fun updateFBEData(): String? {
        homePageFormModel.account = App.me.account
        return homePageFormModel.account?.fbPixelId
    }

    /**
     * Publishes at once, whatever isReadyToRefresh says.
     */
    fun updateMessengerBot(response: MessengerBotResponse) {
        homePageFormModel.updateMessengerData(response)
        _homePageLiveData.value = homePageFormModel
    }

    /**
     * A 401, whether thrown or carried in the second element of the result pair, ends the chain
     * there. Any other error skips straight to store details. For example, a thrown error with
     * code 500 still goes on to getStoreDetails, while planLiveData stays at Loading.
     */
    private fun getSubscriptions() {
        this.disposables += RxServiceFactory.shared
                .getSubscriptions()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    planLiveData.postValue(Resource.Loading())
                }
                .subscribeBy(
                        onError = {
                            if (it is BTThrowable && it.errorCode == 401) {
                                planLiveData.postValue(Resource.Failure(it))
                            } else {
                                getStoreDetails()
                            }
                        },
                        onNext = {
                            it.second?.also { if (it.errorCode == 401) {
                                planLiveData.postValue(Resource.Failure(it))
                                return@subscribeBy
                            }}

                            planLiveData.postValue(Resource.Success(it.first))
                            getStoreDetails()
                        }
                )
    }

    private fun getFeatureFlag() {
        val accountId = App.me.account?.accountId.orEmpty()
        // With no account ID, no request is made and ConfigManager keeps its current flags.
        if (accountId.isEmpty()) return
        viewModelScope.launch {
            flow {
                val featureFlagResponse = RxServiceFactory.shared.getFeatureFlag(accountId)
                // Rethrowing sends the failure to the empty catch, so a failed request leaves the
                // stored flags unchanged.
                if (featureFlagResponse.throwable != null) throw featureFlagResponse.throwable
                else emit(featureFlagResponse.result)
            }.flowOn(Dispatchers.IO).catch {
            }.collect {
                // A null result sets the flags to an empty list rather than keeping the old ones.
                ConfigManager.shared.featureFlag = it?.featureFlags ?: emptyList()
            }
        }
    }

    private fun getStoreDetails() {
        disposables += RxServiceFactory.shared.getStoreDetail(false)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    it.message?.also { msg ->
                        if (AppUtils.shared.isDebug()) {
                            Log.d(HomePageViewModel::class.java.simpleName, "加載Store Detail 異常 -> ${msg}")
                        }
                    }
                    getTips()
                },
                onNext = {
                    it.third?.also { c->
                        c.message?.also { msg ->
                            if (AppUtils.shared.isDebug()) {
                                Log.d(HomePageViewModel::class.java.simpleName, "加載Store Detail 異常 -> ${msg}")
                            }
                        }
                    }

                    (App.me.rxAccountCreditModel.value?.value?.creditModel).also {
                        if (it == null){
                            App.me.onUpdateAccountCredit()
                        }
                    }

                    onUpdateAccountInfo(it.first)
                    homePageFormModel.account = it.first
                    homePageFormModel.storePerformance = it.second
                    EventBus.getDefault().post(EventConstantForStore.OnChangeInBoxStatus(true))

                    getTips()
                }
            )
    }

    /**
     * Both paths mark the model ready and publish it; a failure keeps the tips from the last
     * successful load, and only success goes on to the promotion card.
     */
    private fun getTips() {
        disposables += RxServiceFactory.shared.getTips()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { throwable ->
                    throwable.message?.also {
                        if (AppUtils.shared.isDebug()) {
                            Log.d(HomePageViewModel::class.java.simpleName, "加載Tip 異常 -> ${it}")
                        }
                    }
                    checkChildStoreAddedProduct()
                    isReadyToRefresh = true
                    _homePageLiveData.value = homePageFormModel
                },
                onNext = { response ->
                    homePageFormModel.tips = response.results
                    checkChildStoreAddedProduct()
                    isReadyToRefresh = true
                    _homePageLiveData.value = homePageFormModel
                    getPromotionCard()
                }
            )
    }

    /**
     * Set from a coroutine with postValue, so observers get the card on the main thread.
     */
    val showPromotionCardLiveData = MutableLiveData<PromotionCardModel>()
    private fun getPromotionCard() {
        if (ConfigManager.shared.isEnablePromotionCard()) {
            val account = App.me.account ?: return
            val planName = SubscriptionManager.shared.currentSubscription?.plan?.planName
            // No request is made without an account or a non-empty plan name.
            if (planName == null || planName.isEmpty()) return
            viewModelScope.launch {
                delay(500L)
                // Only the first element of the returned pair is used, and nothing here handles
                // its second element.
                val promotionCardModel = RxServiceFactory.shared.getPromotionCard(
                    account.currency,
                    planName,
                    account.groups.orEmpty(),
                    listOf("homepage"),
                    account.enabledPaymentMethods
                ).first
                showPromotionCardLiveData.postValue(promotionCardModel)
            }
        }
    }

    /**
     * Makes the child-store product check run at most once per view model, even across several
     * reload() calls.
     */
    private var isFirstTimeReload = true
    @SuppressLint("CheckResult")
    private fun checkChildStoreAddedProduct() {
        homePageFormModel.account?.also {
            if (it.isChildStore && isFirstTimeReload) {
                isFirstTimeReload = false
                checkAddedProduct()
            }
        }
    }

    private fun checkAddedProduct() {
        disposables += RxServiceFactory.shared.checkAddedProductForChildStore()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { throwable ->
                    throwable.message?.also {
                        if (AppUtils.shared.isDebug()) {
                            Log.d(HomePageViewModel::class.java.simpleName, "檢查Child Store added Product 異常 -> ${it}")
                        }
                    }
                },
                onNext = { if (it.result?.publishedCount == 0) checkProduceLiveData.postValue(true) }
            )
    }
}
