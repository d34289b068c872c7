/*
 * A key/value pair for one logistics service, flagging "Other" and "Meet-up" keys.
 */
package com.garmerel.boutir.activity.store.models

import java.io.Serializable

data class LogisticsServiceItemModel(
    var key: String = "",
    var value: String = ""
) : Serializable {
    val isOther get() = key == "Other"
    val isMeetUp get() = key == "Meet-up"
}
