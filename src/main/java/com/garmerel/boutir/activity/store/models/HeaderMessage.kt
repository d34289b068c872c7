/*
 * Gson-mapped header banner holding message text and its colour as a string.
 */
package com.garmerel.boutir.activity.store.models

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class HeaderMessage(
    @SerializedName("message") var message: String = "",
    @SerializedName("text_color") var textColor: String = ""
) : Serializable
