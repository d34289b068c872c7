/*
 * Renders the empty state of the people list. Its Int data is not read, and a tap on the promo
 * button only forwards to didTapCallBack.
 */
package com.garmerel.boutir.activity.people.cells

import android.content.Context
import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import kotlinx.android.synthetic.main.view_empty_people.*

class PeopleEmptyCell(data: Int) : SimpleCell<Int>(data) {

    // While this is null, taps are ignored.
    var didTapCallBack: (() -> Unit)? = null

    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int, context: Context, payload: Any?) {

        holder.promoButton.setOnClickListener {
            didTapCallBack?.invoke()
        }
    }


    override fun getLayoutRes(): Int {
        return R.layout.view_empty_people
    }
}
