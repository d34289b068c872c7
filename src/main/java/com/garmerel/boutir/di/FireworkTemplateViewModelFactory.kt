/*
 * Supplies Koin with a new FireworkTemplateViewModel on each call; its constructor takes no
 * arguments, so both inputs are ignored.
 */
package com.garmerel.boutir.di

import com.garmerel.boutir.activity.store.viewmodels.FireworkTemplateViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object FireworkTemplateViewModelFactory: (Scope, DefinitionParameters) -> FireworkTemplateViewModel {
    override fun invoke(p1: Scope, p2: DefinitionParameters): FireworkTemplateViewModel {
        return FireworkTemplateViewModel()
    }
}
