/*
 * Builds an EditSubCategoryViewModel for one category by combining a caller-supplied
 * CategoryTreeModel with the CategoryRepository resolved from the Koin scope.
 */
package com.garmerel.boutir.di

import com.garmerel.boutir.activity.product.category.models.CategoryTreeModel
import com.garmerel.boutir.activity.product.category.repository.CategoryRepository
import com.garmerel.boutir.activity.product.category.viewmodels.EditSubCategoryViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object EditSubCategoryViewModelFactory: (Scope, DefinitionParameters) -> EditSubCategoryViewModel {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): EditSubCategoryViewModel {
        // The category is per-request data, so it comes from the parameters rather than from the
        // container.
        val category = parameters.component1<CategoryTreeModel>()
        // The repository comes from the scope, so a CategoryRepository definition must be
        // registered for resolution to succeed.
        return EditSubCategoryViewModel(category, scope.get<CategoryRepository>())
    }

}
