/*
 * Shows one filter label for the people home screen by putting the bound String straight into its
 * text view. No click handling is attached.
 */
package com.garmerel.boutir.activity.people.cells

import android.content.Context
import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import kotlinx.android.synthetic.main.cell_people_home_filter.*

class PeopleHomeFilterCell(data: String) : SimpleCell<String>(data) {

    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int, context: Context, payload: Any?) {
        holder.contentTextView.text = item
    }

    override fun getLayoutRes(): Int {
        return R.layout.cell_people_home_filter
    }
}
