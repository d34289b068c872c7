/*
 * Creates an ImportProductFromIgSelectItemsViewModel from a single String given as the first Koin
 * parameter.
 */
package com.garmerel.boutir.di

import com.garmerel.boutir.activity.product.viewModels.ImportProductFromIgSelectItemsViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object ImportProductFromIgSelectItemsViewModelFactory: (Scope, DefinitionParameters) -> ImportProductFromIgSelectItemsViewModel {
    override fun invoke(p1: Scope, p2: DefinitionParameters): ImportProductFromIgSelectItemsViewModel {
        // Callers must pass the String first, and the scope is not consulted.
        return ImportProductFromIgSelectItemsViewModel(p2.component1<String>())
    }
}
