/*
 * Serializable Gson model for a styled ad message holding its text, text and background colours,
 * and an icon URL, all empty by default.
 */
package com.garmerel.boutir.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class AdMessageModel(
    var color: String = "",
    var text: String = "",
    @SerializedName("background_color") var backgroundColor: String = "",
    @SerializedName("icon_url") var iconUrl: String = ""
) : Serializable {
    /**
     * Replaces the data-class default with a labelled form that lists all four fields.
     */
    override fun toString(): String {
        return "[AdMessageModel] color: $color, text: $text, backgroundColor: $backgroundColor, iconUrl: $iconUrl"
    }
}
