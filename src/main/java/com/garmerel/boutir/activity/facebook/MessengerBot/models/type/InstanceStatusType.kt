/*
 * Gson-mapped status enum; each constant's JSON name matches its Kotlin name.
 */
package com.garmerel.boutir.activity.facebook.MessengerBot.models.type

import com.google.gson.annotations.SerializedName

enum class InstanceStatusType {
    @SerializedName("active")
    active,
    @SerializedName("inactive")
    inactive,
    @SerializedName("archived")
    archived
}
