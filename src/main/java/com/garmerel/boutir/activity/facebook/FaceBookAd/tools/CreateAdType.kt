/*
 * Lists the ad creation types. Each type carries an identifier that matches its Gson serialized
 * name, and the type sets its own creation limit and endpoint path.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd.tools

import com.google.gson.annotations.SerializedName

import java.io.Serializable

enum class CreateAdType(val identifier: String) : Serializable {
    @SerializedName("carousel")
    carousel("carousel"),

    @SerializedName("dynamic_retarget")
    dynamicReTarget("dynamic_retarget"),

    @SerializedName("dynamic")
    dynamic("dynamic"),

    @SerializedName("dynamic_easySetting")
    dynamicEasySetting("dynamic_easySetting");

    fun getMaxCreateCount(): Int {
        // Only carousel has a cap of 10, and every other type returns -1.
        return if (this == carousel) 10 else -1
    }

    fun getCreateAdUrl(): String {
        // The easy-setting type maps to a fixed path instead of its identifier, while for example
        // dynamic yields "ads/facebook/dynamic".
        return if (identifier == "dynamic_easySetting") {
            "ads/facebook/easy_settings"
        } else {
            "ads/facebook/$identifier"
        }
    }
}
