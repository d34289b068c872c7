/*
 * Fetches a payment intent for a credit top-up and later updates the payment order tied to that
 * intent. getTopUpIntent reuses a cached intent's client secret when there is one and otherwise
 * loads a new intent for creditModel. The loaded IntentModel is the shared state:
 * onUpdatePaymentOrder reads its key, so it sends nothing until an intent has been loaded. Both
 * requests run on the io scheduler, report through loadingStatus and are added to disposables.
 */
package com.garmerel.boutir.activity.credit.viewModels

import androidx.lifecycle.MutableLiveData

import com.garmerel.boutir.activity.base.BaseViewModel
import com.garmerel.boutir.activity.credit.models.CreditModel
import com.garmerel.boutir.activity.credit.models.IntentModel
import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.getTopUpIntent
import com.garmerel.boutir.manager.rx.updatePaymentOrder

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.kotlin.plusAssign
import io.reactivex.rxjava3.kotlin.subscribeBy
import io.reactivex.rxjava3.schedulers.Schedulers

class TopUpCreditSummaryViewModel(val creditModel: CreditModel) : BaseViewModel() {
    /**
     * Set only by a load whose response has no throwable; a null result from that load replaces
     * any earlier intent.
     */
    private var intentModel: IntentModel? = null
    /**
     * Carries the client secret to observers; postValue delivers it on the main thread.
     */
    val callStripeSDKLive = MutableLiveData<String>()

    /**
     * With a cached secret this posts it again without a network call; no intent, or an intent
     * without a secret, triggers a fresh load.
     */
    fun getTopUpIntent() {
        intentModel?.let {
            if (it.clientSecret != null) {
                callStripeSDKLive.postValue(it.clientSecret)
            } else {
                loadTopUpIntent()
            }
        } ?: run {
            loadTopUpIntent()
        }
    }

    fun onUpdatePaymentOrder() {
        // A missing intent and a missing key both become an empty string, so the method returns
        // without a request.
        val key = intentModel?.key ?: ""
        if (key.isEmpty()) {
            return
        }

        disposables += RxServiceFactory.shared.updatePaymentOrder(key)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                loadingStatus.postValue(OutputProtocolType.Loading)
            }.subscribeBy(onNext = {
                if (it.throwable != null) {
                    loadingStatus.postValue(OutputProtocolType.Failure(it.throwable))
                } else {
                    loadingStatus.postValue(OutputProtocolType.Success)
                }
            }, onError = {
                loadingStatus.postValue(OutputProtocolType.Failure(it))
            })
    }

    private fun loadTopUpIntent() {
        disposables += RxServiceFactory.shared.getTopUpIntent(creditModel)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                loadingStatus.postValue(OutputProtocolType.Loading)
            }.subscribeBy(onNext = {
                if (it.throwable != null) {
                    loadingStatus.postValue(OutputProtocolType.Failure(it.throwable))
                } else {
                    intentModel = it.result
                    // A secret is posted only when both result and clientSecret are non-null.
                    it.result?.clientSecret?.let(callStripeSDKLive::postValue)
                }
            }, onError = {
                loadingStatus.postValue(OutputProtocolType.Failure(it))
            })
    }
}
