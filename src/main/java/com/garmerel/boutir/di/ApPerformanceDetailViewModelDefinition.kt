/*
 * Builds an ApPerformanceDetailViewModel for Koin. Because the object has the (Scope,
 * DefinitionParameters) function type, it can be passed wherever a definition lambda is expected.
 */
package com.garmerel.boutir.di

import com.garmerel.boutir.activity.facebook.FaceBookAd.viewModels.creation.ApPerformanceDetailViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ApPerformanceDetailViewModelDefinition : (Scope, DefinitionParameters) -> ApPerformanceDetailViewModel {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): ApPerformanceDetailViewModel {
        // Neither the scope nor the parameters are read, so each call constructs a fresh instance
        // with no dependencies.
        return ApPerformanceDetailViewModel()
    }
}
