/*
 * Builds a CreateAdViewAllProductViewModel for Koin. The object fits the definition function type,
 * so it can be passed as a definition directly.
 */
package com.garmerel.boutir.di

import com.garmerel.boutir.activity.facebook.FaceBookAd.viewModels.creation.CreateAdViewAllProductViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object CreateAdViewAllProductViewModelDefinition :
    (Scope, DefinitionParameters) -> CreateAdViewAllProductViewModel {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): CreateAdViewAllProductViewModel {
        // Both arguments are ignored, and each call constructs a new instance.
        return CreateAdViewAllProductViewModel()
    }
}
