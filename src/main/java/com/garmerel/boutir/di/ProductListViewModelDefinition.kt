/*
 * Builds a ProductListViewModel for Koin. The scope and the parameters are both unused.
 */
package com.garmerel.boutir.di

import com.garmerel.boutir.activity.product.viewModels.ProductListViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ProductListViewModelDefinition : (Scope, DefinitionParameters) -> ProductListViewModel {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): ProductListViewModel {
        // Each call constructs a new instance with no injected dependencies.
        return ProductListViewModel()
    }
}
