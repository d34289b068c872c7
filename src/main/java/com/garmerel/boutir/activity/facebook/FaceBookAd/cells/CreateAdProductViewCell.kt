/*
 * Binds one chosen product in an ad's detail list, showing its image, name and description and a
 * single action button that either edits or deletes the product. The isHiddenEdit and
 * isChangeRemove flags are read only during binding, so a change to them shows only after the row
 * is bound again. The callbacks are read at click time. The close button is hidden on every bind.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd.cells

import android.content.Context
import android.view.View

import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.CreateAdProductModel
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.ImageUtils

import kotlinx.android.synthetic.main.cell_create_ad_detail_product.view.*

class CreateAdProductViewCell: SimpleCell<CreateAdProductModel>{

    // When true, the action button is hidden whichever mode it is in.
    var isHiddenEdit = false
    var removeCallback: ((Int, CreateAdProductModel) -> Unit)? = null
    // When true, the action button becomes a red Delete button wired to removeCallback; otherwise
    // it is an Edit button wired to editProductInfoCallback.
    var isChangeRemove = false
    var editProductInfoCallback: ((CreateAdProductModel) -> Unit)? = null

    constructor(data: CreateAdProductModel): super(data)

    override fun getLayoutRes(): Int {
        return R.layout.cell_create_ad_detail_product
    }

    override fun onBindViewHolder(
        holder: SimpleViewHolder,
        position: Int,
        context: Context,
        payload: Any?
    ) {
        holder.run {
            val imageUrl = item.itemServiceUrl
            // rawNoTransform is the image type passed to ImageUtils for this view.
            ImageUtils.load(
                imageUrl,
                containerView.itemImageView,
                ImageUtils.ImageType.rawNoTransform
            )
            containerView.titleTextView.text = item.adProductName
            containerView.descTextView.text = item.adProductDescription
            containerView.closeButton.visibility = View.GONE
            containerView.editButton.visibility = if(isHiddenEdit) { View.GONE } else {View.VISIBLE }
            // Each branch sets the text, colour, icon and listener, so a reused button fully
            // switches between delete and edit.
            if (isChangeRemove) {
                containerView.editButton.text = context.getString(R.string.TXT_APP_Delete)
                containerView.editButton.setTextColor(ColorUtils.shared.getColor(context, R.color.COLOR_Text_Red_63))
                containerView.editButton.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.icon_tier_remove,
                    0,
                    0,
                    0
                )
                containerView.editButton.setOnClickListener {
                    // Passes the position captured when the row was bound, along with the item.
                    removeCallback?.invoke(
                        position, item
                    )
                }
            } else {
                containerView.editButton.text = context.getString(R.string.TXT_APP_Edit)
                containerView.editButton.setTextColor(ColorUtils.shared.queryThemePrimaryColor(context))
                containerView.editButton.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.edit,
                    0,
                    0,
                    0
                )
                containerView.editButton.setOnClickListener {
                    // Editing is given only the item, with no position.
                    editProductInfoCallback?.invoke(
                        item
                    )
                }
            }
        }
    }

}
