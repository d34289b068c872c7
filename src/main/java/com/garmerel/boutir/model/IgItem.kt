/*
 * Holds one image entry whose image comes from the "display_src" JSON key; isSelected starts
 * false.
 */
package com.garmerel.boutir.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class IgItem(
    @SerializedName("display_src")
    var image: String,
    var caption: String,
    var id: String,
    var isSelected: Boolean = false
) : Serializable
