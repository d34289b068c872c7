/*
 * Builds a product's option choices from a ProductModel: its image, id, name, a quantity of one,
 * each option paired with a selected flag, and its option types. The derived getters read
 * optionStatus to report which options are selected, along with their ids and names.
 */
package com.garmerel.boutir.activity.promotion.Models

import com.garmerel.boutir.activity.product.models.ProductModel
import com.garmerel.boutir.model.ItemOption
import com.garmerel.boutir.model.ItemOptionType
import java.io.Serializable

class ProductOptionModel(product: ProductModel) : Serializable {
    var imageUrl = ""
    var id = ""
    var name = ""
    var quantity = 1
    var optionStatus = mutableListOf<Pair<ItemOption, Boolean>>()
    var optionDetails = mutableListOf<ItemOptionType>()
    var optionValues = mutableListOf<ItemOptionType>()

    init {
        // first() throws NoSuchElementException when the product has no photos.
        imageUrl = product.itemPhotos.first()
        id = product.itemId
        name = product.itemTitle
        optionStatus = (
            if (product.itemOptions.size == 1) {
                product.itemOptions.map { it to true }
            } else {
                product.itemOptions.map { it to false }
            }
            ).toMutableList()
        optionDetails = product.optionTypeList.toMutableList()
    }

    val didSelectedOption: Boolean
        get() {
            // This is false only when option types exist but nothing is selected, so a product
            // with no option types counts as selected.
            if (this.optionDetails.isNotEmpty() &&
                this.selectedOptions.isEmpty()
            ) {
                return false
            } else {
                return true
            }
        }

    val selectedOptions: List<Pair<ItemOption, Boolean>>
        get() = optionStatus.filter { it.second }

    val selectedOptionIds: List<String>
        get() {
            return if (selectedOptions.isNotEmpty()) {
                selectedOptions.map { it.first.id }
            } else {
                // When nothing is selected, the result is a single id made of the product id
                // followed by "-default".
                listOf(id + "-default")
            }
        }

    val optionNames: List<String>
        get() = optionStatus.map { it.first.itemOptionName() }

    val selectedOptionNames: List<String>
        get() = selectedOptions.map { it.first.itemOptionName() }
}
