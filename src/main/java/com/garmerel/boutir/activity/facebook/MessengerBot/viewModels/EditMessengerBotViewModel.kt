/*
 * Holds the editable state of a Messenger bot media source: a LiveData list of rows for the screen
 * and a template model that is later passed to the repository. Each edit method reads a row by its
 * index, changes its reply model, republishes the list with postValue and applies the same change
 * to the template's reply item with the same id. onChangeAnyKeywordStatus rebuilds the list around
 * one auto-reply row. onVerifyData checks the template item by item, and confirmEditMediaSource
 * hands it to the repository.
 */
package com.garmerel.boutir.activity.facebook.MessengerBot.viewModels

import androidx.lifecycle.MutableLiveData

import com.garmerel.boutir.activity.base.BaseViewModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.tools.FacebookMessengerCreateRepository
import com.garmerel.boutir.activity.facebook.MessengerBot.models.EditBotMediaSourceModel
import com.garmerel.boutir.activity.facebook.MessengerBot.models.MediaSourceAutoMessageModel
import com.garmerel.boutir.activity.facebook.MessengerBot.models.MediaSourceReplyModel
import com.garmerel.boutir.activity.facebook.MessengerBot.models.type.SetupBotReplyItemModel
import com.garmerel.boutir.activity.facebook.MessengerBot.models.type.SetupBotReplyItemType
import com.garmerel.boutir.activity.product.category.models.Resource
import com.garmerel.boutir.utils.BTThrowable

abstract class EditMessengerBotViewModel(val facebookMessengerCreateRepository: FacebookMessengerCreateRepository) :
    BaseViewModel() {

    /**
     * Rows of several kinds (MediaSource, AutoReply, AddAutoReply); onChangeAnyKeywordStatus puts
     * the MediaSource row first and the AddAutoReply row last.
     */
    val messengerBotDataSource = MutableLiveData<List<SetupBotReplyItemModel>>()

    /**
     * Keeps only auto-reply models, without the other row kinds, so its positions differ from the
     * row indexes; items are matched to rows by id.
     */
    var templateEditMediaSourceData = EditBotMediaSourceModel()

    fun resetData() {
        facebookMessengerCreateRepository.resetData()
    }

    /**
     * True only when the switch is turning on and at least one AutoReply row exists; a null list
     * gives false.
     */
    open fun hasClearAutoReplyData(isOn: Boolean): Boolean {
        return isOn && messengerBotDataSource.value?.any {
            it.itemType == SetupBotReplyItemType.AutoReply
        } ?: false
    }

    open fun getAllAutoReplyItem() = templateEditMediaSourceData.botAutoReplyItem

    /**
     * The index must lie inside the list, or get throws; a null list or a non-AutoReply row gives
     * an empty list.
     */
    open fun getEditKeywords(index: Int): List<String> {
        val model = messengerBotDataSource.value?.get(index)
        if (model?.itemType == SetupBotReplyItemType.AutoReply) {
            return model.autoReplyItem.keywords
        }
        return arrayListOf()
    }

    open fun getEditComment(index: Int): String {
        val model = messengerBotDataSource.value?.get(index)
        if (model?.itemType == SetupBotReplyItemType.AutoReply) {
            return model.autoReplyItem.commentReply
        }
        return ""
    }

    /**
     * Returns null for a null list or a non-AutoReply row.
     */
    open fun getEditMessageReply(index: Int, localIndex: Int): MediaSourceAutoMessageModel? {
        val model = messengerBotDataSource.value?.get(index)
        if (model?.itemType == SetupBotReplyItemType.AutoReply) {
            return model.autoReplyItem.messageReply
        }
        return null
    }

    /**
     * The row's reply model is changed in place, and a copied list is posted so observers get a
     * new list object.
     */
    open fun updateKeywords(index: Int, editKeywords: List<String>) {
        val result = messengerBotDataSource.value?.toMutableList()
        val model = messengerBotDataSource.value?.get(index)
        if (result == null || model == null) return
        if (model.itemType == SetupBotReplyItemType.AutoReply) {
            model.autoReplyItem.keywords = editKeywords
            result[index] = model
            messengerBotDataSource.postValue(result)

            // Found by id, not index: in the list built by onChangeAnyKeywordStatus, row 1 holds
            // template item 0.
            val templateAutoReplyItemIndex =
                templateEditMediaSourceData.botAutoReplyItem.indexOfFirst {
                    it.id == model.autoReplyItem.id
                }
            // -1 means no template item has this id, so only the row is updated.
            if (templateAutoReplyItemIndex != -1)
                templateEditMediaSourceData.botAutoReplyItem[templateAutoReplyItemIndex].keywords =
                    editKeywords
        }
    }

    open fun updateComment(index: Int, editComment: String) {
        val result = messengerBotDataSource.value?.toMutableList()
        val model = messengerBotDataSource.value?.get(index)
        if (result == null || model == null) return
        if (model.itemType == SetupBotReplyItemType.AutoReply) {
            model.autoReplyItem.commentReply = editComment
            result[index] = model
            messengerBotDataSource.postValue(result)

            val templateAutoReplyItemIndex =
                templateEditMediaSourceData.botAutoReplyItem.indexOfFirst {
                    it.id == model.autoReplyItem.id
                }
            if (templateAutoReplyItemIndex != -1)
                templateEditMediaSourceData.botAutoReplyItem[templateAutoReplyItemIndex].commentReply =
                    editComment
        }
    }

    /**
     * Mutates the row's reply model in place and posts the copied list; the template item with the
     * same id gets the same reply object.
     */
    open fun updateMessageReply(index: Int, editMessageReply: MediaSourceAutoMessageModel) {
        val result = messengerBotDataSource.value?.toMutableList()
        val model = messengerBotDataSource.value?.get(index)
        if (result == null || model == null) return
        if (model.itemType == SetupBotReplyItemType.AutoReply) {
            model.autoReplyItem.messageReply = editMessageReply
            messengerBotDataSource.postValue(result)

            val templateAutoReplyItemIndex =
                templateEditMediaSourceData.botAutoReplyItem.indexOfFirst {
                    it.id == model.autoReplyItem.id
                }
            if (templateAutoReplyItemIndex > -1)
                templateEditMediaSourceData.botAutoReplyItem[templateAutoReplyItemIndex].messageReply =
                    editMessageReply
        }
    }

    open fun confirmEditMediaSource() {
        facebookMessengerCreateRepository.confirmEditMediaSourceData(templateEditMediaSourceData)
    }

    open fun confirmRemoveAutoReply(index: Int) {
        removeAutoReply(index)
    }

    /**
     * The new row takes the button's place and pushes the button down: with [MediaSource,
     * AutoReply, AddAutoReply] the button index is 2, so the new row goes to 2 and the button
     * moves to 3. Without a button row, as in any-keyword mode, nothing is added.
     */
    open fun addAutoReplyData() {
        val result = messengerBotDataSource.value?.toMutableList()

        val addAutoReplyBtnIndex = result?.indexOfFirst {
            it.itemType == SetupBotReplyItemType.AddAutoReply
        }

        if (addAutoReplyBtnIndex != null && addAutoReplyBtnIndex > -1) {
            val replyModel = MediaSourceReplyModel()

            val addAutoReplyItem = SetupBotReplyItemModel(
                itemType = SetupBotReplyItemType.AutoReply,
                autoReplyItem = replyModel,
                mediaSourceType = facebookMessengerCreateRepository.sourceDataType
            )
            result?.add(addAutoReplyBtnIndex, addAutoReplyItem)
            // The same reply model is placed in the row and in the template, so later in-place
            // edits reach both.
            templateEditMediaSourceData.botAutoReplyItem.add(replyModel)
            messengerBotDataSource.postValue(result)
        }
    }

    /**
     * Only an index below the list size is removed; the removed row's reply id is then used to
     * drop the matching template item.
     */
    open fun removeAutoReply(index: Int) {
        val result = messengerBotDataSource.value?.toMutableList() ?: return
        if (index < result.size) {
            val removedItem = result.removeAt(index)
            messengerBotDataSource.postValue(result)

            val templateAutoReplyItemIndex =
                templateEditMediaSourceData.botAutoReplyItem.indexOfFirst {
                    it.id == removedItem.autoReplyItem.id
                }
            if (templateAutoReplyItemIndex > -1)
                templateEditMediaSourceData.botAutoReplyItem.removeAt(templateAutoReplyItemIndex)
        }
    }

    /**
     * When isOn already matches the template flag, the list is reposted unchanged.
     */
    open fun onChangeAnyKeywordStatus(isOn: Boolean) {
        var newDataResults = messengerBotDataSource.value ?: return
        if (isOn != templateEditMediaSourceData.isAnyKeywordsAutoReply) {
            // first throws if the list has no MediaSource row.
            val mediaSource = newDataResults.first {
                it.itemType == SetupBotReplyItemType.MediaSource
            }
            mediaSource.isAnyKeywordsAutoReply = isOn

            val autoReplyData =
                newDataResults.filter { it.itemType == SetupBotReplyItemType.AutoReply }

            // Existing reply content is kept only when exactly one auto-reply row exists; with
            // zero or several, a fresh model is used. Keywords are cleared in both cases.
            val messageData = if (autoReplyData.size == 1) {
                autoReplyData[0].autoReplyItem
            } else {
                MediaSourceReplyModel()
            }
            messageData.keywords = listOf()

            val autoReplyItem = SetupBotReplyItemModel(
                itemType = SetupBotReplyItemType.AutoReply,
                autoReplyItem = messageData,
                isAnyKeywordsAutoReply = isOn,
                mediaSourceType = facebookMessengerCreateRepository.sourceDataType
            )

            val addAutoReplyBtnItem = SetupBotReplyItemModel(
                itemType = SetupBotReplyItemType.AddAutoReply
            )

            // Any-keyword mode shows a single reply with no add button; otherwise the button
            // follows that one reply.
            newDataResults = if (isOn) {
                listOf(
                    mediaSource, autoReplyItem
                )
            } else {
                listOf(
                    mediaSource, autoReplyItem, addAutoReplyBtnItem
                )
            }

            // The template is reset to the one kept model so that it matches the rebuilt rows.
            templateEditMediaSourceData.botAutoReplyItem.clear()
            templateEditMediaSourceData.botAutoReplyItem.add(messageData)
            templateEditMediaSourceData.isAnyKeywordsAutoReply = isOn
        }
        messengerBotDataSource.postValue(newDataResults)
    }

    /**
     * Stops at the first failure. An empty template gives code 100. For each item, in order,
     * missing keywords give 201 (checked only outside any-keyword mode), an empty comment gives
     * 202 and a null message gives 203. The message is the item's 1-based position, so an empty
     * comment on item 0 gives 202 with "1".
     */
    fun onVerifyData(): Resource<EditBotMediaSourceModel> {
        if (templateEditMediaSourceData.botAutoReplyItem.isEmpty()) {
            return Resource.Failure(BTThrowable(100))
        }

        templateEditMediaSourceData.botAutoReplyItem.forEachIndexed { index, model ->
            if (!templateEditMediaSourceData.isAnyKeywordsAutoReply && model.keywords.isEmpty()) {
                return Resource.Failure(
                    BTThrowable(201, message = (index + 1).toString())
                )
            }
            if (model.commentReply.isEmpty()) {
                return Resource.Failure(
                    BTThrowable(202, message = (index + 1).toString())
                )
            }
            if (model.messageReply == null) {
                return Resource.Failure(
                    BTThrowable(203, message = (index + 1).toString())
                )
            }
        }

        return Resource.Success(templateEditMediaSourceData)
    }
}
