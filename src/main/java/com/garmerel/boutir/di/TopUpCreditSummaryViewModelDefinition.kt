/*
 * Builds a TopUpCreditSummaryViewModel for Koin from a CreditModel passed by the caller when the
 * view model is resolved.
 */
package com.garmerel.boutir.di

import com.garmerel.boutir.activity.credit.models.CreditModel
import com.garmerel.boutir.activity.credit.viewModels.TopUpCreditSummaryViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object TopUpCreditSummaryViewModelDefinition : (Scope, DefinitionParameters) -> TopUpCreditSummaryViewModel {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): TopUpCreditSummaryViewModel {
        // The CreditModel must be the first definition parameter. Later parameters are ignored,
        // and the scope is unused.
        return TopUpCreditSummaryViewModel(parameters.component1<CreditModel>())
    }
}
