/*
 * Fills a grid with one square tile per IgItem, showing its image, its caption and an overlay that
 * appears only when the item is selected. Inflated views are reused: their ViewHolder is stored in
 * the view's tag, so a recycled view skips the findViewById lookups.
 */
package com.garmerel.boutir.activity.product.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.view.isVisible
import com.garmerel.boutir.R
import com.garmerel.boutir.model.IgItem
import com.garmerel.boutir.util.ProjectImageLoader
import com.garmerel.boutir.utils.ScreenSizeUtil

class IgItemAdapter(
    private val context: Activity,
    private val data: ArrayList<IgItem>,

) : ArrayAdapter<IgItem>(context, R.layout.grid_view_item_ig, data) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        var newConvertView = convertView
        // A holder is created and tagged only when a new view is inflated, so the tag cast below
        // works for both new and recycled views.
        if (newConvertView == null) {
            val layoutInflater = LayoutInflater.from(context)
            newConvertView = layoutInflater.inflate(R.layout.grid_view_item_ig, null)

            val viewHolder = ViewHolder()
            viewHolder.cover = newConvertView.findViewById<View>(R.id.item_cover) as ImageView?
            viewHolder.title = newConvertView.findViewById<View>(R.id.item_title) as TextView?
            viewHolder.topLayer =
                newConvertView.findViewById<View>(R.id.top_layer) as FrameLayout?
            newConvertView.tag = viewHolder
        }

        val igItem = data[position]
        val viewHolder = newConvertView!!.tag as ViewHolder

        // The tile side is (screen width − 24) / 2. For example, a width of 1080 gives 528 px for
        // both width and height.
        val rlp = RelativeLayout.LayoutParams(
            (ScreenSizeUtil.shared.screenWidth() - (12 * 2)) / 2,
            (ScreenSizeUtil.shared.screenWidth() - (12 * 2)) / 2
        )
        viewHolder.cover?.layoutParams = rlp
        // The overlay gets the same square size so it covers the image exactly.
        viewHolder.topLayer?.layoutParams = rlp

        ProjectImageLoader
            .loadImg(igItem.image, viewHolder.cover)
        viewHolder.title?.text = igItem.caption
        // Visibility is set on every bind so a recycled view never keeps an earlier item's overlay
        // state.
        viewHolder.topLayer?.isVisible = igItem.isSelected

        return newConvertView
    }

    class ViewHolder {
        var cover: ImageView? = null
        var title: TextView? = null
        var topLayer: FrameLayout? = null
    }
}
