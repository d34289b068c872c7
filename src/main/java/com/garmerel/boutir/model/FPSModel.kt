/*
 * Pairs a merchant ID, read from mer_id, with an enabled flag, both parsed by Gson.
 */
package com.garmerel.boutir.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class FPSModel(
        @SerializedName("mer_id")
        var merId: String,
        @SerializedName("enabled")
        var enabled: Boolean = false
): Serializable
