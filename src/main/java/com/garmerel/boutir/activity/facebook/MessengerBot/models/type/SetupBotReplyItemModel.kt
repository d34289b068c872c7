/*
 * Mutable entry in the reply setup, tagged by itemType. Every field has a default, so the empty
 * constructor gives a MediaSource entry for posts with fresh sub-models.
 */
package com.garmerel.boutir.activity.facebook.MessengerBot.models.type

import com.garmerel.boutir.activity.facebook.MessengerBot.models.MediaSourceModel
import com.garmerel.boutir.activity.facebook.MessengerBot.models.MediaSourceReplyModel

class SetupBotReplyItemModel() {
    var itemType: SetupBotReplyItemType = SetupBotReplyItemType.MediaSource
    var statusModel: BotStatusItemModel = BotStatusItemModel()
    var selectedMediaSources: MutableList<MediaSourceModel> = mutableListOf()
    var autoReplyItem: MediaSourceReplyModel = MediaSourceReplyModel()
    var mediaSourceType: MessengerMediaDataType = MessengerMediaDataType.post
    var isAnyKeywordsAutoReply: Boolean = false

    /**
     * Runs this() first and then overwrites every field, so only itemType must be given. For
     * example, SetupBotReplyItemModel(SetupBotReplyItemType.Status) gives a Status entry with all
     * other fields at their defaults.
     */
    constructor(
        itemType: SetupBotReplyItemType,
        selectedMediaSources: MutableList<MediaSourceModel> = mutableListOf(),
        autoReplyItem: MediaSourceReplyModel = MediaSourceReplyModel(),
        isAnyKeywordsAutoReply: Boolean = false,
        mediaSourceType: MessengerMediaDataType = MessengerMediaDataType.post,
        statusModel: BotStatusItemModel = BotStatusItemModel(),
    ) : this() {
        this.itemType = itemType
        // Keeps the caller's list object itself, so later changes to that list show here.
        this.selectedMediaSources = selectedMediaSources
        this.autoReplyItem = autoReplyItem
        this.isAnyKeywordsAutoReply = isAnyKeywordsAutoReply
        this.mediaSourceType = mediaSourceType
        this.statusModel = statusModel
    }
}
