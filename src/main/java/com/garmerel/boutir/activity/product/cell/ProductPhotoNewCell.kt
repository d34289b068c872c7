/*
 * Shows one product photo or video thumbnail in a recycler row. The cell inflates the row layout,
 * and ViewHolder looks up its views once. On bind the URL is loaded as a raw image, and a play
 * icon is shown only when isVideo is true. A tap on the row's frame passes the same URL to
 * callback.
 */
package com.garmerel.boutir.activity.product.cell

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import com.garmerel.boutir.R
import com.garmerel.boutir.utils.ImageUtils
import com.garmerel.boutir.widget.recycler.BasicCell
import com.garmerel.boutir.widget.recycler.BasicViewHolder

class ProductPhotoNewCell(private val productPhotoUrl: String, private val isVideo: Boolean = false) : BasicCell() {

    // Variables
    var callback: ((url: String) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BasicViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.cell_product_photo, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: BasicViewHolder, position: Int, touchListener: View.OnTouchListener) {
        // Assumes the holder came from this cell's onCreateViewHolder; any other holder type
        // throws ClassCastException.
        val viewHolder = holder as ViewHolder
        viewHolder.backgroundView.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                callback?.invoke(productPhotoUrl)
            }
        })

        // The click listener is replaced on every bind, so a reused holder always reports this
        // cell's URL.
        ImageUtils.load(productPhotoUrl, viewHolder.photoView, ImageUtils.ImageType.raw)

        if (isVideo) {
            viewHolder.videoPlayView.visibility = View.VISIBLE
        } else {
            viewHolder.videoPlayView.visibility = View.GONE
        }
    }

    /**
     * Finds the three views when the holder is made, so later binds do not search the view tree
     * again.
     */
    class ViewHolder(rootView: View) : BasicViewHolder(rootView) {
        var rootView: View = rootView
        var photoView: ImageView = rootView.findViewById(R.id.photoView)
        var videoPlayView: ImageView = rootView.findViewById(R.id.videoPlayView)
        var backgroundView: FrameLayout = rootView.findViewById(R.id.frameRootView)
    }
}
