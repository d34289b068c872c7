/*
 * Status display data from JSON, with long_text mapped to longText and every field defaulting to
 * empty.
 */
package com.garmerel.boutir.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class DisplayedStatusModel(
        var color: String = "",
        var text: String = "",
        @SerializedName("long_text")
        var longText: String = ""
): Serializable
