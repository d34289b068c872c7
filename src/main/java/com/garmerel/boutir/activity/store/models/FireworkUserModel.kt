/*
 * Gson-mapped user settings whose layout and channel_username strings pick entries from the
 * setting lists, with status defaulting to active.
 */
package com.garmerel.boutir.activity.store.models

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class FireworkUserModel(
    @SerializedName("status") var status: String = "active", // status of user
    @SerializedName("layout") var layout: String = "", // selected layout
    @SerializedName("business_id") var businessId: String = "",
    @SerializedName("channel_username") var channelUserName: String = "", // selected channel
    @SerializedName("email") var email: String = ""
) : Serializable {

    /**
     * Exact, case-sensitive comparison, so any other status, including an empty one, counts as
     * inactive.
     */
    fun isActive(): Boolean {
        return status == "active"
    }

}
