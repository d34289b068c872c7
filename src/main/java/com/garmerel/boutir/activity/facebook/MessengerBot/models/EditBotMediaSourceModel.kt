/*
 * Serializable edit state for the media sources chosen for bot replies, together with a keyword
 * auto-reply flag and a list of reply items.
 */
package com.garmerel.boutir.activity.facebook.MessengerBot.models

import com.garmerel.boutir.activity.facebook.MessengerBot.models.type.MessengerMediaDataType
import java.io.Serializable

class EditBotMediaSourceModel(
    var editMediaSourceData: MutableList<MediaSourceModel> = mutableListOf()
) : Serializable {
    var isAnyKeywordsAutoReply: Boolean = false
    var botAutoReplyItem: MutableList<MediaSourceReplyModel> = mutableListOf()

    /**
     * The type is taken from the first source only. An empty list falls back to post, and later
     * entries are not checked.
     */
    fun getMediaSourceType(): MessengerMediaDataType {
        return editMediaSourceData.firstOrNull()?.mediaSourceType ?: MessengerMediaDataType.post
    }
}
