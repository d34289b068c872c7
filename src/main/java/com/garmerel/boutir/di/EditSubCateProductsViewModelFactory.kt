/*
 * Builds an EditSubCateProductsViewModel for Koin from a caller-supplied category tree node and a
 * product repository resolved from the container.
 */
package com.garmerel.boutir.di

import com.garmerel.boutir.activity.product.category.models.CategoryTreeModel
import com.garmerel.boutir.activity.product.category.viewmodels.EditSubCateProductsViewModel
import org.koin.core.definition.Definition

val EditSubCateProductsViewModelFactory: Definition<EditSubCateProductsViewModel> = { (category: CategoryTreeModel) ->
    EditSubCateProductsViewModel(
        categoryModel = category,
        addProductRepository = get()
    )
}
