/*
 * Holds a Gson-parsed ad account reply: the nested account, unread data, unpaid and paused ad
 * counts, reminder and error text.
 */
package com.garmerel.boutir.activity.facebook.ManagerAdAc.models

import com.google.gson.annotations.SerializedName
import com.garmerel.boutir.model.FacebookUnreadModel
import java.io.Serializable

/**
 * Every parameter has a default, so absent JSON keys leave empty strings, zeros or nulls.
 */
data class AdAccountInfoResponse(
    var scope: String = "",
    @SerializedName("ad_account") var adAccount: AdAccountModel? = null,
    @SerializedName("unreads") var adUnReadsModel: FacebookUnreadModel? = null,
    @SerializedName("num_unpaid_ads") var numUnpaidAds: Int = 0,
    @SerializedName("num_paused_ads") var numPausedAds: Int = 0,
    @SerializedName("top_up_reminder") var reminderStr: String = "",
    @SerializedName("account_error") var accountError: String = "",
) : Serializable
