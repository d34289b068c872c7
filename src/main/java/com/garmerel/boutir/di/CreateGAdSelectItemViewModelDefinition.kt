/*
 * Builds a CreateGAdSelectItemViewModel for Koin. Although it lives under the google package, it
 * is wired to the same CreateFacebookAdRepository type as the Facebook ad screens.
 */
package com.garmerel.boutir.di

import com.garmerel.boutir.activity.facebook.FaceBookAd.repository.CreateFacebookAdRepository
import com.garmerel.boutir.activity.google.viewModels.CreateGAdSelectItemViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object CreateGAdSelectItemViewModelDefinition :
    (Scope, DefinitionParameters) -> CreateGAdSelectItemViewModel {
    override fun invoke(
        scope: Scope,
        parameters: DefinitionParameters
    ): CreateGAdSelectItemViewModel {
        // The repository is resolved from the scope on each call. Any caller parameters are
        // ignored.
        return CreateGAdSelectItemViewModel(
            scope.get<CreateFacebookAdRepository>()
        )
    }
}
