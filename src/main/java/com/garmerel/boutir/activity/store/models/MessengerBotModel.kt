/*
 * Holds the messenger bot status with its linked page, and exposes whether that status asks for
 * reauthorization.
 */
package com.garmerel.boutir.activity.store.models

import com.garmerel.boutir.utils.equalsIgnoreCase
import java.io.Serializable

data class MessengerBotModel(
    var status: String = "",
    var page: PageModel?
): Serializable {

    val isNeedReauthorize: Boolean
        get() = status.equalsIgnoreCase("need_reauthorize")
}
