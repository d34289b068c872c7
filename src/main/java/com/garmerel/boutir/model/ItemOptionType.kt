/*
 * Option type with a name and a list of choices that Gson reads from the JSON "values" array.
 */
package com.garmerel.boutir.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class ItemOptionType(
    var name: String,
    @SerializedName("values")
    var optionList: MutableList<String>
): Serializable
