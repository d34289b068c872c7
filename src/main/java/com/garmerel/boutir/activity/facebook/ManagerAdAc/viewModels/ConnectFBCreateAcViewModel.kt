/*
 * Backs a Facebook ad-account connection screen. It hands a permission scope string to the screen
 * through callFBSDKSubject, and it returns observables that load business settings or reconnect.
 * All three report progress through loadingStatus. The scope comes from cached ad-account info in
 * App.me.rxAdAccountInfo, or is fetched first and written back there, and reConnectFBE also writes
 * into that shared subject. Only getFBScope adds its subscription to disposables, so callers
 * subscribe to the other two themselves.
 */
package com.garmerel.boutir.activity.facebook.ManagerAdAc.viewModels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.garmerel.boutir.activity.base.BaseViewModel
import com.garmerel.boutir.activity.facebook.ManagerAdAc.models.AdAccountInfoResponse
import com.garmerel.boutir.activity.facebook.ManagerAdAc.models.FacebookBusinessSettingModel
import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.getFBAccountBusiness
import com.garmerel.boutir.manager.rx.getFacebookAdInfo
import com.garmerel.boutir.manager.rx.onReConnectFBE
import com.garmerel.boutir.model.OptionalModel
import com.garmerel.boutir.utils.BTThrowable

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.kotlin.plusAssign
import io.reactivex.rxjava3.kotlin.subscribeBy
import io.reactivex.rxjava3.schedulers.Schedulers

import kotlin.Pair

class ConnectFBCreateAcViewModel : BaseViewModel() {

    /**
     * Read once at construction. A later fetch updates App.me.rxAdAccountInfo but not this field,
     * so each getFBScope call on this instance fetches again.
     */
    private var responseModel: AdAccountInfoResponse? =
        (App.me.rxAdAccountInfo.value as OptionalModel<AdAccountInfoResponse?>).value

    private val _callFBSDKSubject = MutableLiveData<String>()
    val callFBSDKSubject: LiveData<String> = _callFBSDKSubject

    fun getFBScope() {
        // Use the cached scope when available, otherwise fetch the ad account info first
        responseModel?.let {
            if (it.scope != null) {
                _callFBSDKSubject.value = responseModel!!.scope
                return
            }
        }
        // The LiveData is set with value rather than postValue because observeOn delivers onNext
        // on the main thread.
        disposables += RxServiceFactory.shared.getFacebookAdInfo()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                loadingStatus.postValue(OutputProtocolType.Loading)
            }.subscribeBy(
                onError = {
                    loadingStatus.postValue(OutputProtocolType.Failure(it))
                },
                onNext = {
                    it.throwable?.let { throwable ->
                        loadingStatus.postValue(OutputProtocolType.Failure(throwable))
                    } ?: kotlin.run {
                        // Success is posted even when result is null, and in that case no scope
                        // reaches callFBSDKSubject.
                        loadingStatus.postValue(OutputProtocolType.Success)

                        it.result?.let { adInfo ->
                            App.me.rxAdAccountInfo.onNext(OptionalModel(adInfo))
                            _callFBSDKSubject.value = adInfo.scope
                        }
                    }
                })
    }


    fun loadFBAccountBusiness(
        fbToken: String,
        fbUserId: String
    ): Observable<DataRepository.SingleResponse<FacebookBusinessSettingModel>> {
        return RxServiceFactory.shared.getFBAccountBusiness(
            fbToken = fbToken
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                loadingStatus.postValue(OutputProtocolType.Loading)
            }.map {
                // Errors travel inside the item instead of as stream errors, and only Loading is
                // posted here, so the subscriber must set the final status.
                return@map if (it.throwable != null) {
                    DataRepository.SingleResponse(result = null, throwable = it.throwable)
                } else {
                    DataRepository.SingleResponse(
                        result = FacebookBusinessSettingModel(
                            fbToken = fbToken,
                            fbUserId = fbUserId,
                            businessArray = it.results
                        ), throwable = null
                    )
                }
            }
    }

    fun reConnectFBE(fbToken: String): Observable<Pair<Boolean, BTThrowable?>> {
        return RxServiceFactory.shared.onReConnectFBE(
            fbToken = fbToken
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                loadingStatus.postValue(OutputProtocolType.Loading)
            }.map {
                if (it.throwable != null) {
                    return@map Pair(first = false, second = it.throwable)
                }
                // Mutates the cached info in place and re-emits the same object so observers see
                // the new adAccount. If its inner value is null, the assignment is skipped but
                // true is still returned.
                val currentAd = App.me.rxAdAccountInfo.value!!
                currentAd.value?.adAccount = it.result
                App.me.rxAdAccountInfo.onNext(currentAd)
                return@map true to null
            }
    }
}
