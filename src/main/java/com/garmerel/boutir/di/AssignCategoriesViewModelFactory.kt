/*
 * Builds an AssignCategoriesViewModel for Koin from a caller-supplied page type plus the
 * container's category repository.
 */
package com.garmerel.boutir.di

import com.garmerel.boutir.activity.product.category.EnterPageType
import com.garmerel.boutir.activity.product.category.viewmodels.AssignCategoriesViewModel
import org.koin.core.definition.Definition

/**
 * Callers must pass the EnterPageType as the first injection parameter.
 */
val AssignCategoriesViewModelFactory: Definition<AssignCategoriesViewModel> = { (type: EnterPageType) ->
    AssignCategoriesViewModel(
        enterPageWithType = type,
        categoryRepository = get()
    )
}
