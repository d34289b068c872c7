/*
 * Describes one form row whose CellType sets its kind; every other field is optional, and option
 * and maxLimit stay mutable after creation while the text fields are fixed.
 */
package com.garmerel.boutir.activity.promotion.Models

import java.io.Serializable

data class OfferRequirementCellModel(
    val type: CellType,
    val title: String? = null,
    val value: String? = null,
    val label: String? = null,
    val btnTitle: String? = null,
    var option: ProductOptionModel? = null,
    var maxLimit: String? = null
): Serializable {

    enum class CellType {
        textField,
        insetLabel,
        button,
        labeledButton,
        label,
        productOption,
        productSeparetor,
        productHeader
    }

}
