/*
 * Creates a CouponInfoViewModel entirely from three positional Koin parameters, and the scope is
 * not used.
 */
package com.garmerel.boutir.di

import android.content.Context
import com.garmerel.boutir.activity.promotion.CouponInfoNewActivity
import com.garmerel.boutir.activity.viewmodels.CouponInfoViewModel
import com.garmerel.boutir.model.Coupon
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object CouponInfoViewModelFactory: (Scope, DefinitionParameters) -> CouponInfoViewModel {
    override fun invoke(p1: Scope, it: DefinitionParameters): CouponInfoViewModel {
        // The order must be Context, Coupon, then CouponInfoNewActivity.Mode, matching the values
        // passed where the view model is requested.
        return CouponInfoViewModel(it.component1<Context>(), it.component2<Coupon>(), it.component3<CouponInfoNewActivity.Mode>())
    }

}
