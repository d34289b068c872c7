/*
 * Maps each MessengerMediaDataType to its service string; any value other than post yields
 * live_video.
 */
package com.garmerel.boutir.activity.facebook.MessengerBot.models.type

fun MessengerMediaDataType.serviceKey(): String {
    return when(this) {
        MessengerMediaDataType.post -> "post"
        else -> "live_video"
    }
}
