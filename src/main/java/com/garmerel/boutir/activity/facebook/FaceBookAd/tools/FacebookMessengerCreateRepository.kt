/*
 * Holds the screen state for setting up a messenger bot: selection and input flags, the
 * create-or-edit mode, the source data type and the media source data being edited.
 * createMediaSourceData turns a bot instance into an EditBotMediaSourceModel but does not store
 * it. A caller makes that model current through confirmEditMediaSourceData, and resetData later
 * returns the repository to Create mode and drops the model.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd.tools

import com.garmerel.boutir.activity.facebook.MessengerBot.models.AutoMessageBlockModel
import com.garmerel.boutir.activity.facebook.MessengerBot.models.EditBotMediaSourceModel
import com.garmerel.boutir.activity.facebook.MessengerBot.models.MediaSourceAutoMessageModel
import com.garmerel.boutir.activity.facebook.MessengerBot.models.MediaSourceModel
import com.garmerel.boutir.activity.facebook.MessengerBot.models.MediaSourceReplyModel
import com.garmerel.boutir.activity.facebook.MessengerBot.models.MessengerBotInstanceModel
import com.garmerel.boutir.activity.facebook.MessengerBot.models.type.AutoMessageModelType
import com.garmerel.boutir.activity.facebook.MessengerBot.models.type.InstanceStatusType
import com.garmerel.boutir.activity.facebook.MessengerBot.models.type.MessengerMediaDataType

class FacebookMessengerCreateRepository {

    var isSelectAll = false
    var maxInputCount = 2000

    var isEditKeyword = true
    var settingBotType = MessengerBotActionType.Create // 区分创建及编辑
    var sourceDataType = MessengerMediaDataType.post
    /**
     * This stays null until confirmEditMediaSourceData sets it, and resetData clears it again.
     */
    var editMediaSourceData : EditBotMediaSourceModel? = null

    /**
     * When confirmReset is false nothing changes. The flags, maxInputCount and sourceDataType are
     * kept in either case.
     */
    fun resetData(confirmReset: Boolean = true) { // 重置数据
        if (confirmReset) {
            this.settingBotType = MessengerBotActionType.Create
            this.editMediaSourceData = null
        }
    }

    fun confirmEditMediaSourceData(mediaSourceData: EditBotMediaSourceModel) {
        this.editMediaSourceData = mediaSourceData
    }

    /**
     * The result is not assigned to editMediaSourceData.
     */
    fun createMediaSourceData(instanceModel: MessengerBotInstanceModel): EditBotMediaSourceModel { // 由instanceModel创建mediaSourceData
        return this.initMediaSourceData(instanceModel)
    }

    fun createInstancePostParams(sourceData: MediaSourceModel,
                                 status: InstanceStatusType? = null): HashMap<String, Any> {
        val instanceParams: HashMap<String, Any> = hashMapOf()

        val params: HashMap<String, Any> = hashMapOf()
        params.put("messenger_bot_instance", instanceParams)

        return params
    }

    /**
     * toMutableList builds a new list, so adding or removing entries in the edit model leaves the
     * instance's array as it was. The elements themselves are the same objects.
     */
    private fun initMediaSourceData(instanceModel: MessengerBotInstanceModel): EditBotMediaSourceModel {
        val data = EditBotMediaSourceModel()

        data.editMediaSourceData = instanceModel.getMediaSourceArray().toMutableList()
        data.isAnyKeywordsAutoReply = instanceModel.isOpenAnyKeyword()

        // Each instance reply becomes one MediaSourceReplyModel in the same order. A missing
        // comment reply becomes an empty string.
        data.botAutoReplyItem = instanceModel.replies.map {
            MediaSourceReplyModel().apply {
                keywords = it.keywords
                commentReply = it.commentReply?.text ?: ""

                // When the reply has no messageReply, the new model's messageReply keeps its
                // default value.
                it.messageReply?.let { reply ->
                    val messageModel = reply.replyType?.let {autoMessage -> MediaSourceAutoMessageModel(autoMessage)}.apply {
                        if (it.messageReply?.replyType == AutoMessageModelType.MessageTextReply) {
                            this?.messageText = reply.text
                        } else if (it.messageReply?.replyType == AutoMessageModelType.MessageBlockReply) {
                            // The eight block fields are copied in order. Reply types other than
                            // text or block leave both messageText and messageBlock unset.
                            this?.messageBlock = AutoMessageBlockModel(reply.title,
                                reply.subtitle,
                                reply.viewDetails,
                                reply.buyNow,
                                reply.btItem,
                                reply.btitemId,
                                reply.itemOption,
                                reply.itemOptionId)
                        }
                    }

                    messageReply = messageModel
                }
            }
        }.toMutableList()

        return data
    }

    fun removeMediaSouceReplyModel(replyModel: MediaSourceReplyModel): MediaSourceReplyModel? {
        return null
    }

    fun updateMediaSourceReplyModel(replyModel: MediaSourceReplyModel) {

    }
}
