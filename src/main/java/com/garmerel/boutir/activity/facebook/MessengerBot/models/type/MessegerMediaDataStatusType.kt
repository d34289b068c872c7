/*
 * Two states for media data: seheduled and posted.
 */
package com.garmerel.boutir.activity.facebook.MessengerBot.models.type

enum class MessegerMediaDataStatusType {
    seheduled,
    posted
}
