/*
 * Publishes the counts of active Messenger bot posts and lives to the UI as LiveData. On
 * construction it subscribes to the bot subject held on App.me and turns each emission into a new
 * ActiveBotCountModel. Errors are only logged, and only in debug builds. The subscription is kept
 * in the inherited disposables.
 */
package com.garmerel.boutir.activity.facebook.MessengerBot.viewModels

import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.garmerel.boutir.activity.base.BaseViewModel
import com.garmerel.boutir.app.App
import com.garmerel.boutir.utils.AppUtils

import io.reactivex.rxjava3.kotlin.plusAssign
import io.reactivex.rxjava3.kotlin.subscribeBy

class MessengerBotMenuViewModel: BaseViewModel() {

    // MutableLiveData:
    private val _updateActiveBotCountLiveData = MutableLiveData<ActiveBotCountModel>()

    // LiveData:
    val updateActiveBotCountLiveData: LiveData<ActiveBotCountModel> get() = _updateActiveBotCountLiveData

    // Init:
    init {
        getActiveBotCount()
    }

    // Get Active Bot:
    private fun getActiveBotCount() {
        // API:
        disposables += App.me.rxMessengerBotSubject
            .subscribeBy(
                onNext = { optionalData ->
                    // Follow Value:
                    _updateActiveBotCountLiveData.value = ActiveBotCountModel().also { botCount ->
                        optionalData.value?.let {
                            // When the emission wraps no value, the model is posted with its
                            // default counts instead of keeping the last counts.
                            botCount.activePosts = it.numActivePosts
                            botCount.activeLives = it.numActiveLives
                        }
                    }
                },
                onError = { error ->
                    error.message?.let { errorMessage ->
                        if (AppUtils.shared.isDebug()) Log.d(this.javaClass.simpleName, "加載MessengerBotResponse 異常 -> $errorMessage")
                    }
                }
            )
    }
}
