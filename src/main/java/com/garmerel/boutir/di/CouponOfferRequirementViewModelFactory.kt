/*
 * Creates a CouponOfferRequirementViewModel from a Context and a CouponOfferRequirementType
 * supplied as Koin parameters.
 */
package com.garmerel.boutir.di

import android.content.Context
import com.garmerel.boutir.activity.promotion.Models.CouponOfferRequirementType
import com.garmerel.boutir.activity.viewmodels.CouponOfferRequirementViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object CouponOfferRequirementViewModelFactory: (Scope, DefinitionParameters) -> CouponOfferRequirementViewModel {
    override fun invoke(p1: Scope, it: DefinitionParameters): CouponOfferRequirementViewModel {
        // Each componentN call reads the parameter at that position, so swapping the two arguments
        // at the call site breaks the typed read.
        return CouponOfferRequirementViewModel(it.component1<Context>(), it.component2<CouponOfferRequirementType>())
    }
}
