/*
 * Distinguishes three auto-reply kinds: comment text, message block and message text.
 */
package com.garmerel.boutir.activity.facebook.MessengerBot.models.type

enum class AutoMessageModelType {
    CommentTextReply,
    MessageBlockReply,
    MessageTextReply
}
