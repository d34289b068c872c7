/*
 * Three bot instance states; unlike InstanceStatusType, it carries no Gson names.
 */
package com.garmerel.boutir.activity.facebook.MessengerBot.models.type

enum class BotInstanceStatusType {
    active,
    inactive,
    archived
}
