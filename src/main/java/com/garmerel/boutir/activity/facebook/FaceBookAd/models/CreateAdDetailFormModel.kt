/*
 * Holds the data for one cell of the ad detail form: cell type, title, sub message, product,
 * editability, line count, category and placeholder. The companion builds a cell from a
 * SettingFacebookAdFormModel.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd.models

import com.garmerel.boutir.activity.product.category.models.CategoryTreeModel

import java.io.Serializable

data class CreateAdDetailFormModel(
    var formCellType: AdDetailFromCellType = AdDetailFromCellType.normal,
    var titleMessage: String = "",
    var titleMessageId: Int = 0,
    var subMessage: String = "",
    var editProduct: CreateAdProductModel? = null,
    var isEdit: Boolean = true,
    var numberLine: Int = 0,
    var selectedCategory: CategoryTreeModel? = null,
    var placeHolder: String = ""
) : Serializable {

    companion object{
        /**
         * Copies only titleMessage, subMessage and editProduct, so every other field keeps its
         * default: formCellType stays normal and isEdit stays true. editProduct is the same object
         * reference that source holds.
         */
        fun transferData(source: SettingFacebookAdFormModel): CreateAdDetailFormModel {
            var createAdDetailFormModel = CreateAdDetailFormModel()

            createAdDetailFormModel.apply {
                this.titleMessage = source.titleMessage
                this.subMessage = source.subMessage
                this.editProduct = source.editProduct
            }

            return createAdDetailFormModel
        }
    }
}
