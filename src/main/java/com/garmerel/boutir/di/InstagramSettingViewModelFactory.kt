/*
 * Produces an InstagramSettingViewModel with its no-argument constructor, matching Koin's (Scope,
 * DefinitionParameters) factory signature while ignoring both arguments.
 */
package com.garmerel.boutir.di

import com.garmerel.boutir.activity.product.viewModels.InstagramSettingViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object InstagramSettingViewModelFactory: (Scope, DefinitionParameters) -> InstagramSettingViewModel {
    override fun invoke(p1: Scope, p2: DefinitionParameters): InstagramSettingViewModel {
        return InstagramSettingViewModel()
    }
}
