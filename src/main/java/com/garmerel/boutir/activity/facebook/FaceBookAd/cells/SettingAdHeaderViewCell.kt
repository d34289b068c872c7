/*
 * Fills a header row from a Triple: first is the background resource id for the container, second
 * the string resource id of the message, and third an already resolved color int, since
 * setTextColor takes the color value and not a resource id.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd.cells

import android.content.Context
import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import kotlinx.android.synthetic.main.cell_setting_ad_header_view.*

class SettingAdHeaderViewCell(data: Triple<Int, Int, Int>) :
    SimpleCell<Triple<Int, Int, Int>>(data) {

    override fun getLayoutRes(): Int {
        return R.layout.cell_setting_ad_header_view
    }

    override fun onBindViewHolder(
        holder: SimpleViewHolder,
        position: Int,
        context: Context,
        payload: Any?
    ) {
        holder.apply {
            headerContainerView.setBackgroundResource(item.first)
            messageTextView.text = context.getString(item.second)
            messageTextView.setTextColor(item.third)
        }
    }
}
