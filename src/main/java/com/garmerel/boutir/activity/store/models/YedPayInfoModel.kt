/*
 * Gson sets one flag per payment method from exactly cased JSON keys, each defaulting to false,
 * plus a status string that isActive checks.
 */
package com.garmerel.boutir.activity.store.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class YedPayInfoModel(
    @SerializedName("Alipay")
    var alipay: Boolean = false,

    @SerializedName("Alipay_HK")
    var aliPayHK: Boolean = false,

    @SerializedName("UnionPay")
    var unionPay: Boolean = false,

    @SerializedName("WeChat_Pay")
    var weChatPay: Boolean = false,

    @SerializedName("status")
    var status: String = ""
) : Serializable {
    /**
     * Case-sensitive: "Active" or "ACTIVE" returns false.
     */
    fun isActive(): Boolean {
        return status == "active"
    }
}
