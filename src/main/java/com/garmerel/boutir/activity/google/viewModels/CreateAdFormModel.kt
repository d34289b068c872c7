/*
 * Holds the ad form's name, selected product count and first selected product; the count defaults
 * to -1.
 */
package com.garmerel.boutir.activity.google.viewModels

import com.garmerel.boutir.activity.product.models.ProductModel
import java.io.Serializable

data class CreateAdFormModel(
    var adName: String = "",
    var selectItemCount: Int = -1,
    var selectItemModel: ProductModel? = null
): Serializable
