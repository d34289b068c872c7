/*
 * Mutable Serializable holder for one auto-message block. It pairs a title and content with
 * product options: view detail, buy now, an attached product and a selected item option, each with
 * an id field beside it.
 */
package com.garmerel.boutir.activity.facebook.MessengerBot.models

import com.garmerel.boutir.activity.facebook.MessengerBot.models.type.AutoMessageBlockType
import com.garmerel.boutir.activity.product.models.ProductModel
import com.garmerel.boutir.model.ItemOption
import java.io.Serializable

class AutoMessageBlockModel(
    var blockTitle: String = "",
    var blockContent: String = "",
    var viewProductDetail: Boolean =  true,
    var buyNow: Boolean = true,
    var addProduct: ProductModel? = null,
    var productId: String? = null,
    var selectedItemOption: ItemOption? = null,
    var selectItemOptionId: String? = null
    ): Serializable {
        /**
         * This field is not a constructor parameter, so every block starts as content and must be
         * changed after construction.
         */
        var messageBlockType: AutoMessageBlockType = AutoMessageBlockType.content
    }
