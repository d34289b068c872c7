/*
 * Creates a TierOfferRequirementViewModel from three positional Koin parameters.
 */
package com.garmerel.boutir.di

import android.content.Context
import com.garmerel.boutir.activity.promotion.Campaign.viewModels.TierOfferRequirementViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object TierOfferRequirementViewModelFactory: (Scope, DefinitionParameters) -> TierOfferRequirementViewModel {
    override fun invoke(p1: Scope, it: DefinitionParameters): TierOfferRequirementViewModel {
        // The second parameter's type is inferred from the constructor, and callers must pass the
        // Context, that value, then a String, in that order.
        return TierOfferRequirementViewModel(it.component1<Context>(), it.component2(), it.component3<String>())
    }
}
