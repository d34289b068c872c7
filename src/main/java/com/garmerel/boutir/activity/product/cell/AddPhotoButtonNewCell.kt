/*
 * A list cell that inflates the add-photo layout, paints its root container in the theme primary
 * color and forwards taps on that container to an optional callback.
 */
package com.garmerel.boutir.activity.product.cell

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import com.garmerel.boutir.R
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.widget.recycler.BasicCell
import com.garmerel.boutir.widget.recycler.BasicViewHolder

class AddPhotoButtonNewCell(val data:String): BasicCell() {

    /**
     * Read when a tap happens, not at bind time, so it can be set or replaced after binding. While
     * it is null, taps do nothing.
     */
    var addPhotoCallBack:(()->Unit)? = null

    class ViewHolder(rootView: View) : BasicViewHolder(rootView) {
        var rootView: View = rootView
        var background: ConstraintLayout = rootView.findViewById<ConstraintLayout>(R.id.addRootView)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BasicViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.cell_add_product_photo, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: BasicViewHolder, position: Int, touchListener: View.OnTouchListener) {

        // Smart-casts the holder. This throws if the holder came from a different cell type.
        holder as ViewHolder
        // With a null context the background keeps its layout color.
        holder.background.context?.run {
            holder.background.setBackgroundColor(ColorUtils.shared.queryThemePrimaryColor(this))
        }

        holder.background.setOnClickListener {
            addPhotoCallBack?.invoke()
        }

    }

}
