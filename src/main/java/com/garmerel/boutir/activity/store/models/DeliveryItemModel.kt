/*
 * Serializable key and value string pair, both defaulting to empty.
 */
package com.garmerel.boutir.activity.store.models

import java.io.Serializable

data class DeliveryItemModel (
    var key : String = "",
    var value : String = ""
) : Serializable
