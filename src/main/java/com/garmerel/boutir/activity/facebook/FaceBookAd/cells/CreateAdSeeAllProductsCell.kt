/*
 * Binds a list cell that holds no data of its own, using the see-all-products layout, and on each
 * bind animates its arrow image to 90 degrees.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd.cells

import android.content.Context

import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import com.garmerel.boutir.widget.theme.ThemeImageView

import kotlinx.android.extensions.LayoutContainer

class CreateAdSeeAllProductsCell(data: Unit) : SimpleCell<Unit>(data) {

    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int, context: Context, payload: Any?) {
        val view = (holder as LayoutContainer).containerView!!

        view.findViewById<ThemeImageView>(R.id.arrowImageView).apply {
            // rotation() sets an absolute target angle, so rebinding an arrow that is already
            // turned leaves it at 90 degrees.
            animate().rotation(90f).start()
        }
    }

    override fun getLayoutRes(): Int = R.layout.cell_create_ad_seeallproducts
}
