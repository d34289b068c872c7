/*
 * Drives the screen for editing an existing messenger bot instance. It puts the shared repository
 * into Edit mode, then turns an instance into a list of rows and posts it to
 * messengerBotDataSource. It first builds from the constructor model, then rebuilds from the
 * server detail. Overridden edit methods raise a dirty flag. confirmSave validates with
 * onVerifyData, sends the edit, reloads and raises the refresh flag. Progress, errors and the
 * (reply model, row index) pairs used to open a reply editor all reach the UI through
 * loadingStatus.
 */
package com.garmerel.boutir.activity.facebook.MessengerBot.viewModels

import android.util.Log

import androidx.lifecycle.viewModelScope

import com.garmerel.boutir.activity.facebook.FaceBookAd.tools.FacebookMessengerCreateRepository
import com.garmerel.boutir.activity.facebook.FaceBookAd.tools.MessengerBotActionType
import com.garmerel.boutir.activity.facebook.MessengerBot.models.MediaSourceAutoMessageModel
import com.garmerel.boutir.activity.facebook.MessengerBot.models.MessengerBotInstanceModel
import com.garmerel.boutir.activity.facebook.MessengerBot.models.type.AutoMessageModelType
import com.garmerel.boutir.activity.facebook.MessengerBot.models.type.BotStatusItemModel
import com.garmerel.boutir.activity.facebook.MessengerBot.models.type.InstanceStatusType
import com.garmerel.boutir.activity.facebook.MessengerBot.models.type.SetupBotReplyItemModel
import com.garmerel.boutir.activity.facebook.MessengerBot.models.type.SetupBotReplyItemType
import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import com.garmerel.boutir.activity.product.category.models.Resource
import com.garmerel.boutir.activity.product.models.ProductModel
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.getInstanceDetail
import com.garmerel.boutir.manager.rx.getProductById
import com.garmerel.boutir.manager.rx.onEditInstance
import com.garmerel.boutir.utils.AppUtils
import com.garmerel.boutir.utils.BTThrowable

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.kotlin.plusAssign
import io.reactivex.rxjava3.kotlin.subscribeBy
import io.reactivex.rxjava3.schedulers.Schedulers

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class MessengerBotDetailViewModel(
    val instanceModel: MessengerBotInstanceModel,
    facebookMessengerCreateRepository: FacebookMessengerCreateRepository,
) : EditMessengerBotViewModel(facebookMessengerCreateRepository) {

    /**
     * Set only in init from the constructor model, so later reloads and saves never move it. Every
     * status comparison in this class is against the status first loaded.
     */
    var originInstanceStatus: InstanceStatusType = InstanceStatusType.active
    /**
     * Starts as active. onCreateDataSource calls setStatus only when the loaded status differs
     * from this value.
     */
    var instanceStatusType: InstanceStatusType = InstanceStatusType.active
    var instanceKey: String = ""
    private var isNeedToSave = false
    /**
     * Set true only after a successful save, and nothing in this class resets it.
     */
    private var isRefreshList = false

    fun isNeedToSave(): Boolean {
        return isNeedToSave
    }

    fun setNeedToSave(value: Boolean) {
        isNeedToSave = value
    }

    fun isRefreshList(): Boolean {
        return isRefreshList
    }

    fun setRefreshList(value: Boolean) {
        isRefreshList = value
    }

    /**
     * originInstanceStatus must be set before onCreateDataSource. If it were not, setStatus would
     * compare against the default active, and a non-active instance would open already marked as
     * needing a save.
     */
    init {
        facebookMessengerCreateRepository.sourceDataType = instanceModel.objectType
        facebookMessengerCreateRepository.settingBotType = MessengerBotActionType.Edit
        this.originInstanceStatus = instanceModel.status
        onCreateDataSource(instanceModel)
        // Rows built from the constructor model show at once and are replaced when the server
        // detail arrives.
        reloadData()
    }

    /**
     * Rows are ordered Status, MediaSource, one AutoReply per reply item, then AddAutoReply. For
     * example, two replies with no any-keywords reply give five rows, with the AutoReply rows at
     * indexes 2 and 3. With an any-keywords reply there are four rows and no add row.
     */
    private fun onCreateDataSource(
        instanceModel: MessengerBotInstanceModel
    ) {
        instanceKey = instanceModel.key
        // Runs on every rebuild. A server status that differs from originInstanceStatus therefore
        // sets the dirty flag through setStatus.
        if (instanceModel.status != this.instanceStatusType) {
            this.setStatus(instanceModel.status)
        }
        // Replaced on each build, so any unsaved edits held in the previous template are dropped
        // by a reload.
        templateEditMediaSourceData =
            facebookMessengerCreateRepository.createMediaSourceData(instanceModel)
        val isAnyKeywordsAutoReply = this.templateEditMediaSourceData.isAnyKeywordsAutoReply

        val dataSource: MutableList<SetupBotReplyItemModel> = mutableListOf()

        dataSource.add(
            SetupBotReplyItemModel(
                itemType = SetupBotReplyItemType.Status,
                statusModel = BotStatusItemModel(
                    instanceModel.isActive(),
                    instanceModel.engagements,
                    instanceModel.status
                )
            )
        )

        dataSource.add(
            SetupBotReplyItemModel(
                itemType = SetupBotReplyItemType.MediaSource,
                selectedMediaSources = this.templateEditMediaSourceData.editMediaSourceData,
                isAnyKeywordsAutoReply = isAnyKeywordsAutoReply,
                mediaSourceType = this.templateEditMediaSourceData.getMediaSourceType()
            )
        )

        this.templateEditMediaSourceData.botAutoReplyItem.forEach { item ->
            dataSource.add(
                SetupBotReplyItemModel(
                    itemType = SetupBotReplyItemType.AutoReply,
                    autoReplyItem = item,
                    isAnyKeywordsAutoReply = isAnyKeywordsAutoReply
                )
            )
        }

        // The add row appears only while no any-keywords auto-reply exists.
        if (!isAnyKeywordsAutoReply) {
            dataSource.add(
                SetupBotReplyItemModel(
                    itemType = SetupBotReplyItemType.AddAutoReply
                )
            )
        }

        // postValue delivers on the main thread later, so reading messengerBotDataSource.value
        // right after this may still return the old list.
        this.messengerBotDataSource.postValue(dataSource)
    }

    /**
     * Each edit override delegates to the base class and then marks the instance dirty.
     */
    override fun updateKeywords(index: Int, editKeywords: List<String>) {
        super.updateKeywords(index, editKeywords)
        this.setNeedToSave(true)
    }

    override fun updateComment(index: Int, editComment: String) {
        super.updateComment(index, editComment)
        this.setNeedToSave(true)
    }

    override fun updateMessageReply(
        index: Int,
        editMessageReply: MediaSourceAutoMessageModel
    ) {
        super.updateMessageReply(index, editMessageReply)
        this.setNeedToSave(true)
    }

    override fun confirmRemoveAutoReply(index: Int) {
        super.confirmRemoveAutoReply(index)
        this.setNeedToSave(true)
    }

    /**
     * Always returns null; the reply reaches the UI through loadingStatus instead. A base result
     * goes through getMessageProduct so a referenced product can be loaded first. Otherwise the
     * stored reply at localIndex is posted, which needs localIndex to be a valid position in
     * botAutoReplyItem.
     */
    override fun getEditMessageReply(index: Int, localIndex: Int): MediaSourceAutoMessageModel? {
        val editMessageReply = super.getEditMessageReply(index, localIndex)
        if (editMessageReply != null) {
            this.getMessageProduct(editMessageReply, index)
        } else {
            val messageReply =
                this.templateEditMediaSourceData.botAutoReplyItem[localIndex].messageReply
            this.loadingStatus.postValue(
                OutputProtocolType.SuccessResult(messageReply to index)
            )
        }
        return null
    }

    /**
     * Takes the posts selected in the repository, or clears the selection when the repository has
     * none. It then mutates the existing MediaSource row in place and reposts the same list.
     */
    fun updateSelectedPost() {
        val selectedPost =
            facebookMessengerCreateRepository.editMediaSourceData?.editMediaSourceData

        if (selectedPost != null) {
            templateEditMediaSourceData.editMediaSourceData = selectedPost
        } else {
            templateEditMediaSourceData.editMediaSourceData.clear()
        }

        // Without a list or a MediaSource row, only the template is updated.
        val dataList = this.messengerBotDataSource.value ?: return

        val mediaSourceItem =
            dataList.firstOrNull { it.itemType == SetupBotReplyItemType.MediaSource } ?: return

        mediaSourceItem.selectedMediaSources =
            templateEditMediaSourceData.editMediaSourceData
        this.messengerBotDataSource.postValue(dataList)
    }

    /**
     * A validation failure is shown only when its throwable carries a message. On success, Loading
     * is posted before the request starts.
     */
    fun confirmSave() {
        when (val params = this.onVerifyData()) {
            is Resource.Failure -> {
                params.throwable.message?.let { message ->
                    this@MessengerBotDetailViewModel.loadingStatus.postValue(
                        OutputProtocolType.Failure(
                            BTThrowable(message)
                        )
                    )
                }
            }

            is Resource.Success -> {
                loadingStatus.postValue(OutputProtocolType.Loading)
                viewModelScope.launch {
                    // Returns a data/error pair, and error is checked first.
                    val (data, error) = RxServiceFactory.shared.onEditInstance(
                        instanceKey,
                        instanceStatusType,
                        params.data!!
                    )

                    if (error != null) {
                        val message = "加載InstanceDetail 異常 -> ${error.message}"
                        if (AppUtils.shared.isDebug()) {
                            Log.d(CoroutineScope::class.java.simpleName, message)
                        }
                        loadingStatus.postValue(OutputProtocolType.Failure(error))
                        return@launch
                    }

                    // After a save the instance is reloaded, the refresh flag is raised and the
                    // dirty flag cleared. App-level bot info is refetched whenever the saved
                    // status differs from originInstanceStatus. Because that origin never changes,
                    // each later save of a changed status refetches it again.
                    if (data != null) {
                        reloadData()
                        setRefreshList(true)
                        setNeedToSave(false)
                        if(instanceStatusType != originInstanceStatus) {
                            App.me.getFacebookMessengerBotInfo()
                        }
                        this@MessengerBotDetailViewModel.loadingStatus.postValue(
                            OutputProtocolType.Success
                        )
                    }
                }
            }
            else -> {}
        }
    }

    /**
     * Only ever sets the dirty flag, never clears it. Changing active to another status and back
     * to active still leaves the instance marked as needing a save.
     */
    fun setStatus(status: InstanceStatusType) {
        this.instanceStatusType = status
        if(this.instanceStatusType != originInstanceStatus) {
            isNeedToSave = true
        }
    }

    /**
     * Fetches the instance detail in viewModelScope. On success it rebuilds every row from the
     * server copy and then posts Success.
     */
    private fun reloadData() {
        viewModelScope.launch {
            val (data, error) = RxServiceFactory.shared.getInstanceDetail(instanceModel.key)
            if (error != null) {
                val message = "加載InstanceDetail 異常 -> $error"
                if (AppUtils.shared.isDebug()) {
                    Log.d(CoroutineScope::class.java.simpleName, message)
                }
                loadingStatus.postValue(OutputProtocolType.Failure(error))
            } else if (data != null) {
                onCreateDataSource(data)
                loadingStatus.postValue(OutputProtocolType.Success)
            }
        }
    }

    /**
     * Text replies, and replies that already carry a product, are posted immediately. Otherwise
     * the product is fetched by id. A reply with no productId returns without posting anything.
     */
    private fun getMessageProduct(replyModel: MediaSourceAutoMessageModel, index: Int) {
        if (replyModel.autoMessageType == AutoMessageModelType.MessageTextReply) {
            this.loadingStatus.postValue(
                OutputProtocolType.SuccessResult(
                    (replyModel to index)
                )
            )
            return
        }

        if (replyModel.messageBlock?.addProduct != null) {
            this.loadingStatus.postValue(
                OutputProtocolType.SuccessResult(
                    (replyModel to index)
                )
            )
            return
        }

        val productId = replyModel.messageBlock?.productId ?: return
        this.loadingStatus.postValue(OutputProtocolType.Loading)
        // The request runs on the io scheduler and its results are handled on the main thread. The
        // subscription is kept in disposables.
        disposables += RxServiceFactory.shared.getProductById(productId)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribeBy(
                onError = {
                    it.message?.let { message ->
                        val messageTemp = "加載InstanceDetail 異常 -> $message"
                        if (AppUtils.shared.isDebug()) {
                            Log.d(this::class.java.simpleName, messageTemp)
                        }
                    }
                    loadingStatus.postValue(OutputProtocolType.Failure(it))
                },
                onNext = { response ->
                    when {
                        // A throwable in the response wins over a result.
                        response.throwable != null -> {
                            loadingStatus.postValue(
                                OutputProtocolType.Failure(
                                    response.throwable
                                )
                            )
                        }

                        response.result != null -> {
                            updateReplyProduct(replyModel, response.result, index)
                        }
                    }
                },
            )
    }

    /**
     * Attaches the fetched product and picks the item option whose id matches selectItemOptionId,
     * or null if none matches. index is a row position in messengerBotDataSource, not a position
     * in botAutoReplyItem.
     */
    private fun updateReplyProduct(
        replyModel: MediaSourceAutoMessageModel,
        itemModel: ProductModel,
        index: Int,
    ) {
        replyModel.messageBlock?.addProduct = itemModel

        val selectedOption = itemModel.itemOptions.firstOrNull {
            it.id == replyModel.messageBlock?.selectItemOptionId
        }

        replyModel.messageBlock?.selectedItemOption = selectedOption

        // The reply is posted to the editor before the list is updated, so the editor can open
        // even when no list exists yet.
        this.loadingStatus.postValue(
            OutputProtocolType.SuccessResult(
                (replyModel to index)
            )
        )

        // The copy is a new list, but it holds the same row objects, so mutating item also changes
        // the current value.
        val dataSource = (this.messengerBotDataSource.value ?: return).toMutableList()
        val item = dataSource[index]

        // Only AutoReply rows are updated. The template item is matched by id so that the product
        // is also present in the data used when saving.
        if (item.itemType == SetupBotReplyItemType.AutoReply) {
            item.autoReplyItem.messageReply = replyModel
            dataSource[index] = item
            this.messengerBotDataSource.postValue(dataSource)

            this.templateEditMediaSourceData.botAutoReplyItem.firstOrNull { it.id == item.autoReplyItem.id }?.messageReply =
                replyModel
        }
    }
}
