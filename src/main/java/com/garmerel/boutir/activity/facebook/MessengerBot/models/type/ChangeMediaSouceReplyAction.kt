/*
 * Sealed add-or-remove action carrying one value of T, so a when over it needs no else.
 */
package com.garmerel.boutir.activity.facebook.MessengerBot.models.type

sealed class ChangeMediaSouceReplyAction <T> {
    data class add <T> (val data: T) : ChangeMediaSouceReplyAction<T>()
    data class remove <T> (val data: T) : ChangeMediaSouceReplyAction<T>()
}
