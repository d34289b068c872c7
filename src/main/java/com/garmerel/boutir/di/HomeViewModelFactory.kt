/*
 * Gives Koin a HomeViewModel built with no arguments, ignoring both the scope and any definition
 * parameters.
 */
package com.garmerel.boutir.di

import com.garmerel.boutir.activity.viewmodels.HomeViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object HomeViewModelFactory: (Scope, DefinitionParameters) -> HomeViewModel {
    override fun invoke(p1: Scope, it: DefinitionParameters): HomeViewModel {
        return HomeViewModel()
    }

}
