/*
 * Drives the FBE section of a settings screen. It fetches FBE info through RxServiceFactory.shared
 * on an io thread, publishes it to fbeInfoLiveData and reports progress through loadingStatus.
 * getFBEData creates the LiveData and starts the first load; reload, onRefreshData and
 * onRemoveFBEInfo start later loads. The URL getters read the last published value, and every
 * subscription is held in disposables.
 */
package com.garmerel.boutir.activity.store.viewmodels

import androidx.lifecycle.MutableLiveData

import com.garmerel.boutir.activity.base.BaseViewModel
import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import com.garmerel.boutir.activity.store.models.FBEFormViewModel
import com.garmerel.boutir.activity.store.models.FBEInfoModel
import com.garmerel.boutir.activity.store.repository.getFBEData
import com.garmerel.boutir.activity.store.repository.onRemoveFBEInfo
import com.garmerel.boutir.activity.store.repository.reimportProduct
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.rx.RxServiceFactory

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.kotlin.plusAssign
import io.reactivex.rxjava3.kotlin.subscribeBy
import io.reactivex.rxjava3.schedulers.Schedulers

import java.util.concurrent.TimeUnit

class SettingFBEViewModel : BaseViewModel() {

    /**
     * Created only in getFBEData, and every successful load posts into it, so getFBEData must run
     * before any load's result arrives.
     */
    lateinit var fbeInfoLiveData: MutableLiveData<FBEFormViewModel>
    fun reload(delay: Long = 5) {
        // Clearing first cancels any pending timer or in-flight call, so only the new load can
        // post. With the default of 5, the fetch starts five seconds later.
        disposables.clear()
        loadFBEData(delay)
    }

    fun getFBEData(): MutableLiveData<FBEFormViewModel> {
        // Repeated calls return the same LiveData, and only the first call starts a fetch, with no
        // delay.
        if (::fbeInfoLiveData.isInitialized.not()) {
            fbeInfoLiveData = MutableLiveData()
            loadFBEData()
        }
        return fbeInfoLiveData
    }

    fun onReImportProduct() {
        // A non-null second in the emitted value is reported as Failure even when the stream
        // itself succeeds. FBE data is not reloaded afterwards.
        disposables += RxServiceFactory.shared.reimportProduct()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { loadingStatus.postValue(OutputProtocolType.Loading) }
            .subscribeBy(
                onError = {
                    loadingStatus.postValue(OutputProtocolType.Failure(it))
                },
                onNext = {
                    if (it.second != null)
                        loadingStatus.postValue(OutputProtocolType.Failure(it.second!!))
                    else
                        loadingStatus.postValue(OutputProtocolType.SuccessRefresh)
                }
            )
    }

    /**
     * Each getter returns null until a load has posted a value, and throws if getFBEData has never
     * run.
     */
    fun getLoginUrl(): String? = fbeInfoLiveData.value?.fbeInfoModel?.loginURL
    fun getManageUrl(): String? = fbeInfoLiveData.value?.fbeInfoModel?.manageURL
    fun getLearnMoreUrl(): String? = fbeInfoLiveData.value?.fbeInfoModel?.learnMoreURL

    /**
     * Unlike reload, this leaves earlier subscriptions running, so two loads can overlap.
     */
    fun onRefreshData(delay: Long = 5) {
        loadFBEData(delay)
    }

    fun onRemoveFBEInfo() {
        // On success, the data is refreshed with zero delay so the screen shows the state after
        // removal.
        disposables += RxServiceFactory.shared.onRemoveFBEInfo()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { loadingStatus.postValue(OutputProtocolType.Loading) }
            .subscribeBy(
                onError = {
                    loadingStatus.postValue(OutputProtocolType.Failure(it))
                },
                onNext = {
                    if (it.second != null)
                        loadingStatus.postValue(OutputProtocolType.Failure(it.second!!))
                    else
                        onRefreshData(0)
                }
            )
    }

    // Waits `delay` seconds before fetching the FBE info.
    private fun loadFBEData(delay: Long = 0) {
        // doOnSubscribe posts Loading at once, and timer emits once after delay seconds; with
        // delay 5, the fetch begins five seconds later.
        disposables += Observable.timer(delay, TimeUnit.SECONDS)
            .flatMap { RxServiceFactory.shared.getFBEData() }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { loadingStatus.postValue(OutputProtocolType.Loading) }
            .subscribeBy(
                onError = {
                    loadingStatus.postValue(OutputProtocolType.Failure(it))
                },
                onNext = {
                    if (it.throwable != null) {
                        // Stream errors go to onError; errors carried inside the result arrive
                        // here.
                        loadingStatus.postValue(OutputProtocolType.Failure(it.throwable!!))
                    } else {
                        App.me.updateProfile(true, "UpdateFBESectionKey")

                        // A null result becomes a default FBEInfoModel, so observers always
                        // receive a model.
                        val fbeInfoModel = it.result ?: FBEInfoModel()

                        fbeInfoLiveData.postValue(FBEFormViewModel(fbeInfoModel))
                        loadingStatus.postValue(OutputProtocolType.Success)
                    }
                }
            )
    }
}
