/*
 * One named step and its status, read by Gson; a new step starts unnamed and pending.
 */
package com.garmerel.boutir.activity.google.models

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class StepModel(
    @SerializedName("name")
    var name: String = "",
    @SerializedName("status")
    var status: StepStatusType = StepStatusType.pending
) : Serializable
