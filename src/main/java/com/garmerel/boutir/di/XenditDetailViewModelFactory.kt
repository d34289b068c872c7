/*
 * Builds an XenditDetailViewModel around one XenditPaymentModel supplied as the first Koin
 * parameter.
 */
package com.garmerel.boutir.di

import com.garmerel.boutir.activity.store.deliveryPayment.viewModels.XenditDetailViewModel
import com.garmerel.boutir.model.XenditPaymentModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object XenditDetailViewModelFactory: (Scope, DefinitionParameters) -> XenditDetailViewModel {
    override fun invoke(p1: Scope, it: DefinitionParameters): XenditDetailViewModel {
        // The scope is unused, so the payment model must be passed when the view model is
        // requested.
        return XenditDetailViewModel(it.component1<XenditPaymentModel>())
    }
}
