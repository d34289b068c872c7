/*
 * Shows a string pair as a two-line text row, with the first value as the title and the second as
 * the content, and forwards taps on the row to buttonCallBack.
 */
package com.garmerel.boutir.activity.promotion.Cells

import android.content.Context
import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import kotlinx.android.synthetic.main.cell_info_two_line_text_header.view.*

class InfoTwoLineTextCell(val data: Pair<String, String>): SimpleCell<Pair<String, String>>(data) {

    var buttonCallBack: (() -> Unit)? = null

    override fun getLayoutRes(): Int {
        return R.layout.cell_info_two_line_text_header
    }

    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int, context: Context, payload: Any?) {
        holder.containerView.textView.setTitle(data.first)
        holder.containerView.textView.setContentText(data.second)
        // The listener is set on the whole cell view, so a tap anywhere in the row counts; with no
        // callback set the tap does nothing.
        holder.containerView.setOnShakeProofClickListener {
            buttonCallBack?.invoke()
        }
    }
}
