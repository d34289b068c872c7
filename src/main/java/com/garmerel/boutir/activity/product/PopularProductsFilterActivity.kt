/*
 * Lists filter options fetched from DataRepository and hands the tapped one back to the caller.
 * loadData shows a loading state, then binds the results or shows the error. A tapped cell returns
 * its filter with RESULT_OK and closes the screen. The back icon finishes with no result, which
 * the caller ignores.
 */
package com.garmerel.boutir.activity.product

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BaseActivity
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.model.SSMProductFilter
import kotlinx.android.synthetic.main.activity_popular_products_filter.*

class PopularProductsFilterActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_popular_products_filter)
        toolbar.leftIconView.setOnClickListener { finish() }

        loadData()
    }

    fun loadData() {
        showLoading()
        DataRepository.shared.getPopularProductsFilter {
            hideLoading()
            if (it.throwable != null) {
                showMessageDialog(it.throwable!!.localizedMessage)
            } else {
                bindData(it.results)
            }
        }
    }

    fun bindData(objects: List<SSMProductFilter>) {
        // The list is cleared first so that a reload does not duplicate the options.
        recyclerView.removeAllCells(false)
        val cells = ArrayList<SSMProductFilterCell>()
        for (filter in objects) {
            val cell = SSMProductFilterCell(filter)
            cell.setOnCellClickListener {
                val intent = Intent()
                // PopularProductsActivity reads this exact key and casts it to SSMProductFilter.
                intent.putExtra("filter", it)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
            cells.add(cell)
        }
        recyclerView.addCells(cells)
    }
}
