/*
 * Constructs an INAAnterajaViewModel for Koin without dependencies; the scope and parameters are
 * taken only to fit the factory function type.
 */
package com.garmerel.boutir.di

import com.garmerel.boutir.activity.store.deliveryPayment.viewModels.INAAnterajaViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object INAAnterajaViewModelFactory: (Scope, DefinitionParameters) -> INAAnterajaViewModel {
    override fun invoke(p1: Scope, it: DefinitionParameters): INAAnterajaViewModel {
        return INAAnterajaViewModel()
    }

}
