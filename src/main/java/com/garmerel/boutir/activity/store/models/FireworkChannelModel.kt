/*
 * Maps a channel's username and display name from the JSON keys channel_username and displayName.
 */
package com.garmerel.boutir.activity.store.models

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class FireworkChannelModel(
        @SerializedName("channel_username")
        var channelUserName: String = "",
        @SerializedName("displayName")
        var displayName: String = ""
): Serializable
