/*
 * Serializable category record holding a name, a display label and an item count as text.
 */
package com.garmerel.boutir.activity.product.models

import java.io.Serializable

data class CategoryTypeModel(
    var name: String = "",
    var totalItems: String = "",
    var displayName: String = ""
) : Serializable
