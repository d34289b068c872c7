/*
 * Binds an SSMProductFilter into a row built from the cell_ssm_filter layout and shows only the
 * filter's title; the position, context and payload are not used.
 */
package com.garmerel.boutir.activity.product

import android.content.Context

import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import com.garmerel.boutir.model.SSMProductFilter

import kotlinx.android.synthetic.main.cell_ssm_filter.view.*

class SSMProductFilterCell(data: SSMProductFilter) : SimpleCell<SSMProductFilter>(data) {

    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int, context: Context, payload: Any?) {
        with(holder.containerView) {
            filterTitleTextView.text = item.title
        }
    }

    override fun getLayoutRes(): Int = R.layout.cell_ssm_filter
}
