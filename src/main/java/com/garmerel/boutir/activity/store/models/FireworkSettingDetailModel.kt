/*
 * Holds the channel and layout lists alongside the user's own settings, and resolves the user's
 * selected channel and layout against those lists by matching names.
 */
package com.garmerel.boutir.activity.store.models

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class FireworkSettingDetailModel(
    @SerializedName("channels") var channels: List<FireworkChannelModel> = emptyList(), // Array of firework channel
    @SerializedName("fireworktv_user") var fireworkTVUser: FireworkUserModel?,
    @SerializedName("layouts") var layouts: List<FireworkLayoutModel> = emptyList() // Array of layout
) : Serializable {
    /**
     * Exact string match; if several channels share a name, the first one in list order wins.
     */
    fun getChannelByName(name: String): FireworkChannelModel? {
        return channels.firstOrNull { it.channelUserName == name }
    }

    fun getLayoutByName(name: String): FireworkLayoutModel? {
        return layouts.firstOrNull { it.displayName == name }
    }

    /**
     * Yields null when there is no user or no channel matches the user's channelUserName.
     */
    fun getChannel(): FireworkChannelModel? {
        return fireworkTVUser?.channelUserName?.let {
            getChannelByName(it)
        }
    }

    /**
     * Matches the user's layout string against displayName, not path, so an unmatched name gives
     * null.
     */
    fun getLayout(): FireworkLayoutModel? {
        return fireworkTVUser?.layout?.let {
            getLayoutByName(it)
        }
    }

}
