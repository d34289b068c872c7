/*
 * Serializable data holder pairing an optional list of ad items with a description.
 */
package com.garmerel.boutir.model

import java.io.Serializable

data class CreativeModel(
    var items: List<AdItemModel>? = null,
    var description: String = ""
): Serializable
