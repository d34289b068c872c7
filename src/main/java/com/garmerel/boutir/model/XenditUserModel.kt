/*
 * Holds a user's Xendit settings and status, mapped to snake_case JSON keys through Gson's
 * SerializedName, with exact-match checks on two status strings.
 */
package com.garmerel.boutir.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class XenditUserModel(@SerializedName("enabled_ewallets") var enabledEwallets: List<String> = listOf(),
                           @SerializedName("enabled_virtual_accounts") var enabledVirtualAccounts: List<String> = listOf(),
                           @SerializedName("enabled_retail_outlets") var enabledRetailOutlets: List<String> = listOf(),
                           @SerializedName("status") var status: String = "",
                           @SerializedName("virtual_account_expiry_days") var virtualAccountExpiryDays: Int = 5,
                           @SerializedName("xendit_email") var xenditEmail: String = "",
                           @SerializedName("xendit_status") var xenditStatus: String = "") : Serializable {

    /**
     * status and xenditStatus are checked against different words, "active" here and "activated"
     * below, and both matches are exact and case-sensitive.
     */
    fun isActive() = status == "active"

    fun isXenditAccountActive() = xenditStatus == "activated"

    /**
     * Returns the day count as text, so 5 gives "5".
     */
    fun getExpiryDays() = this.virtualAccountExpiryDays.toString()
}
