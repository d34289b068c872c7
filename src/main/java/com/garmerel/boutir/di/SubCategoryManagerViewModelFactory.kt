/*
 * Builds a SubCategoryManagerViewModel by pairing a caller-supplied CategoryTreeModel with the
 * CategoryRepository registered in the Koin scope.
 */
package com.garmerel.boutir.di

import com.garmerel.boutir.activity.product.category.models.CategoryTreeModel
import com.garmerel.boutir.activity.product.category.repository.CategoryRepository
import com.garmerel.boutir.activity.product.category.viewmodels.SubCategoryManagerViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object SubCategoryManagerViewModelFactory: (Scope, DefinitionParameters) -> SubCategoryManagerViewModel {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): SubCategoryManagerViewModel {
        // The category must be the first parameter passed when the view model is requested.
        val category = parameters.component1<CategoryTreeModel>()
        // The repository is looked up in the scope rather than passed in, so its lifetime follows
        // its Koin definition.
        return SubCategoryManagerViewModel(category, scope.get<CategoryRepository>())
    }
}
