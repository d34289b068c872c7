/*
 * Builds a SettingFBEViewModel for Koin. Neither the scope nor any parameters are consulted.
 */
package com.garmerel.boutir.di

import com.garmerel.boutir.activity.store.viewmodels.SettingFBEViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object SettingFBEViewModelDefinition : (Scope, DefinitionParameters) -> SettingFBEViewModel {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): SettingFBEViewModel {
        // Each call constructs a new instance without dependencies.
        return SettingFBEViewModel()
    }
}
