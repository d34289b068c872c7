/*
 * One page of bot instances with a cursor and a has_more flag; the instances list is nullable and
 * can be null when the key is absent.
 */
package com.garmerel.boutir.activity.facebook.MessengerBot.models.response

import com.google.gson.annotations.SerializedName
import com.garmerel.boutir.activity.facebook.MessengerBot.models.MessengerBotInstanceModel

data class InstanceResponse (
    val cursor: String = "",
    @SerializedName("has_more") val hasMore: Boolean,
    @SerializedName("messenger_bot_instances") val instances: List<MessengerBotInstanceModel>?)
