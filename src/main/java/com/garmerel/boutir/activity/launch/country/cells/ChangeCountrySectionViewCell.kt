/*
 * Section header cell for the country list: it holds a title string and writes it into the section
 * text view each time the row is bound.
 */
package com.garmerel.boutir.activity.launch.country.cells

import android.content.Context

import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R

import kotlinx.android.synthetic.main.cell_change_country_section.*

class ChangeCountrySectionViewCell(val title: String) : SimpleCell<String>(title) {

    override fun getLayoutRes(): Int = R.layout.cell_change_country_section

    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int, context: Context, payload: Any?) {
        holder.sectionView.text = title
    }
}
