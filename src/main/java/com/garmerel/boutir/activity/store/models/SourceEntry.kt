/*
 * Holds one key and percentage pair for social visit sources and maps the key to a
 * SocilVistisType.
 */
package com.garmerel.boutir.activity.store.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class SourceEntry(
        @SerializedName("key") var key: String = "",
        @SerializedName("percentage") var percentage: String = "") : Serializable {

    val socilVistisType: SocilVistisType
        get() {
            return if (this.key.isEmpty()) {
                SocilVistisType.others
            } else {
                // An empty key gives others; any other key must exactly match a constant name,
                // because valueOf finds it by name.
                SocilVistisType.valueOf(this.key)
            }
        }
}
