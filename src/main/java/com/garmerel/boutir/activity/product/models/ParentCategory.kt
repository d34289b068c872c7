/*
 * Describes one product category by name and key, with its product count taken from the
 * num_products JSON field.
 */
package com.garmerel.boutir.activity.product.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class ParentCategory(
    var name: String? = null,
    var key: String? = null,
    @SerializedName("num_products")
    var numOfProducts: Int = 0
) : Serializable
