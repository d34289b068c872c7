/*
 * Shows a single line of text. The bound String goes as is into the last-purchase info view, with
 * no formatting or special handling for an empty string.
 */
package com.garmerel.boutir.activity.people.cells

import android.content.Context
import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import kotlinx.android.synthetic.main.cell_member_recent_signal.*

class MemberRecentSignalCell(data: String) : SimpleCell<String>(data) {

    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int, context: Context, payload: Any?) {
        holder.lastPurchaseInfoView.text = item
    }

    override fun getLayoutRes(): Int {
        return R.layout.cell_member_recent_signal
    }
}
