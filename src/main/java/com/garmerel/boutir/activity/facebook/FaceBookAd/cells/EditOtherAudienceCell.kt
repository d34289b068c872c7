/*
 * Binds one audience entry that shows the item's title and a remove button. Tapping the button
 * passes the row's position to removeCallback, which the owner assigns; while the callback is
 * null, the tap does nothing.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd.cells

import android.content.Context

import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.facebook.FaceBookAd.widgets.SearchTextFieldItem
import com.garmerel.boutir.widget.theme.ThemeImageView
import com.garmerel.boutir.widget.theme.ThemeTextView

import kotlinx.android.extensions.LayoutContainer

class EditOtherAudienceCell(data: SearchTextFieldItem) : SimpleCell<SearchTextFieldItem>(data) {

    // Callback
    var removeCallback: ((Int) -> Unit)? = null

    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int, context: Context, payload: Any?) {
        val view = (holder as LayoutContainer).containerView!!

        view.findViewById<ThemeTextView>(R.id.titleTextView).apply {
            text = item.title
        }

        view.findViewById<ThemeImageView>(R.id.removeButton).setOnClickListener {
            // The position is the zero-based one from this bind, e.g. the first audience row
            // passes 0.
            removeCallback?.invoke(position)
        }
    }

    override fun getLayoutRes(): Int = R.layout.cell_edit_other_audience
}
