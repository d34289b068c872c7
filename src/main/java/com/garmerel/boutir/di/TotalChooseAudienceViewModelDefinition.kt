/*
 * Builds a TotalChooseAudienceViewModel for Koin. The object fits the definition function type and
 * ignores both of its arguments.
 */
package com.garmerel.boutir.di

import com.garmerel.boutir.activity.facebook.FaceBookAd.viewModels.creation.TotalChooseAudienceViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object TotalChooseAudienceViewModelDefinition :
    (Scope, DefinitionParameters) -> TotalChooseAudienceViewModel {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): TotalChooseAudienceViewModel {
        // Each call constructs a new instance with no injected dependencies.
        return TotalChooseAudienceViewModel()
    }
}
