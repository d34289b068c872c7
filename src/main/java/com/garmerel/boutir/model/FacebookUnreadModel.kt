/*
 * Holds three mutable flags, each true unless set otherwise. It is a plain class, not a data
 * class, so two instances are equal only when they are the same object.
 */
package com.garmerel.boutir.model

import java.io.Serializable

class FacebookUnreadModel(
    var scheduled: Boolean = true,
    var finished: Boolean = true,
    var ongoing: Boolean = true
): Serializable {

    override fun toString(): String {
        return "[FacebookUnreadModel]\n " +
                "       scheduled: $scheduled, \n" +
                "        finished: $finished, \n" +
                "        ongoing: $ongoing"
    }
}
