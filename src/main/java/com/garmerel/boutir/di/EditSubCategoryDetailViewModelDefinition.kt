/*
 * Koin definition that combines a CategoryTreeModel supplied by the caller with a
 * CategoryRepository from the scope to build an EditSubCategoryDetailViewModel.
 */
package com.garmerel.boutir.di

import com.garmerel.boutir.activity.product.category.models.CategoryTreeModel
import com.garmerel.boutir.activity.product.category.repository.CategoryRepository
import com.garmerel.boutir.activity.product.category.viewmodels.EditSubCategoryDetailViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal val EditSubCategoryDetailViewModelDefinition: Scope.(DefinitionParameters) -> EditSubCategoryDetailViewModel = { (model: CategoryTreeModel) ->
    val repository = get<CategoryRepository>()
    EditSubCategoryDetailViewModel(model, repository)
}
