/*
 * Carries four TapNGo credential strings, each mapped from a snake_case JSON key by Gson and
 * defaulting to empty when absent.
 */
package com.garmerel.boutir.activity.store.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class TapNGoUserModel(
    @SerializedName("api_key") var apiKey: String = "",
    @SerializedName("app_id") var appId: String = "",
    @SerializedName("merchant_id") var merchantId: String = "",
    @SerializedName("public_key") var publicKey: String = "",
) : Serializable {
}
