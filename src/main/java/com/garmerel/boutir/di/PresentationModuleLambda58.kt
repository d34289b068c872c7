/*
 * Creates a YedPayChangeMethodViewModel with no arguments, without reading the scope or any
 * supplied parameters, so each call returns a fresh instance.
 */
package com.garmerel.boutir.di

import com.garmerel.boutir.activity.store.deliveryPayment.viewModels.YedPayChangeMethodViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal val PresentationModuleLambda58: Function2<Scope, DefinitionParameters, YedPayChangeMethodViewModel> =
    { it: Scope, _: DefinitionParameters ->
        YedPayChangeMethodViewModel()
    }
