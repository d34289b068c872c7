/*
 * Serializable holder with an optional budget and bid strategy, an ad name and product list that
 * default to empty, and a setting cell type that defaults to budget.
 */
package com.garmerel.boutir.activity.google.viewModels

import com.garmerel.boutir.activity.facebook.FaceBookAd.models.BudgetModel
import com.garmerel.boutir.activity.google.models.BidStrategyModel
import com.garmerel.boutir.activity.product.models.ProductModel
import java.io.Serializable

data class AdDetailFormModel(
    var budgetModel: BudgetModel? = null,
    var bidStrategyModel: BidStrategyModel? = null,
    var adName: String = "",
    var selectedItems: List<ProductModel> = listOf(),
    var cellType: SettingCellType = SettingCellType.budget
): Serializable
