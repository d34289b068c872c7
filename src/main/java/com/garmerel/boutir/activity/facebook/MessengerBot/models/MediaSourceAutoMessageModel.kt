/*
 * One auto message for a media source, holding its type, plain text and an optional block.
 */
package com.garmerel.boutir.activity.facebook.MessengerBot.models

import com.garmerel.boutir.activity.facebook.MessengerBot.models.type.AutoMessageModelType
import java.io.Serializable

class MediaSourceAutoMessageModel(var autoMessageType: AutoMessageModelType = AutoMessageModelType.CommentTextReply) : Serializable {
    var messageText: String = ""
    /**
     * This stays null until a block is assigned, so readers must handle the null case.
     */
    var messageBlock: AutoMessageBlockModel? = null
}
