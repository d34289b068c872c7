/*
 * Shows the account's products as a refreshable list for choosing whose reviews to view, and hands
 * the choice back to the caller. onBindView styles the page, shows loading and starts loadItems,
 * then wires the back icon and pull-to-refresh, which also calls loadItems. loadItems fetches on
 * an IO thread and turns the response into cells in onHandleResult. On the main thread it installs
 * the cells and clears the indicators. Tapping any cell sets result code 12 with an "itemId" extra
 * and finishes.
 */
package com.garmerel.boutir.activity.order

import android.content.Intent
import android.os.Bundle
import com.jaychang.srv.kae.SimpleCell
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.order.cells.AllReviewsCell
import com.garmerel.boutir.activity.order.cells.ReviewFilterProductCell
import com.garmerel.boutir.activity.product.category.models.ProductListResult
import com.garmerel.boutir.activity.product.models.ProductModel
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.getAccountItems
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.kotlin.subscribeBy
import io.reactivex.rxjava3.schedulers.Schedulers
import kotlinx.android.synthetic.main.page_item_manage.*

class ReviewFilterProductActivity: BasicActivity() {
    // Result code given to setResult for every selection, whether a single product or all reviews.
    private val REVIEW_RESULT = 12

    override fun setLayout() = R.layout.page_item_manage

    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }

    private fun initCommon() {
        reviewFilterProduct.setBackgroundColor(ColorUtils.shared.queryThemeLightColor(this))
        refreshBaseView.setEmptyString(R.string.TXT_STORE_Reorder)

        refreshBaseView.isHiddenLoadingStatus()
        showLoading()
        loadItems()
    }

    private fun initEvent() {
        toolbar.leftIconView.setOnShakeProofClickListener {
            finish()
        }.addTo()
        // Each refresh runs a new request; both the success and error handlers hide the swipe
        // spinner again.
        refreshBaseView.getSwipeRefreshView()?.setOnRefreshListener {
            loadItems()
        }
    }

    private fun loadItems() {
        // Only the first element of each emitted pair is used. On error no cells are replaced, so
        // the previous list stays visible.
        RxServiceFactory.shared.getAccountItems(App.me.serverParams())
            .map { onHandleResult(it.first) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy (
                onError = {
                    hideLoading()
                    refreshBaseView.isHiddenSwipeRefresh()
                },
                onNext = {
                    refreshBaseView.setCells(it, true)
                    refreshBaseView.isHiddenSwipeRefresh()
                    refreshBaseView.checkAndShowEmptyView()
                    hideLoading()
                }
            ).addTo()
    }

    private fun onHandleResult(response: DataRepository.SingleResponse<ProductListResult>): List<SimpleCell<*>> {
        val cells = arrayListOf<SimpleCell<*>>()
        var allReviewCount = 0
        // If the response holds a throwable, a dialog shows its message and the empty list is
        // returned, so setCells clears the list. Otherwise products are ordered by review count,
        // highest first, and each one's getReviewCount is added to the running total.
        response.throwable?.let { showMessageDialog(it.message) }?:run {
            response.result?.productItems
                ?.sortedByDescending { selector(it) }?.forEach {
                    allReviewCount += it.getReviewCount()
                    cells.add(
                        ReviewFilterProductCell(it).apply {
                            setOnCellClickListener {
                                val intent = Intent()
                                // The caller receives this product's itemId; the summary cell
                                // sends the literal "all" under the same key.
                                intent.putExtra("itemId", it.itemId)
                                setResult(REVIEW_RESULT, intent)
                                finish()
                            }
                        }
                    )
            }
            // Placed at index 0 so the summary sits above all products. For products with 3 and 5
            // reviews it shows 8. It is still added when productItems is null, giving a single
            // cell showing 0.
            cells.add(0,
                AllReviewsCell(allReviewCount).apply {
                    setOnCellClickListener {
                        val intent = Intent()
                        intent.putExtra("itemId", "all")
                        setResult(REVIEW_RESULT, intent)
                        finish()
                    }
                }
            )
        }

        return cells
    }

    // Review count used for sorting; unparsable values count as 0
    private fun selector(p: ProductModel): Double = p.numReviews.toDoubleOrNull() ?: 0.0
}
