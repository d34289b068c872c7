/*
 * Builds the reply-setup rows for creating a Messenger bot and submits the creation request. At
 * init it copies any edit data from the repository into the inherited templateEditMediaSourceData.
 * It then posts the rows to messengerBotDataSource: one media-source row, one row per auto reply,
 * and a trailing add row. Each overridden edit action calls the parent first, then re-posts on
 * updateCreateStatusSubject whether at least one auto reply exists. onCreateBot validates through
 * onVerifyData, sends the request, and reports Loading, then Failure or Success, on statusSubject.
 */
package com.garmerel.boutir.activity.facebook.MessengerBot.viewModels

import android.util.Log

import androidx.lifecycle.MutableLiveData

import com.garmerel.boutir.activity.facebook.FaceBookAd.tools.FacebookMessengerCreateRepository
import com.garmerel.boutir.activity.facebook.MessengerBot.models.EditBotMediaSourceModel
import com.garmerel.boutir.activity.facebook.MessengerBot.models.type.SetupBotReplyItemModel
import com.garmerel.boutir.activity.facebook.MessengerBot.models.type.SetupBotReplyItemType
import com.garmerel.boutir.activity.product.category.models.Resource
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.onCreateInstances
import com.garmerel.boutir.utils.AppUtils

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.kotlin.plusAssign
import io.reactivex.rxjava3.kotlin.subscribeBy
import io.reactivex.rxjava3.schedulers.Schedulers

class MessengerBotSetUpReplyViewModel(facebookMessengerCreateRepository: FacebookMessengerCreateRepository): EditMessengerBotViewModel(facebookMessengerCreateRepository) {

    // Data source:
    val updateCreateStatusSubject = MutableLiveData<Boolean>()
    val statusSubject = MutableLiveData<Resource<Boolean>>()

    // Init:
    init {
        // When the repository holds no edit data, the template keeps the value the parent gave it.
        facebookMessengerCreateRepository.editMediaSourceData?.let {
            templateEditMediaSourceData = it
        }
        // Must run after the copy above, so the rows are built from the repository data.
        createFormModel()
    }

    // Add Auto Reply:
    override fun addAutoReplyData() {
        super.addAutoReplyData()
        // Posted after super, so the flag reflects the list the parent just changed.
        updateCreateStatusSubject.postValue(templateEditMediaSourceData.botAutoReplyItem.isNotEmpty())
    }

    // Confirm Remove Auto Reply:
    override fun confirmRemoveAutoReply(index: Int) {
        super.confirmRemoveAutoReply(index)
        updateCreateStatusSubject.postValue(templateEditMediaSourceData.botAutoReplyItem.isNotEmpty())
    }

    // Any Keyword Change Status:
    override fun onChangeAnyKeywordStatus(isOn: Boolean) {
        super.onChangeAnyKeywordStatus(isOn)
        updateCreateStatusSubject.postValue(templateEditMediaSourceData.botAutoReplyItem.isNotEmpty())
    }

    // Create Form Model:
    private fun createFormModel() {
        // Read once and passed to the media-source row and to every auto-reply row, so all rows
        // share the same setting.
        val isAnyKeywordsAutoReply = templateEditMediaSourceData.isAnyKeywordsAutoReply

        val mediaSourceSetUpReplyDataSource = SetupBotReplyItemModel(
            itemType = SetupBotReplyItemType.MediaSource,
            selectedMediaSources = templateEditMediaSourceData.editMediaSourceData,
            isAnyKeywordsAutoReply = isAnyKeywordsAutoReply,
            mediaSourceType = facebookMessengerCreateRepository.sourceDataType
        )

        // For example, two auto replies give four rows in total: media source, reply, reply and
        // add.
        val autoReplyDataSource = templateEditMediaSourceData.botAutoReplyItem.map { data ->
            SetupBotReplyItemModel(itemType = SetupBotReplyItemType.AutoReply, autoReplyItem = data, isAnyKeywordsAutoReply = isAnyKeywordsAutoReply, mediaSourceType = facebookMessengerCreateRepository.sourceDataType)
        }
        val addAutoReplyItem = SetupBotReplyItemModel(itemType = SetupBotReplyItemType.AddAutoReply)

        // Data Source:
        val dataSource = mutableListOf(mediaSourceSetUpReplyDataSource)
        dataSource += autoReplyDataSource
        dataSource += addAutoReplyItem

        // New Data:
        messengerBotDataSource.postValue(dataSource)
        // The initial flag is true only when the template already contains at least one auto
        // reply.
        updateCreateStatusSubject.postValue(templateEditMediaSourceData.botAutoReplyItem.isNotEmpty())
    }

    // Create Bot:
    fun onCreateBot() {
        // Loading is posted before validation, so a validation failure reaches observers as
        // Loading followed by Failure.
        statusSubject.postValue(Resource.Loading())

        // Get Data:
        val createData = onVerifyData()
        // Only Failure and Success are handled. Any other Resource state leaves the status at
        // Loading. On a successful response, App.me.getFacebookMessengerBotInfo is called before
        // Success is posted.
        when(createData) {
            is Resource.Failure -> {
                statusSubject.postValue(Resource.Failure(createData.throwable))
            }
            is Resource.Success -> {
                // API:
                disposables += RxServiceFactory.shared.onCreateInstances(createData.data as EditBotMediaSourceModel)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(
                        onNext = {
                            if (it.first) {
                                // Reset Data:
                                App.me.getFacebookMessengerBotInfo()

                                // Follow Value:
                                statusSubject.postValue(Resource.Success(true))
                            } else {
                                // The response is a pair whose first value marks success. When it
                                // is false, the second value must hold the error, or the non-null
                                // assertion throws.
                                statusSubject.postValue(Resource.Failure(it.second!!))
                            }
                        },
                        onError = { error ->
                            error.message?.let { errorMessage ->
                                if (AppUtils.shared.isDebug()) Log.d(this.javaClass.simpleName, "onCreateBot 異常 -> $errorMessage")
                            }
                            statusSubject.postValue(Resource.Failure(error))
                        }
                    )
            }
            else -> {}
        }
    }
}
