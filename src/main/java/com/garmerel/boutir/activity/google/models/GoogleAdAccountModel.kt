package com.garmerel.boutir.activity.google.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * The linked Google Ads account: its id, the Merchant Center account and region it sells in, the
 * service fee taken on ad budgets (a percentage, null when none) and the account-wide metrics.
 */
data class GoogleAdAccountModel(
    @SerializedName("account_id") var accountId: String = "",
    @SerializedName("merchant_id") var merchantId: String = "",
    @SerializedName("country") var country: SettingMerchantCenterLocationType = SettingMerchantCenterLocationType.HK,
    @SerializedName("optimization_fee_percent") var optimizationFeePercent: Double? = null,
    @SerializedName("metrics") var metrics: Metric? = null,
) : Serializable
