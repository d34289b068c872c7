/*
 * Builds a CampaignAddProductViewModel for Koin from the caller's first definition parameter and a
 * SubCateAddProductRepository resolved from the container scope.
 */
package com.garmerel.boutir.di

import com.garmerel.boutir.activity.product.category.repository.SubCateAddProductRepository
import com.garmerel.boutir.activity.promotion.Campaign.viewModels.CampaignAddProductViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object CampaignAddProductViewModelFactory: (Scope, DefinitionParameters) -> CampaignAddProductViewModel {
    override fun invoke(p1: Scope, it: DefinitionParameters): CampaignAddProductViewModel {
        // The first parameter's type is inferred from the constructor, so callers must pass that
        // value first.
        return CampaignAddProductViewModel(
            it.component1(),
            p1.get<SubCateAddProductRepository>()
        )
    }

}
