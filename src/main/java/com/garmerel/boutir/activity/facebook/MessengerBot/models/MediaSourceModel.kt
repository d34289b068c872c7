/*
 * Pairs an untyped source object with a type tag and an id, and adds a mutable selection flag.
 */
package com.garmerel.boutir.activity.facebook.MessengerBot.models

import com.garmerel.boutir.activity.facebook.MessengerBot.models.type.MessengerMediaDataType

import java.io.Serializable

class MediaSourceModel : Serializable {
    var mediaSourceType: MessengerMediaDataType = MessengerMediaDataType.post
    /**
     * Declared Any?, so readers must cast it by mediaSourceType; nothing here checks that the two
     * agree.
     */
    var source: Any? = null
    var sourceId = ""
    var isSelected: Boolean = false

    constructor()

    constructor(mediaSourceType: MessengerMediaDataType, source: Any?, sourceId: String) {
        this.mediaSourceType = mediaSourceType
        this.source = source
        this.sourceId = sourceId
    }
}
