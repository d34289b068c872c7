/*
 * Gson-mapped reply settings that pair an optional message reply and an optional comment reply
 * under snake_case keys. The keyword list defaults to empty.
 */
package com.garmerel.boutir.activity.facebook.MessengerBot.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class BotReplyModel(
    @SerializedName("message_reply")
    var messageReply: MessageReplyMode?,
    @SerializedName("comment_reply")
    var commentReply: CommentReplyModel?,
    var keywords: MutableList<String> = mutableListOf()
): Serializable
