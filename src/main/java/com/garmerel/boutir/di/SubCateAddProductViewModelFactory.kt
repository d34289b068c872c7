/*
 * Builds a SubCateAddProductViewModel for Koin from a caller-supplied category tree node and a
 * product repository resolved from the container.
 */
package com.garmerel.boutir.di

import com.garmerel.boutir.activity.product.category.models.CategoryTreeModel
import com.garmerel.boutir.activity.product.category.viewmodels.SubCateAddProductViewModel
import org.koin.core.definition.Definition

val SubCateAddProductViewModelFactory: Definition<SubCateAddProductViewModel> = { (category: CategoryTreeModel) ->
    SubCateAddProductViewModel(
        categoryModel = category,
        addProductRepository = get()
    )
}
