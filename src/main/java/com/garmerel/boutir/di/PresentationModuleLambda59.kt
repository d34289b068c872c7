/*
 * Creates an AtomeSettingViewModel with no arguments, so neither the resolving scope nor the
 * caller's parameters affect the instance it returns.
 */
package com.garmerel.boutir.di

import com.garmerel.boutir.activity.store.deliveryPayment.viewModels.AtomeSettingViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal val PresentationModuleLambda59: Function2<Scope, DefinitionParameters, AtomeSettingViewModel> =
    { it: Scope, _: DefinitionParameters ->
        AtomeSettingViewModel()
    }
