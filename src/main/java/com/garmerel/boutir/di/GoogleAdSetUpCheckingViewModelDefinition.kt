/*
 * Builds a GoogleAdSetUpCheckingViewModel for Koin. It ignores both the scope and the caller
 * parameters.
 */
package com.garmerel.boutir.di

import com.garmerel.boutir.activity.google.viewModels.GoogleAdSetUpCheckingViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object GoogleAdSetUpCheckingViewModelDefinition : (Scope, DefinitionParameters) -> GoogleAdSetUpCheckingViewModel {
    override fun invoke(
        scope: Scope,
        parameters: DefinitionParameters
    ): GoogleAdSetUpCheckingViewModel {
        // No dependencies are resolved, so each call just constructs a new instance.
        return GoogleAdSetUpCheckingViewModel()
    }
}
