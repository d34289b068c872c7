/*
 * Provides a list cell that shows a fixed layout and carries no real data, since its item type is
 * Unit. On each bind it routes taps on the set-up container and the learn-more text to two
 * optional lambdas that its owner assigns.
 */
package com.garmerel.boutir.activity.store.cells

import android.content.Context
import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import com.garmerel.boutir.widget.theme.ThemeLinearLayout
import com.garmerel.boutir.widget.theme.ThemeTextView

class FireworkCardViewCell(data: Unit) : SimpleCell<Unit>(data) {

    val data: Unit

    override fun getLayoutRes(): Int {
        return R.layout.cell_homepage_market_tool_firwork
    }

    init {
        this.data = data
    }

    /**
     * Both listeners may stay null, and then taps do nothing. They are read when the tap happens,
     * so assigning them after binding still works.
     */
    var setupCallback: (() -> Unit)? = null
    var learnMoreListener: (() -> Unit)? = null

    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int, context: Context, payload: Any?) {

        // Listeners are reset on every bind because recycled views may carry handlers from an
        // earlier cell.
        holder.containerView.findViewById<ThemeLinearLayout>(R.id.setUpContainerView).setOnClickListener {
            setupCallback?.invoke()
        }

        holder.containerView.findViewById<ThemeTextView>(R.id.learnMoreView).setOnClickListener {
            learnMoreListener?.invoke()
        }

    }
}
