/*
 * Groups a list of keywords with a comment reply text and an optional message reply.
 */
package com.garmerel.boutir.activity.facebook.MessengerBot.models

import java.io.Serializable
import java.util.UUID

class MediaSourceReplyModel() : Serializable {
    val id: UUID = UUID.randomUUID()
    var keywords: List<String> = ArrayList()
    var commentReply: String = ""
    var messageReply: MediaSourceAutoMessageModel? = null

    /**
     * True only when all three parts are unset; text made only of whitespace still counts as
     * non-empty.
     */
    fun isEmpty(): Boolean {
        return keywords.isEmpty() && commentReply.isEmpty() && messageReply == null
    }

    fun getKeyword(): String {
        return keywords.joinToString(", ")
    }
}
