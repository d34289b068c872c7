/*
 * Carries one product filter entry: its id, name, value and key lists, optional price bounds as
 * strings, selection state, master id and range flag.
 */
package com.garmerel.boutir.activity.product.models

import java.io.Serializable

data class ProductFilterItemModel(
    var id: String = "",
    var name: String = "",
    var values: MutableList<String> = ArrayList(),
    var keys: List<String> = ArrayList(),
    var priceFrom: String? = null,
    var priceTo: String? = null,
    var isSelected: Boolean = false,
    var masterId:String = "",
    var isRange:Boolean = false
) : Serializable
