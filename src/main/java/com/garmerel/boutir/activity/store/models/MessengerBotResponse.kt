/*
 * Response wrapper that pairs the messenger bot, which may be null, with counts of active entries,
 * active posts and active live videos, plus a scope string.
 */
package com.garmerel.boutir.activity.store.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class MessengerBotResponse(
    @SerializedName("messenger_bot")
    var messengerBotModel: MessengerBotModel?,
    @SerializedName("num_active")
    var numActive: Int = 0,
    @SerializedName("num_active_posts")
    var numActivePosts: Int = 0,
    @SerializedName("num_active_live_videos")
    var numActiveLives: Int = 0,
    var scope: String = ""
): Serializable
