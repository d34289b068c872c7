/*
 * Builds a CreateFBAdSelectProductViewModel for Koin. It takes its repository from the scope
 * rather than from parameters passed by the caller.
 */
package com.garmerel.boutir.di

import com.garmerel.boutir.activity.facebook.FaceBookAd.repository.CreateFacebookAdRepository
import com.garmerel.boutir.activity.facebook.FaceBookAd.viewModels.creation.CreateFBAdSelectProductViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object CreateFBAdSelectProductViewModelDefinition : (Scope, DefinitionParameters) -> CreateFBAdSelectProductViewModel {
    override fun invoke(
        scope: Scope,
        parameters: DefinitionParameters
    ): CreateFBAdSelectProductViewModel {
        // scope.get looks up the CreateFacebookAdRepository registered in the same Koin graph.
        // Resolution fails if no definition exists for that type, so the repository must be
        // registered too.
        return CreateFBAdSelectProductViewModel(
            scope.get<CreateFacebookAdRepository>()
        )
    }
}
