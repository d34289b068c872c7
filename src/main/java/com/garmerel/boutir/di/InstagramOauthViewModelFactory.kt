/*
 * Returns a new InstagramOauthViewModel for Koin; it needs no dependencies, so neither the scope
 * nor the definition parameters are read.
 */
package com.garmerel.boutir.di

import com.garmerel.boutir.activity.product.viewModels.InstagramOauthViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object InstagramOauthViewModelFactory: (Scope, DefinitionParameters) -> InstagramOauthViewModel {
    override fun invoke(p1: Scope, p2: DefinitionParameters): InstagramOauthViewModel {
        return InstagramOauthViewModel()
    }
}
