/*
 * Holds one Merchant Center account's user name, account id, email, done flag, language, country
 * and optional onboarding task, read by Gson from snake_case JSON keys.
 */
package com.garmerel.boutir.activity.google.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Every parameter has a default, so a no-argument constructor exists and missing keys keep these
 * defaults; done has no annotation, so it is read from a key named done.
 */
data class MerchantCenter(
    @SerializedName("user_name")
    var userName: String = "",
    @SerializedName("account_id")
    var accountId: String = "",
    @SerializedName("user_email")
    var userEmail: String = "",
    var done: Boolean = false,
    @SerializedName("language")
    var language: SettingMerchantCenterLanguageType = SettingMerchantCenterLanguageType.en,
    @SerializedName("country")
    var country: SettingMerchantCenterLocationType = SettingMerchantCenterLocationType.HK,
    @SerializedName("task")
    var task: OnboardTaskModel? = null
):Serializable
