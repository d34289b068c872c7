/*
 * Wraps a ProductModel with editable ad text and selection flags; the product id and image URL are
 * always read live from the wrapped product.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd.models

import com.garmerel.boutir.activity.product.models.ProductModel

import java.io.Serializable

data class CreateAdProductModel(
    var adProductName: String = "",
    var adProductDescription: String = "",
    var adProductModel : ProductModel,
    var isSelected: Boolean = false,
    var canRemove: Boolean = false
): Serializable {

    val productId get() = adProductModel.itemId
    /**
     * Falls back to an empty string when the product has no photos.
     */
    val itemServiceUrl get() = adProductModel.itemPhotos.firstOrNull() ?: ""

}
