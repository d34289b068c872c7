/*
 * Describes one row of an ad settings form: its cell type, display texts, and optional audience,
 * budget, product and category choices, with every field mutable.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd.models

import com.garmerel.boutir.activity.product.category.models.CategoryTreeModel
import java.io.Serializable

/**
 * Java serialization of an instance fails when any non-null field's type is not Serializable.
 */
data class  SettingFacebookAdFormModel(
    var formCellType: SettingAdFromCellType = SettingAdFromCellType.normal,
    var titleMessage: String = "",
    var titleMessageId: Int = 0,
    var hintMessage: String = "",
    var subMessage: String = "",
    var targetAudience: SavedAudiencesModel? = null,
    var budget: BudgetModel? = null,
    var editProduct: CreateAdProductModel? = null,
    var isEdit: Boolean = true,
    var selectedCategory: CategoryTreeModel? = null,
    var productReTargetDays: Int =14,

) : Serializable
