/*
 * Lists the two merchant center languages; SerializedName ties each constant to its JSON code, and
 * displayName gives the label to show.
 */
package com.garmerel.boutir.activity.google.models

import com.google.gson.annotations.SerializedName

enum class SettingMerchantCenterLanguageType(val identifier: String) {
    @SerializedName("en")
    en("en"),

    @SerializedName("zh")
    zh("zh");

    val displayName: String
        get() {
            return when (this) {
                en -> {
                    "English"
                }

                zh -> {
                    "中文"
                }
            }
        }
}
