/*
 * Builds a CreditManagerViewModel for Koin. The scope and the parameters are both unused.
 */
package com.garmerel.boutir.di

import com.garmerel.boutir.activity.credit.viewModels.CreditManagerViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object CreditManagerViewModelDefinition : (Scope, DefinitionParameters) -> CreditManagerViewModel {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): CreditManagerViewModel {
        // Each call constructs a new, dependency-free instance.
        return CreditManagerViewModel()
    }
}
