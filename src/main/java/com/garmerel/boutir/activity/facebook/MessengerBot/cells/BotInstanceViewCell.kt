/*
 * A bot instance row with the people-engaged label, one source image and a title. The image comes
 * from the first image URL, or the app placeholder when there are no URLs. The title is the first
 * object description.
 */
package com.garmerel.boutir.activity.facebook.MessengerBot.cells

import android.content.Context

import com.bumptech.glide.Glide
import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.facebook.MessengerBot.models.MessengerBotInstanceModel
import com.garmerel.boutir.utils.inject

import kotlinx.android.synthetic.main.cell_bot_instance.*

class BotInstanceViewCell(data: MessengerBotInstanceModel) : SimpleCell<MessengerBotInstanceModel>(data) {
  override fun getLayoutRes() = R.layout.cell_bot_instance

  override fun onBindViewHolder(holder: SimpleViewHolder, position: Int, context: Context, payload: Any?) {
    holder.peopleLabel.text = context.getString(R.string.TXT_FB_Messenger_Bot_Instance_People_Engaged_Count_Title).inject(
      map = hashMapOf(
        "count" to item.engagements.toString()
      )
    )

    // Only the first image URL is loaded. The placeholder is shown while Glide loads it.
    if (item.objectImageUrls.isNotEmpty()) {
      Glide.with(context)
        .load(item.objectImageUrls.first())
        .placeholder(R.drawable.logo_boutir_placeholder)
        .into(holder.souceImageView)
    } else {
      // Setting the placeholder explicitly also replaces any image left over from an earlier bind
      // of a recycled view.
      holder.souceImageView.setImageResource(R.drawable.logo_boutir_placeholder)
    }

    // first() requires objectDescriptions to have at least one entry, because an empty list throws
    // NoSuchElementException.
    holder.sourceTitleLabel.text = item.objectDescriptions.first()
  }
}
