/*
 * Holds one offer, requirement or discount entry of a campaign form: its form type, the chosen
 * option, a numeric value, the selected products and an optional option model for each product.
 * Assigning selectedProducts rebuilds productOptions, so each product keeps its existing option
 * entry or gets a fresh ProductOptionModel. The updateOption overloads then replace entries either
 * by product id or by position. createBy derives formOption from the form type and starts every
 * product with a null option.
 */
package com.garmerel.boutir.activity.promotion.Models

import com.garmerel.boutir.activity.product.models.ProductModel
import java.io.Serializable

class OfferRequirementType() : Serializable {
    var formType: OfferRequirementFormType? = null
    var formOption: OfferRequirementFormOption? = null
    var value: Float = 0.0f

    var selectedProducts: MutableList<ProductModel> = mutableListOf()
        set(value) {
            field = value
            // Each new product is matched against the old productOptions by equality. For example,
            // old [A→optA] with new products [A, B] gives [A→optA, B→ProductOptionModel(B)], and
            // products dropped from the list lose their entries.
            productOptions = field.map { product ->
                val index = productOptions.indexOfFirst { it.first == product }
                if (index != -1) {
                    product to productOptions[index].second
                } else {
                    product to ProductOptionModel(product)
                }
            }.toMutableList()
        }

    var productOptions: MutableList<Pair<ProductModel, ProductOptionModel?>> = mutableListOf()

    constructor(
        formType: OfferRequirementFormType?,
        formOption: OfferRequirementFormOption?,
        value: Float = 0.0f,
        selectedProducts: MutableList<ProductModel> = mutableListOf(),
        productOptions: MutableList<Pair<ProductModel, ProductOptionModel?>> = mutableListOf()
    ) : this() {
        this.formType = formType
        this.formOption = formOption
        this.value = value
        // Goes through the setter, then the given options replace the ones it built
        this.selectedProducts = selectedProducts
        this.productOptions = productOptions
    }

    fun updateOption(option: ProductOptionModel) {
        productOptions = productOptions.map { model ->
            if (model.first.itemId == option.id) {
                model.first to option
            } else {
                model
            }
        }.toMutableList()
    }

    fun updateOption(index: Int, option: ProductOptionModel) {
        // index must be within productOptions, or an IndexOutOfBoundsException is thrown.
        productOptions[index] = productOptions[index].first to option
    }

    companion object {
        /**
         * The explicit null pairs replace the entries built by the selectedProducts setter, so
         * created products start without an option model.
         */
        fun createBy(
            type: OfferRequirementFormType,
            value: Float = 0.0f,
            products: MutableList<ProductModel> = mutableListOf()
        ) = OfferRequirementType(
            formType = type,
            formOption = when (type) {
                is OfferRequirementFormType.offer -> OfferRequirementFormOption.offer
                is OfferRequirementFormType.requirement -> {
                    // Only the productDiscount edit type requires a product; every other
                    // requirement defaults to no requirement.
                    if (type.editItemType == CreateCampaignFormType.productDiscount) {
                        OfferRequirementFormOption.requireProduct
                    } else {
                        OfferRequirementFormOption.noRequirement
                    }
                }
                is OfferRequirementFormType.discount -> {
                    OfferRequirementFormOption.discountPercentage
                }
            },
            value = value,
            selectedProducts = products,
            productOptions = products.map { it to null }.toMutableList()
        )
    }
}
