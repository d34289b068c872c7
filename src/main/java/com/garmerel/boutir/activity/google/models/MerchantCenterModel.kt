/*
 * Bundles the merchant center record with an optional ad account task, store setting checks and
 * OAuth data into one Serializable Gson model.
 */
package com.garmerel.boutir.activity.google.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class MerchantCenterModel(
    @SerializedName("merchant_center")
    var merchantCenter: MerchantCenter,
    @SerializedName("ad_account")
    var adAccountTask: GoogleAdAccountTaskModel? = null,
    @SerializedName("store_settings")
    var storeSettingModels: List<StoreSettingCheckingModel>? = null,
    @SerializedName("oauth")
    var oauth: GoogleOauthModel? = null
): Serializable {
    /**
     * Declared in the body, so equals, hashCode, copy and toString ignore it.
     */
    var adAccountId:String = ""
}
