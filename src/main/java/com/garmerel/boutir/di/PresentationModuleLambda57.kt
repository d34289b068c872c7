/*
 * Creates a PaymentViewModel with no arguments and ignores both the scope and any parameters the
 * caller passes.
 */
package com.garmerel.boutir.di

import com.garmerel.boutir.activity.store.deliveryPayment.viewModels.PaymentViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal val PresentationModuleLambda57: Function2<Scope, DefinitionParameters, PaymentViewModel> =
    { it: Scope, _: DefinitionParameters ->
        PaymentViewModel()
    }
