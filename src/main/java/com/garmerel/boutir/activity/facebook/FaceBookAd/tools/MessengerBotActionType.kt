/*
 * Two modes that tell the messenger bot setup whether it is making a new bot or editing an
 * existing one, as held in settingBotType.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd.tools

enum class MessengerBotActionType {
    Create,
    Edit
}
