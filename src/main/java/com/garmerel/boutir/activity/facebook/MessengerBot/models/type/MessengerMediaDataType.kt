/*
 * Two media data kinds, post and live_video; serviceKey maps each to a string.
 */
package com.garmerel.boutir.activity.facebook.MessengerBot.models.type

enum class MessengerMediaDataType {
    post,
    live_video
}
