/*
 * Holds counts of active posts and active lives, both starting at zero.
 */
package com.garmerel.boutir.activity.facebook.MessengerBot.viewModels

data class ActiveBotCountModel(
    var activePosts: Int = 0,
    var activeLives: Int = 0
)
