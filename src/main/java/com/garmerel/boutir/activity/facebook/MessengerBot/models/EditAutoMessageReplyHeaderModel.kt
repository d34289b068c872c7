/*
 * Header state for an edit section, holding a reply type and whether that section is checked.
 */
package com.garmerel.boutir.activity.facebook.MessengerBot.models

import com.garmerel.boutir.activity.facebook.MessengerBot.models.type.AutoMessageModelType

class EditAutoMessageReplyHeaderModel(type: AutoMessageModelType, isCheck: Boolean) {
    var type = AutoMessageModelType.CommentTextReply
    var isCheck = false

    /**
     * The init block overwrites the property defaults with the constructor arguments, so
     * CommentTextReply and false never remain after construction.
     */
    init {
        this.type = type
        this.isCheck = isCheck
    }
}
