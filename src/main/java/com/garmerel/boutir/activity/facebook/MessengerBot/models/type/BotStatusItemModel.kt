/*
 * Mutable bot status holder that defaults to active, zero engageCount and null status.
 */
package com.garmerel.boutir.activity.facebook.MessengerBot.models.type

class BotStatusItemModel(
    var isActive: Boolean = true,
    var engageCount: Int = 0,
    var status: InstanceStatusType? = null)
