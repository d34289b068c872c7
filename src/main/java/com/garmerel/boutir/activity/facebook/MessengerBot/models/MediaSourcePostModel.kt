/*
 * Serializable record that Gson fills from JSON; its snake_case keys map onto the picture field
 * and the two Long time fields.
 */
package com.garmerel.boutir.activity.facebook.MessengerBot.models

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class MediaSourcePostModel(
    var message: String = "",
    @SerializedName("full_picture") var fullPicture: String = "",
    var id: String = "",
    @SerializedName("created_time") var createdTime: Long = 0,
    @SerializedName("scheduled_publish_time") var scheduledPublishTime: Long = 0,
) : Serializable
