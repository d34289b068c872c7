/*
 * Builds a SettingAdAccountViewModel for Koin from a FacebookBusinessSettingModel that the caller
 * supplies at resolution time. Nothing is taken from the scope.
 */
package com.garmerel.boutir.di

import com.garmerel.boutir.activity.facebook.ManagerAdAc.models.FacebookBusinessSettingModel
import com.garmerel.boutir.activity.facebook.ManagerAdAc.viewModels.SettingAdAccountViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object SettingAdAccountViewModelDefinition : (Scope, DefinitionParameters) -> SettingAdAccountViewModel {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): SettingAdAccountViewModel {
        // component1 reads the first definition parameter and casts it to
        // FacebookBusinessSettingModel. A missing or differently typed first parameter fails here.
        return SettingAdAccountViewModel(parameters.component1<FacebookBusinessSettingModel>())
    }
}
