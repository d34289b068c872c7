/*
 * Binds a list cell that holds no data of its own, using the add-new-item layout. On each bind it
 * gives the root view the same background colour that CreateAdSelectedItemCell uses for unselected
 * tiles.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd.cells

import android.content.Context

import androidx.constraintlayout.widget.ConstraintLayout

import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R

import kotlinx.android.extensions.LayoutContainer

class CreateFBAdNewItemCell(data: Unit) : SimpleCell<Unit>(data) {

    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int, context: Context, payload: Any?) {
        val view = (holder as LayoutContainer).containerView!!

        view.findViewById<ConstraintLayout>(R.id.addRootView).apply {
            setBackgroundResource(R.color.facebook_create_product_bg)
        }
    }

    override fun getLayoutRes(): Int = R.layout.cell_create_ad_new_item
}
