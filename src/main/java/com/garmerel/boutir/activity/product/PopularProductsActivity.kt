/*
 * Shows a ranked list of popular products for a date range, with a filter screen opened from the
 * toolbar. The range starts from the launching intent. A filter picked on that screen replaces the
 * range and reloads. loadData clears the list, fetches from DataRepository, then shows the error
 * or passes the results to bindData. The empty view's title is rewritten after every fetch so that
 * it names the current filter.
 */
package com.garmerel.boutir.activity.product

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.jaychang.srv.SimpleCell
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BaseActivity
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.model.SSMProduct
import com.garmerel.boutir.model.SSMProductFilter
import com.garmerel.boutir.utils.LanguageUtil
import com.garmerel.boutir.utils.formattedDateStringDateOnly
import com.garmerel.boutir.utils.toDate
import com.garmerel.boutir.utils.inject
import kotlinx.android.synthetic.main.activity_popular_products.*

class PopularProductsActivity : BaseActivity() {

    var startDate: Long = 0
    var endDate: Long = 0
    private var filterModel: SSMProductFilter? = null
    private lateinit var emptyPage: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_popular_products)
        // If the extras are missing, the range stays at 0.
        startDate = intent.getLongExtra("startDate", 0)
        endDate = intent.getLongExtra("endDate", 0)
        toolbar.leftIconView.setOnClickListener { finish() }
        toolbar.rightIconView.setOnClickListener {
            // The filter screen returns its choice under the "filter" extra, which
            // onActivityResult reads.
            startActivityForResult(Intent(this, PopularProductsFilterActivity::class.java), 100)
        }

        // The view is inflated against recyclerView but not attached, so the list can show it only
        // when it has no cells. It is kept in a field so replaceFilterDisPayName can change its
        // title later.
        emptyPage = LayoutInflater.from(this).inflate(R.layout.view_empty_popular_products, recyclerView, false)
        recyclerView.setEmptyStateView(emptyPage)

        loadData()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        (data?.getSerializableExtra("filter") as? SSMProductFilter)?.let {
            filterModel = it
            startDate = it.startDate
            endDate = it.endDate
            loadData()
        }
    }

    private fun replaceFilterDisPayName() {
        val map = HashMap<String, String>()

        // The "last 7 days" placeholder in the string resource becomes the chosen filter's title.
        // Until a filter is picked, it becomes a localized default.
        map["last 7 days"] = filterModel?.title
                ?: if (LanguageUtil.isChinese()) "最近7天" else "last 7 days"

        val text = getString(R.string.TXT_SSM_Popular_Products_Empty_Title).inject(map)
        val emptyPopularProductTitle = emptyPage.findViewById<TextView>(R.id.emptyPopularProductTitle)
        emptyPopularProductTitle.text = text
    }

    fun loadData() {
        toolbar.subtitle = startDate.toDate.formattedDateStringDateOnly + " - " + endDate.toDate.formattedDateStringDateOnly

        // The list is cleared before fetching so that old rows are not left visible during the
        // load.
        recyclerView.removeAllCells(false)
        showLoading()
        DataRepository.shared.getPopularProducts(startDate, endDate) {
            hideLoading()
            // This runs on both success and failure, so the empty title always matches the current
            // filter.
            replaceFilterDisPayName()
            if (it.throwable != null) {
                showMessageDialog(it.throwable!!.localizedMessage)
            } else {
                bindData(it.results)
            }
        }
    }

    fun bindData(objects: List<SSMProduct>) {
        val cells = ArrayList<SimpleCell<*, *>>()
        for ((index, product) in objects.withIndex()) {
            // The rank is 1-based, so the third product gets 3.
            product.index = index + 1
            // Only the first product gets the top-product cell.
            if (index == 0) {
                cells.add(SSMTopProductCell(product))
            } else {
                cells.add(SSMProductCell(product))
            }
        }
        recyclerView.addCells(cells)
    }

}
