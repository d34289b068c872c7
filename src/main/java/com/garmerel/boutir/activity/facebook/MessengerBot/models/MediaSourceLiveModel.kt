/*
 * Serializable record that Gson fills from JSON; the snake_case keys map onto the two Long time
 * fields, and the defaults are empty strings and 0.
 */
package com.garmerel.boutir.activity.facebook.MessengerBot.models

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class MediaSourceLiveModel(
    var description: String = "",
    var title: String = "",
    var id: String = "",
    @SerializedName("creation_time") var creationTime: Long = 0,
    @SerializedName("planned_start_time") var plannedStartTime: Long = 0,
) : Serializable
