/*
 * Declares a serializable pair of optional payment channel data and Xendit user data, mapped to
 * JSON through Gson.
 */
package com.garmerel.boutir.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class XenditPaymentModel(@SerializedName("payment_channels") var paymentChannels: XenditPaymentChannelModel?,
                              @SerializedName("xendit_user") var xenditUser: XenditUserModel?) : Serializable
