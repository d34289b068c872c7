/*
 * Creates an OfferRequirementViewModel from a Context and an OfferRequirementType passed as Koin
 * parameters.
 */
package com.garmerel.boutir.di

import android.content.Context
import com.garmerel.boutir.activity.promotion.Campaign.viewModels.OfferRequirementViewModel
import com.garmerel.boutir.activity.promotion.Models.OfferRequirementType
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object OfferRequirementViewModelFactory: (Scope, DefinitionParameters) -> OfferRequirementViewModel {
    override fun invoke(p1: Scope, it: DefinitionParameters): OfferRequirementViewModel {
        // Positions are fixed, with the Context first and the OfferRequirementType second;
        // reordering them at the call site makes the typed read fail.
        return OfferRequirementViewModel(it.component1<Context>(), it.component2<OfferRequirementType>())
    }
}
