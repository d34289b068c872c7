/*
 * Holds a Gson-mapped Google ad account reply: the account, unread counts, paused and unpaid ad
 * counts, and merchant center status.
 */
package com.garmerel.boutir.activity.google.models

import com.google.gson.annotations.SerializedName
import com.garmerel.boutir.model.FacebookUnreadModel
import java.io.Serializable

/**
 * Every field has a default, so any key missing from the JSON leaves it null or 0.
 */
data class GoogleAdAccountResponse(
    @SerializedName("ad_account") var adAccount: GoogleAdAccountModel? = null,
    @SerializedName("unreads") var adUnReadsModel: FacebookUnreadModel? = null,
    @SerializedName("num_paused_ads") var numPausedAds: Int = 0,
    @SerializedName("num_unpaid_ads") var numUnpaidAds: Int = 0,
    @SerializedName("merchant_center_status") var merchantCenterStatus: MerchantCenterStatusModel? = null,
) : Serializable
