/*
 * Builds a SettingChoiceAudienceViewModel for Koin. Its CreateFacebookAdRepository comes from the
 * scope, and caller parameters are not used.
 */
package com.garmerel.boutir.di

import com.garmerel.boutir.activity.facebook.FaceBookAd.repository.CreateFacebookAdRepository
import com.garmerel.boutir.activity.facebook.FaceBookAd.viewModels.creation.SettingChoiceAudienceViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object SettingChoiceAudienceViewModelDefinition :
    (Scope, DefinitionParameters) -> SettingChoiceAudienceViewModel {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): SettingChoiceAudienceViewModel {
        // The repository is looked up on each call, so it must be registered in a module visible
        // to this scope.
        return SettingChoiceAudienceViewModel(
            scope.get<CreateFacebookAdRepository>()
        )
    }
}
