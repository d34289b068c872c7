/*
 * Binds one product tile in a numbered list of selected products. When the model is selected, the
 * tile and its index badge take the theme primary colour; otherwise both take a fixed background
 * colour. The badge shows a 1-based index, and the image shows the first product photo as a
 * thumbnail, or a blank drawable when there is none. Whether the remove button is visible follows
 * showRemoveButton, and tapping it passes the bound position to removeItemCallback.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd.cells

import android.content.Context
import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout

import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.CreateAdProductModel
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.ImageUtils
import com.garmerel.boutir.widget.theme.ThemeImageView
import com.garmerel.boutir.widget.theme.ThemeTextView

import kotlinx.android.extensions.LayoutContainer

class CreateAdSelectedItemCell(data: CreateAdProductModel) : SimpleCell<CreateAdProductModel>(data) {

    // Callback
    var removeItemCallback: ((Int) -> Unit)? = null
        private set

    // Mutable Properties
    var showRemoveButton = false

    /**
     * Zero-based adapter position from the latest bind; only this class writes it.
     */
    var position = 0
        private set

    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int, context: Context, payload: Any?) {
        // Kept so it matches the badge text, which is position + 1, e.g. position 0 shows "1".
        this.position = position

        // Both views are set in each branch, so a recycled tile never keeps the colour of the
        // other state.
        if ((item as CreateAdProductModel).isSelected) {
            (holder as LayoutContainer).containerView!!.findViewById<ConstraintLayout>(R.id.itemContainerView).setBackgroundResource(ColorUtils.shared.getThemePrimaryColorIds())
            (holder as LayoutContainer).containerView!!.findViewById<ThemeTextView>(R.id.indexView).setBackgroundResource(ColorUtils.shared.getThemePrimaryColorIds())
        } else {
            (holder as LayoutContainer).containerView!!.findViewById<ConstraintLayout>(R.id.itemContainerView).setBackgroundResource(R.color.facebook_create_product_bg)
            (holder as LayoutContainer).containerView!!.findViewById<ThemeTextView>(R.id.indexView).setBackgroundResource(R.color.facebook_create_product_bg)
        }

        (holder as LayoutContainer).containerView!!.findViewById<ThemeTextView>(R.id.indexView).text = (position + 1).toString()

        val image = item.adProductModel.itemPhotos.firstOrNull()
        // isNullOrEmpty covers both a product with no photos, where firstOrNull gives null, and an
        // empty first entry.
        if (image.isNullOrEmpty()) {
            (holder as LayoutContainer).containerView!!.findViewById<ThemeImageView>(R.id.productImageView).setBackgroundResource(R.drawable.ic_boutir_blank)
        } else {
            ImageUtils.load(image, (holder as LayoutContainer).containerView!!.findViewById<ThemeImageView>(R.id.productImageView), ImageUtils.ImageType.thumbnail)
        }

        (holder as LayoutContainer).containerView!!.findViewById<ThemeTextView>(R.id.removeView).apply {
            visibility = if (showRemoveButton) View.VISIBLE else View.GONE
        }

        (holder as LayoutContainer).containerView!!.findViewById<ThemeTextView>(R.id.removeView).setOnClickListener {
            // Passes this bind's position, e.g. the third tile passes 2 while its badge shows 3.
            removeItemCallback?.invoke(position)
        }
    }

    override fun getLayoutRes(): Int = R.layout.cell_create_ad_selected_item
}
