/*
 * A list cell for a Unit item that shows the fixed create-option layout. Binding does nothing
 * because the layout has no per-item data.
 */
package com.garmerel.boutir.activity.product.cell

import android.content.Context
import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R

class ProductOptionCreateNewCell(data: Unit): SimpleCell<Unit>(data) {

    override fun getLayoutRes(): Int {
        return R.layout.cell_product_option_create
    }

    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int, context: Context, payload: Any?) {

    }
}
