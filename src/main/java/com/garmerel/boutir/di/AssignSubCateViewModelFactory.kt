/*
 * Builds an AssignSubCateViewModel for Koin from a category node and a page type supplied by the
 * caller, plus a category repository resolved from the container.
 */
package com.garmerel.boutir.di

import com.garmerel.boutir.activity.product.category.EnterPageType
import com.garmerel.boutir.activity.product.category.models.CategoryTreeModel
import com.garmerel.boutir.activity.product.category.viewmodels.AssignSubCateViewModel
import org.koin.core.definition.Definition

/**
 * Parameter order matters: the category tree model comes first, then the page type.
 */
val AssignSubCateViewModelFactory: Definition<AssignSubCateViewModel> = { (category: CategoryTreeModel, type: EnterPageType) ->
    AssignSubCateViewModel(
        categoryNodeModel = category,
        enterPageWithType = type,
        categoryRepository = get()
    )
}
