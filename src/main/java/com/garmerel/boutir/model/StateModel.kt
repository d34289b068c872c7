/*
 * Pairs a state's short and full names, read from Gson keys, with a selection flag that starts
 * false.
 */
package com.garmerel.boutir.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class StateModel(
    @SerializedName("shortStateName")
    var shortName: String,
    @SerializedName("fullStateName")
    var fullName: String,
    var isSelected: Boolean = false
) : Serializable
