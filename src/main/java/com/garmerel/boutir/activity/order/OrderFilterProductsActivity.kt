/*
 * Lets the user pick up to five products from a paged product list and hands their item IDs back
 * to the caller. IDs already chosen arrive in the launching intent and seed the shared selection
 * list, which cell taps then grow or shrink. Pull-to-refresh, load-more and the fetch callback
 * share the page counter and the next-page flag. A refresh sets the counter back to page 1, which
 * makes the bind step clear the old cells. The toolbar title follows the selection count, and the
 * done button returns the list.
 */
package com.garmerel.boutir.activity.order

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.jaychang.srv.OnLoadMoreListener
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.product.cell.ProductNewCell
import com.garmerel.boutir.activity.product.models.ProductModel
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.manager.getAccountItems
import com.garmerel.boutir.manager.pageLoadSize
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.inject
import kotlinx.android.synthetic.main.activity_order_filter_product.*

/**
 * [OrderFilterProductsActivity]
 * Allow user multiple select product to filter orders
 */
class OrderFilterProductsActivity : BasicActivity() {

    // A 1-based page number; loadProducts turns it into an item offset.
    private var offset = 1

    private var hasNextPage = true

    // Holds the selected item IDs: it is seeded from the intent, changed only by select and
    // unSelect, and returned by the done button.
    private var filterProductID: ArrayList<String> = arrayListOf()

    override fun setLayout(): Int? = R.layout.activity_order_filter_product

    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }

    private fun initCommon() {
        (intent.getStringArrayListExtra(EXTRA_ORDER_FILTER_PRODUCT))
            ?.let { filterProductID = it }

        recyclerView.setBackgroundResource(ColorUtils.shared.getThemeLightBg())
        swipeRefreshLayout.setOnRefreshListener {

            swipeRefreshLayout.isRefreshing = true
            // Reload from the first page
            offset = 1
            loadProducts()
        }

        recyclerView.setOnLoadMoreListener(object : OnLoadMoreListener {

            override fun onLoadMore() {
                recyclerLoadingView.visibility = View.VISIBLE
                offset++
                loadProducts()
            }

            // loadProducts sets hasNextPage to false before each request, so no further load-more
            // starts while a fetch is still running.
            override fun shouldLoadMore() =
                hasNextPage
        })

        loadProducts()
    }

    private fun initEvent() {
        toolbar.leftIconView.setOnClickListener { finish() }
        done_button.setOnClickListener {
            val intent = Intent().apply {
                putStringArrayListExtra(EXTRA_ORDER_FILTER_PRODUCT, filterProductID)
            }
            // The caller gets result code 1 with the selected IDs; the toolbar back icon closes
            // the screen without setting any result.
            setResult(1, intent)
            finish()
        }
    }

    private fun loadProducts() {
        // Example: if pageLoadSize were 20 and offset 3, the request asks for 20 hits starting at
        // item 40, skipping the first two pages.
        val config = hashMapOf(
            "hits" to "$pageLoadSize",
            "offset" to "${(offset - 1) * pageLoadSize}")

        hasNextPage = false
        val ds = DataRepository.shared
        ds.getAccountItems(config) { response, errorCode ->
            swipeRefreshLayout.isRefreshing = false
            recyclerLoadingView.visibility = View.GONE
            // On error, hasNextPage stays false, so load-more stays off until a refresh succeeds.
            response.throwable?.let {
                showMessageDialog(it.message)
                return@getAccountItems
            }
            // Any non-empty cursor counts as a sign that another page exists.
            hasNextPage = response.cursor.isNotEmpty()
            bindProducts(response.results)
        }
    }

    /** 產品清單 */
    private fun bindProducts(products: List<ProductModel>) {
        // Only the first page replaces the list; later pages are appended. An empty first page
        // leaves the list cleared.
        if (offset == 1) {
            if (products.isEmpty()) {
                recyclerView.removeAllCells(true)
                return
            }
            recyclerView.removeAllCells(false)
        }

        val productCells = products.map { ProductNewCell(it).apply {
            // Cells whose IDs are already in the list start selected, including IDs passed in by
            // the intent.
            isSelected = filterProductID.contains(it.itemId)
            showShareButton = false
            onCellSelected = { product, shouldSelected ->
                if (shouldSelected) {
                    // MAX COUNT is 5
                    if (filterProductID.size > 4) {
                        // With five IDs already held, a sixth tap shows the hint and forces the
                        // cell back to unselected.
                        val msg = getString(R.string.TXT_Order_Filter_Selected_Product_Max_Count_Hint)
                        showMessageDialog(msg)


                        onUpdateCellState(this, false)
                    } else {
                        select(product)
                        onUpdateCellState(this, true)
                    }
                } else {
                    unSelect(product)
                    onUpdateCellState(this, false)
                }
            }
        }
        }
        recyclerView.addCells(productCells)

        updateToolbarTitle()
    }

    private fun select(product: ProductModel) {
        filterProductID.add(product.itemId)
        updateToolbarTitle()
    }

    private fun onUpdateCellState(cell: ProductNewCell, isSelected: Boolean = true) {
        // Finds the cell's adapter position by its index in allCells, then refreshes only that row
        // with a payload.
        val position = recyclerView.allCells.indexOf(cell)
        cell.isSelected = isSelected
        recyclerView?.adapter?.notifyItemChanged(position, 1)
    }

    private fun unSelect(product: ProductModel) {
        filterProductID.remove(product.itemId)
        updateToolbarTitle()
    }

    private fun updateToolbarTitle() {
        // Injects the count into the title, e.g. three selections put "3" in place of the count
        // placeholder.
        if (filterProductID.size > 0) {
            val title = getString(R.string.TXT_MULTIPLE_SELECT_SELECTED)
            val injector = hashMapOf("count" to "${filterProductID.size}")
            val ret = title.inject(injector)
            toolbar.setTitle(ret)

        } else {
            toolbar.setTitle(R.string.TXT_MULTIPLE_SELECT_TITLE)
        }
    }

    companion object {
        const val EXTRA_ORDER_FILTER_PRODUCT = "EXTRA_ORDER_FILTER_PRODUCT"
    }
}
