/*
 * Holds the single merchant center location, serialized as "HK", whose displayName is always "Hong
 * Kong".
 */
package com.garmerel.boutir.activity.google.models

import com.google.gson.annotations.SerializedName

enum class SettingMerchantCenterLocationType(val identifier: String) {
    @SerializedName("HK")
    HK("HK");

    val displayName: String
        get() {
            return "Hong Kong"
        }
}
