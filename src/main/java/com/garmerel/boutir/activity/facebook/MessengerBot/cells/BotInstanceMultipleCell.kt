/*
 * A bot instance row that shows the people-engaged label and a horizontal strip of media
 * thumbnails. Each bind rebuilds the strip from the instance's media source array. Touches on the
 * strip are passed back to the row so that it behaves as a single clickable item.
 */
package com.garmerel.boutir.activity.facebook.MessengerBot.cells

import android.content.Context

import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.facebook.MessengerBot.models.MessengerBotInstanceModel
import com.garmerel.boutir.utils.inject

import kotlinx.android.synthetic.main.cell_bot_instance_multiple.*

class BotInstanceMultipleCell(data: MessengerBotInstanceModel) : SimpleCell<MessengerBotInstanceModel>(data) {
  override fun getLayoutRes() = R.layout.cell_bot_instance_multiple

  override fun onBindViewHolder(holder: SimpleViewHolder, position: Int, context: Context, payload: Any?) {
    holder.peopleLabel.text = context.getString(R.string.TXT_FB_Messenger_Bot_Instance_People_Engaged_Count_Title).inject(
      map = hashMapOf(
        "count" to item.engagements.toString()
      )
    )
    // Forwards touches on the inner list as a click on the outer row. Without this, tapping a
    // thumbnail would not trigger the row's click handling.
    holder.horizontalRecyclerView.onTouchCallback = { holder.itemView.performClick() }
    holder.horizontalRecyclerView.useLinearHorizontalMode()

    holder.horizontalRecyclerView.removeAllCells()
    // Each media source item becomes one FacebookMediaSourceImageViewCell, with false as its
    // second argument, so the strip has as many cells as the array has entries.
    val items = item.getMediaSourceArray().map { mediaSourceItemModel ->
      FacebookMediaSourceImageViewCell(
        mediaSourceItemModel,
        false
      )
    }.toMutableList()
    // Clearing right before adding means a recycled row shows only this instance's media instead
    // of adding to the old cells.
    holder.horizontalRecyclerView.removeAllCells()
    holder.horizontalRecyclerView.addCells(items)
  }
}
