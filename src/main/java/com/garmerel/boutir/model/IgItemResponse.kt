/*
 * Pairs a list of image entries with a cursor string, both required.
 */
package com.garmerel.boutir.model

import java.io.Serializable

data class IgItemResponse(
    var images: List<IgItem>,
    var cursor: String
): Serializable
