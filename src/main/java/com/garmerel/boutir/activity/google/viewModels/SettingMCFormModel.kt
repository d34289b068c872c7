/*
 * Serializable form state for the merchant-center settings screen, with defaults of an empty
 * email, English language and HK location.
 */
package com.garmerel.boutir.activity.google.viewModels

import com.garmerel.boutir.activity.google.models.SettingMerchantCenterLanguageType
import com.garmerel.boutir.activity.google.models.SettingMerchantCenterLocationType

import java.io.Serializable

data class SettingMCFormModel(
    var email: String = "",
    var lang: SettingMerchantCenterLanguageType = SettingMerchantCenterLanguageType.en,
    var local: SettingMerchantCenterLocationType = SettingMerchantCenterLocationType.HK
) : Serializable
