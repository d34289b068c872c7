/*
 * Groups Xendit payment channels into three lists, read by Gson from the ewallets,
 * virtual_accounts and retail_outlets keys.
 */
package com.garmerel.boutir.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class XenditPaymentChannelModel(
    @SerializedName("ewallets")
    var ewallets: List<XenditPaymentChannelItemModel>,
    @SerializedName("virtual_accounts")
    var virtualAccounts: List<XenditPaymentChannelItemModel>,
    @SerializedName("retail_outlets")
    var retailOutlets: List<XenditPaymentChannelItemModel>
) : Serializable
