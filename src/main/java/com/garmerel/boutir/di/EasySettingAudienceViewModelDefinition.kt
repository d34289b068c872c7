/*
 * Builds an EasySettingAudienceViewModel for Koin. Its only dependency is a
 * CreateFacebookAdRepository pulled from the scope.
 */
package com.garmerel.boutir.di

import com.garmerel.boutir.activity.facebook.FaceBookAd.repository.CreateFacebookAdRepository
import com.garmerel.boutir.activity.facebook.FaceBookAd.viewModels.creation.EasySettingAudienceViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object EasySettingAudienceViewModelDefinition :
    (Scope, DefinitionParameters) -> EasySettingAudienceViewModel {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): EasySettingAudienceViewModel {
        // If no CreateFacebookAdRepository is registered where this scope can see it, scope.get
        // fails and no view model is created.
        return EasySettingAudienceViewModel(
            scope.get<CreateFacebookAdRepository>()
        )
    }
}
