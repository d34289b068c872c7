/*
 * A named price band from min to max, where max defaults to -1.
 */
package com.garmerel.boutir.activity.product.models

import java.io.Serializable

data class ParentPriceRangeFilterModel(
    var max: Int = -1,
    var min: Int = 0,
    var name: String = ""
) : Serializable
