/*
 * Drives the Messenger bot setup screen. It seeds its state from an optional earlier response,
 * hands a permission scope to the view to start Facebook SDK login, and sends create, reconnect or
 * disconnect calls to the backend. Each call posts Loading and then a success or Failure state on
 * loadingStatus. Work runs on the io scheduler, results arrive on the main thread, and each
 * subscription goes into disposables. The value in messengerBotResponse is replaced or changed by
 * successful calls, but isReAuthorize is fixed in init.
 */
package com.garmerel.boutir.activity.facebook.MessengerBot.viewModels

import androidx.lifecycle.MutableLiveData
import com.garmerel.boutir.activity.base.BaseViewModel
import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import com.garmerel.boutir.activity.store.models.MessengerBotModel
import com.garmerel.boutir.activity.store.models.MessengerBotResponse
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.getFBMessengerSettingInfo
import com.garmerel.boutir.manager.rx.onCreateMessengerBot
import com.garmerel.boutir.manager.rx.onDisconnectMessengerBot
import com.garmerel.boutir.manager.rx.onReConnectMessengerBot
import com.garmerel.boutir.utils.AppUtils
import com.garmerel.boutir.utils.equalsIgnoreCase
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.kotlin.plusAssign
import io.reactivex.rxjava3.kotlin.subscribeBy
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.BehaviorSubject

class SetupMessengerViewModel (var messengerBotResponse: MessengerBotResponse?) : BaseViewModel() {
    /**
     * Holds the existing bot model for the form. It is set only in init, and only when the
     * response carries a model; otherwise it never gets a value.
     */
    val updateFormSubject = MutableLiveData<MessengerBotModel>()
    /**
     * A BehaviorSubject replays the last scope, so a view that subscribes after the emission still
     * gets it.
     */
    val callFBSDKSubject = BehaviorSubject.create<String>()
    /**
     * Computed once and never updated, even after a later call succeeds.
     */
    var isCompletedSetting = false
    /**
     * Picks the reconnect path in onCreateOrReAuthorize. Later changes to messengerBotResponse
     * don't refresh it.
     */
    var isReAuthorize = false

    init {
        messengerBotResponse?.messengerBotModel?.let {
            // Uses setValue rather than postValue, so the form sees the model at once. LiveData
            // requires this to run on the main thread.
            updateFormSubject.value = it
        }

        // A status of "Active" gives true. A null model or null status gives false, because the
        // comparison is against true.
        isCompletedSetting =
            messengerBotResponse?.messengerBotModel != null && messengerBotResponse?.messengerBotModel?.status?.equalsIgnoreCase("active") == true
        isReAuthorize =
            messengerBotResponse?.messengerBotModel != null && messengerBotResponse?.messengerBotModel?.isNeedReauthorize == true
    }

    fun connectFB() {
        // Reuse the known permission scope, otherwise fetch it first
        if (messengerBotResponse != null && messengerBotResponse?.scope?.isNotEmpty() == true) {
            // The check above proves scope is non-empty, so the not-null assertion cannot throw
            // here.
            callFBSDKSubject.onNext(messengerBotResponse?.scope!!)
        } else {
            loadingStatus.postValue(OutputProtocolType.Loading)
            // Fetches the settings to learn the scope. On success the whole response is replaced,
            // so later calls work on this fresh model.
            disposables += RxServiceFactory.shared.getFBMessengerSettingInfo()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                    onError = {
                        it.message?.let { message ->
                            if (AppUtils.shared.isDebug()) {
                                // Logs only in debug builds and only when the error has a message.
                                // Failure is posted in every case.
                                android.util.Log.d(
                                    SetupMessengerViewModel::class.java.simpleName,
                                    "getFBMessengerSettingInfo 異常 -> " + message
                                )
                            }
                        }
                        loadingStatus.postValue(OutputProtocolType.Failure(it))
                    },
                    onNext = {
                        messengerBotResponse = it.result
                        loadingStatus.postValue(OutputProtocolType.Success)
                        callFBSDKSubject.onNext(it.result?.scope!!)
                    }
                )
        }
    }

    fun disconnectFB() {
        loadingStatus.postValue(OutputProtocolType.Loading)
        // On success only the model is cleared, and scope is kept. A later connectFB then emits
        // the cached scope without fetching again.
        disposables += RxServiceFactory.shared.onDisconnectMessengerBot()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    it.message?.let { message ->
                        if (AppUtils.shared.isDebug()) {
                            android.util.Log.d(
                                SetupMessengerViewModel::class.java.simpleName,
                                "onDisconnectMessengerBot 異常 -> " + message
                            )
                        }
                    }
                    loadingStatus.postValue(OutputProtocolType.Failure(it))
                },
                onNext = {
                    messengerBotResponse?.messengerBotModel = null
                    loadingStatus.postValue(OutputProtocolType.SuccessAndBack)
                }
            )
    }

    fun onCreateOrReAuthorize(token: String?) {
        // A null or empty token returns before Loading is posted, so the screen state is left as
        // it was.
        if (token.isNullOrEmpty()) {
            return
        } else {
            loadingStatus.postValue(OutputProtocolType.Loading)
            // Example: an earlier response whose model has isNeedReauthorize true sends the token
            // to reconnect; otherwise it goes to create.
            if (isReAuthorize) {
                // Reconnect path. Its result replaces messengerBotResponse, and SuccessAndBack is
                // posted.
                disposables += RxServiceFactory.shared.onReConnectMessengerBot(token)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(
                        onError = {
                            it.message?.let { message ->
                                if (AppUtils.shared.isDebug()) {
                                    android.util.Log.d(
                                        SetupMessengerViewModel::class.java.simpleName,
                                        "onReConnectMessengerBot 異常 -> " + message
                                    )
                                }
                            }
                            loadingStatus.postValue(OutputProtocolType.Failure(it))
                        },
                        onNext = {
                            messengerBotResponse = it.result!!
                            loadingStatus.postValue(OutputProtocolType.SuccessAndBack)
                        }
                    )
            } else {
                // Create path, used when there was no model or the model did not need
                // reauthorizing. It updates state the same way as reconnect.
                disposables += RxServiceFactory.shared.onCreateMessengerBot(token)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(
                        onError = {
                            it.message?.let { message ->
                                if (AppUtils.shared.isDebug()) {
                                    android.util.Log.d(
                                        SetupMessengerViewModel::class.java.simpleName,
                                        "onCreateMessengerBot 異常 -> " + message
                                    )
                                }
                            }
                            loadingStatus.postValue(OutputProtocolType.Failure(it))
                        },
                        onNext = {
                            messengerBotResponse = it.result!!
                            loadingStatus.postValue(OutputProtocolType.SuccessAndBack)
                        }
                    )
            }
        }
    }
}
