/*
 * Binds one popup-menu row from a (title, image) pair, picking the ImageView setter by the runtime
 * type of the image value. The first element always becomes the row text. The second element, when
 * not null, becomes the icon.
 */
package com.garmerel.boutir.activity.product.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import kotlinx.android.extensions.LayoutContainer

class MenuItemCell(data: Pair<String, Any?>) : SimpleCell<Pair<String, Any?>>(data) {
    override fun onBindViewHolder(
        holder: SimpleViewHolder, position: Int, context: Context, payload: Any?
    ) {
        holder.apply {
            // The icon starts hidden on every bind, so a reused holder does not keep an earlier
            // row's image. It becomes visible again only when the pair carries a non-null value.
            containerView.findViewById<ImageView>(R.id.menuImageView).visibility = View.GONE
            item.second?.let {
                containerView.findViewById<ImageView>(R.id.menuImageView).visibility =
                    View.VISIBLE
                // An Int is passed to setImageResource as a drawable resource id, for example
                // Pair("Delete", R.drawable.x). A value of a type not listed here leaves the view
                // visible with whatever image it already had.
                when (it) {
                    is Int -> {
                        containerView.findViewById<ImageView>(R.id.menuImageView)
                            .setImageResource(it)
                    }
                    is Bitmap -> {
                        containerView.findViewById<ImageView>(R.id.menuImageView)
                            .setImageBitmap(it)
                    }
                    is Drawable -> {
                        containerView.findViewById<ImageView>(R.id.menuImageView)
                            .setImageDrawable(it)
                    }
                    is Uri -> {
                        containerView.findViewById<ImageView>(R.id.menuImageView)
                            .setImageURI(it)
                    }
                }
            }

            containerView.findViewById<TextView>(R.id.menuTitleTextView).text = item.first
        }
    }

    override fun getLayoutRes(): Int {
        return R.layout.cell_product_popup_menu
    }
}
