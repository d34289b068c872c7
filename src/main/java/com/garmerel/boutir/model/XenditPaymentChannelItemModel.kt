/*
 * Describes one Xendit payment channel: whether it is active, whether Xendit is enabled, its key
 * and its channel type. Gson maps every field, and each has a default when it is built in code.
 */
package com.garmerel.boutir.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class XenditPaymentChannelItemModel(
    @SerializedName("is_active")
    var isActive: Boolean = false,
    @SerializedName("is_xendit_enabled")
    var isXenditEnabled: Boolean = false,
    @SerializedName("key")
    var key: String = "",
    @SerializedName("type")
    var type: ChannelItemType = ChannelItemType.ewallets
) : Serializable {

    /**
     * Gson reads the upper-case JSON strings through SerializedName, and identifier holds the same
     * text as a plain property.
     */
    enum class ChannelItemType(val identifier: String) : Serializable {
        @SerializedName("EWALLET")
        ewallets("EWALLET"),
        @SerializedName("VIRTUAL_ACCOUNT")
        virtualAccounts("VIRTUAL_ACCOUNT"),
        @SerializedName("RETAIL_OUTLET")
        retailOutlet("RETAIL_OUTLET")
    }
}
