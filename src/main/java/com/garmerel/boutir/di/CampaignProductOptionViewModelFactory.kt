/*
 * Builds a CampaignProductOptionViewModel from two positional Koin parameters, without using the
 * scope.
 */
package com.garmerel.boutir.di

import android.content.Context
import com.garmerel.boutir.activity.promotion.Campaign.viewModels.CampaignProductOptionViewModel
import com.garmerel.boutir.activity.promotion.Models.ProductOptionModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object CampaignProductOptionViewModelFactory: (Scope, DefinitionParameters) -> CampaignProductOptionViewModel {
    override fun invoke(p1: Scope, it: DefinitionParameters): CampaignProductOptionViewModel {
        // Parameters are read by position, so callers must pass the Context first and the
        // ProductOptionModel second, or the typed read fails.
        return CampaignProductOptionViewModel(it.component1<Context>(), it.component2<ProductOptionModel>())
    }

}
