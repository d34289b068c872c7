/*
 * Recycler cell with a switch for linking Google Analytics and a button that opens the GA page;
 * the Boolean item is the switch's checked state. Binding tints the button's text and drawables
 * with the theme primary color, sets the switch, and then attaches the callbacks.
 */
package com.garmerel.boutir.activity.store.ga

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.util.Log
import android.widget.CompoundButton

import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import com.garmerel.boutir.utils.ColorUtils

import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.cell_link_google_analytics.view.*

class HomePageLinkGoogleAnalyticsCell(item: Boolean) : SimpleCell<Boolean>(item) {

    //
    // * Callbacks
    //

    var onGoToGaPageButtonClicked: (() -> Unit)? = null
    var onLinkGaSwitchChecked: ((CompoundButton) -> Unit)? = null

    //
    // * Overrides
    //

    override fun getLayoutRes() = R.layout.cell_link_google_analytics

    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int, context: Context, payload: Any?) {

        //set color for enterprise
        holder.containerView.goToGaPageButton.setTextColor(ColorUtils.shared.queryThemePrimaryColor(context))
        // compoundDrawables has four slots (left, top, right, bottom), and empty slots are null
        // and skipped. Any failure is logged, and binding goes on with the icons left untinted.
        try {
            (holder as LayoutContainer).containerView!!.goToGaPageButton.compoundDrawables.forEach {
                if (it != null) {
                    it.colorFilter =
                        PorterDuffColorFilter(
                            ColorUtils.shared.queryThemePrimaryColor(context),
                            PorterDuff.Mode.SRC_IN
                        )
                }
            }
        } catch (exception: java.lang.Exception) {
            Log.e("LinkGoogleAnalyticsCell", "cannot filter enterprise color")
        }

        holder.containerView.linkGaSwitch.getSwitchView().isChecked = item
        holder.containerView.goToGaPageButton.setOnClickListener { onGoToGaPageButtonClicked?.invoke() }
        // Only a change to checked calls onLinkGaSwitchChecked, passing the switch itself;
        // unchecking does nothing here.
        holder.containerView.linkGaSwitch.getSwitchView().setOnCheckedChangeListener { button, state ->

            if (state) onLinkGaSwitchChecked?.invoke(button)
        }
    }
}
