/*
 * Four kinds of setup entry, chosen by SetupBotReplyItemModel.itemType.
 */
package com.garmerel.boutir.activity.facebook.MessengerBot.models.type

enum class SetupBotReplyItemType {
    Status,
    MediaSource,
    AutoReply,
    AddAutoReply
}
