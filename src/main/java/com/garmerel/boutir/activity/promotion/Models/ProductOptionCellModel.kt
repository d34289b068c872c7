/*
 * Describes one row in a product-option list, which is a header, item info or option row. Each row
 * carries display text, an image URL, an option id that defaults to "-1", and a mutable selection
 * flag.
 */
package com.garmerel.boutir.activity.promotion.Models

data class ProductOptionCellModel(
    val type: CellType,
    val title: String = "",
    val optionId: String = "-1",
    val imageUrl: String = "",
    val btnTitle: String = "",
    var isSelected: Boolean = false
) {
    companion object {
        /**
         * Returns a new instance in which each non-null argument overrides the matching field and
         * each null argument keeps the model's value.
         */
        fun copy(
            model: ProductOptionCellModel,
            type: CellType? = null,
            title: String? = null,
            optionId: String? = null,
            imageUrl: String? = null,
            btnTitle: String? = null,
            isSelected: Boolean? = null
        ) = ProductOptionCellModel(
            type = type ?: model.type,
            title = title ?: model.title,
            optionId = optionId ?: model.optionId,
            imageUrl = imageUrl ?: model.imageUrl,
            btnTitle = btnTitle ?: model.btnTitle,
            isSelected = isSelected ?: model.isSelected,
        )
    }

    enum class CellType {
        header,
        itemInfo,
        option
    }
}
