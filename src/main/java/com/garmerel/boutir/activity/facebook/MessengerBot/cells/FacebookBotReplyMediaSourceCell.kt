/*
 * Binds a SetupBotReplyItemModel into a row that shows either the selected-item view, when
 * isSelectedAll is true, or a horizontal list of the chosen media sources. The row also has a
 * toggle that reflects isAllKeywords. Each bind clears the nested list and refills it with
 * FacebookMediaSourceImageViewCell entries built without a remove button. The change button and
 * the toggle report back through onChange and onCheckChange, which are read when the event
 * happens.
 */
package com.garmerel.boutir.activity.facebook.MessengerBot.cells

import android.content.Context
import android.view.View
import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.facebook.MessengerBot.models.type.SetupBotReplyItemModel
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.cell_setup_bot_reply_media_source.view.*

class FacebookBotReplyMediaSourceCell (
    data: SetupBotReplyItemModel,
    val isSelectedAll: Boolean = false,
    val isAllKeywords: Boolean = false
) : SimpleCell<SetupBotReplyItemModel>(data) {

    var onChange: (() -> Unit)? = null
    var onCheckChange: ((Boolean) -> Unit)? = null

    override fun getLayoutRes(): Int {
        return R.layout.cell_setup_bot_reply_media_source
    }

    override fun onBindViewHolder(viewHolder: SimpleViewHolder, position: Int, context: Context, payload: Any?) {
        (viewHolder as LayoutContainer).containerView!!.selectedItemView.visibility = if(isSelectedAll) View.VISIBLE else View.GONE
        (viewHolder as LayoutContainer).containerView!!.horizontalRecyclerView.visibility = if(isSelectedAll) View.GONE else View.VISIBLE
        viewHolder.containerView!!.changeButton.setOnClickListener {
            onChange?.invoke()
        }
        // Refresh is turned off on the nested list before the list is switched to horizontal mode
        // and refilled.
        viewHolder.containerView!!.horizontalRecyclerView.onRefreshEnabled(false)
        viewHolder.containerView!!.horizontalRecyclerView.isHiddenLoadingStatus()
        //設定橫向
        viewHolder.containerView!!.horizontalRecyclerView.recyclerView.useLinearHorizontalMode()
        // The list is cleared before setCells, so cells from an earlier bind of a reused view do
        // not pile up.
        viewHolder.containerView!!.horizontalRecyclerView.removeAllCells()
        val cells = item.selectedMediaSources.map { FacebookMediaSourceImageViewCell(data = it, showRemoveButton = false ) }.toMutableList()
        viewHolder.containerView!!.horizontalRecyclerView.setCells(cells)

        // The toggle state is set before the listener is replaced. The listener below filters out
        // changes that were not made by a press.
        viewHolder.containerView!!.infoToggleView.setChecked(isAllKeywords)
        viewHolder.containerView!!.infoToggleView.getSwitchView().setOnCheckedChangeListener { buttonView, isChecked ->
            if (!buttonView.isPressed) {
                // Programmatic changes, where the button is not pressed, are ignored, so
                // onCheckChange fires only for user taps.
                return@setOnCheckedChangeListener
            }
            onCheckChange?.invoke(isChecked)
        }
    }


}
