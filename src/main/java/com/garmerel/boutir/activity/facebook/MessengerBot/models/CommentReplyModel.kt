/*
 * Gson-mapped comment reply holding a reply type, read from reply_type and nullable, and its text,
 * which defaults to empty.
 */
package com.garmerel.boutir.activity.facebook.MessengerBot.models

import com.google.gson.annotations.SerializedName
import com.garmerel.boutir.activity.facebook.MessengerBot.models.type.AutoMessageModelType
import java.io.Serializable

data class CommentReplyModel(
    @SerializedName("reply_type")
    var replyType: AutoMessageModelType?,
    var text: String = ""
): Serializable
