/*
 * Serializable notification record. Every field defaults to an empty string, so the no-argument
 * constructor builds an all-blank instance.
 */
package com.garmerel.boutir.model

import java.io.Serializable

data class NotificationModel(
        var btmsg_schedule_id : String = "",
        var title : String = "",
        var description : String = "",
        var cta: String = "",
        var action : String = "",
        var url : String = "",
        var category: String = "",
        var publishtime : String = ""
): Serializable
