/*
 * A row for a messenger bot instance that shows only the people-engaged label. The label is built
 * from a localized template filled with the instance's engagement count.
 */
package com.garmerel.boutir.activity.facebook.MessengerBot.cells

import android.content.Context

import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.facebook.MessengerBot.models.MessengerBotInstanceModel
import com.garmerel.boutir.utils.inject

import kotlinx.android.synthetic.main.cell_bot_instance_all.*

class BotInstanceAllCell(data: MessengerBotInstanceModel) : SimpleCell<MessengerBotInstanceModel>(data) {
  override fun getLayoutRes() = R.layout.cell_bot_instance_all

  override fun onBindViewHolder(holder: SimpleViewHolder, position: Int, context: Context, payload: Any?) {
    // The engagement count is turned into a string and passed to inject under the key "count".
    // With a count of 12, the value supplied is "12".
    holder.peopleLabel.text = context.getString(R.string.TXT_FB_Messenger_Bot_Instance_People_Engaged_Count_Title).inject(
      map = hashMapOf(
        "count" to item.engagements.toString()
      )
    )
  }
}
