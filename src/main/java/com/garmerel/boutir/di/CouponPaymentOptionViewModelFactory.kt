/*
 * Wraps one CouponPaymentOptionCellModel, passed as the only Koin parameter, in a new
 * CouponPaymentOptionViewModel.
 */
package com.garmerel.boutir.di

import com.garmerel.boutir.activity.promotion.Models.CouponPaymentOptionCellModel
import com.garmerel.boutir.activity.viewmodels.CouponPaymentOptionViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object CouponPaymentOptionViewModelFactory: (Scope, DefinitionParameters) -> CouponPaymentOptionViewModel {
    override fun invoke(p1: Scope, it: DefinitionParameters): CouponPaymentOptionViewModel {
        // Only the first parameter is read, so any extra ones are ignored, and the scope is
        // unused.
        return CouponPaymentOptionViewModel(it.component1<CouponPaymentOptionCellModel>())
    }
}
