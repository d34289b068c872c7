/*
 * Hands Koin a fresh MemberSearchViewModel built without arguments, so nothing from the scope or
 * the definition parameters is used.
 */
package com.garmerel.boutir.di

import com.garmerel.boutir.activity.people.viewModels.MemberSearchViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object MemberSearchViewModelFactory : (Scope, DefinitionParameters) -> MemberSearchViewModel {
    override fun invoke(p1: Scope, it: DefinitionParameters): MemberSearchViewModel {
        return MemberSearchViewModel()
    }

}
