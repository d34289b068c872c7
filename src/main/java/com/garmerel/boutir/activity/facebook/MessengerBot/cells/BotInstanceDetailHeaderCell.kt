/*
 * The header row of a bot instance's detail screen. It shows an on/off toggle and the engagement
 * count. It reports toggle changes to the owner through onCheckChange rather than changing the
 * model itself.
 */
package com.garmerel.boutir.activity.facebook.MessengerBot.cells

import android.content.Context

import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.facebook.MessengerBot.models.type.BotStatusItemModel
import com.garmerel.boutir.activity.facebook.MessengerBot.models.type.InstanceStatusType

import kotlinx.android.synthetic.main.cell_detail_bot_reply_status.*

class BotInstanceDetailHeaderCell(data: BotStatusItemModel) : SimpleCell<BotStatusItemModel>(data) {
  override fun getLayoutRes() = R.layout.cell_detail_bot_reply_status

  // Receives the switch's new checked state. It is null until the owner assigns it.
  var onCheckChange: ((Boolean) -> Unit)? = null

  override fun onBindViewHolder(holder: SimpleViewHolder, position: Int, context: Context, payload: Any?) {
    holder.infoToggleView.setChecked(item.isActive)
    // The toggle can only be used when the status is active or inactive. For any other status it
    // shows isActive but stays disabled.
    holder.infoToggleView.isEnabled = listOf(
      InstanceStatusType.active,
      InstanceStatusType.inactive
    ).contains(item.status)
    holder.infoToggleView.getSwitchView().setOnCheckedChangeListener { buttonView, isChecked ->
      // Only react to user-initiated changes
      if (!buttonView.isPressed) {
        return@setOnCheckedChangeListener
      }

      onCheckChange?.invoke(isChecked)
    }
    // The engagement count is shown as plain text. For example, 0 displays as "0".
    holder.usageView.setContent(item.engageCount.toString())
  }
}
