/*
 * Searches the user's products and lists them as cells in a recycler view. Typed text flows
 * through a debounced Rx chain to the Rx search service. Reloads come from a sticky EventBus
 * event, a LiveEventBus key, or scrolling, and go through loadProducts and a DataRepository
 * callback. Every path ends in onConfirmCell. offset, searchText and hasNextPage are shared by all
 * of these paths.
 */
package com.garmerel.boutir.activity.product

import android.os.Bundle
import android.view.View
import com.jakewharton.rxbinding4.widget.textChanges
import com.jaychang.srv.OnLoadMoreListener
import com.jeremyliao.liveeventbus.LiveEventBus
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.product.cell.ProductNewCell
import com.garmerel.boutir.activity.product.models.ProductModel
import com.garmerel.boutir.app.App
import com.garmerel.boutir.app.EventConstant
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.searchProduct
import com.garmerel.boutir.manager.rx.searchProduct
import com.garmerel.boutir.utils.ColorUtils
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.activity_search_product.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivity
import java.util.concurrent.TimeUnit

class SearchProductActivity : BasicActivity() {

    /**
     * Page counter. At 0 the next result replaces the list; any other value appends to it.
     */
    var offset: Int = 0
    var searchText = ""
    /**
     * Read by shouldLoadMore. It is cleared before each request, and only a typed search whose
     * cursor is "1" sets it again.
     */
    var hasNextPage = true
    /**
     * Passed to the edit screen. Any value posted on this key reloads the first page for the
     * current searchText.
     */
    private val RefreshPreviousKey = "RefreshPreviousKey_Search"

    override fun setLayout(): Int {
        return R.layout.activity_search_product
    }

    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }

    override fun onStart() {
        super.onStart()
        // Sticky ProductUpdated events posted while the activity is stopped are delivered after it
        // registers here.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onProductsUpdated(event: EventConstant.ProductUpdated) {
        // Removing the sticky event stops it from being delivered again on the next onStart.
        EventBus.getDefault().removeStickyEvent(event)
        EventBus.getDefault().postSticky(EventConstant.ProductsUpdated())
        recyclerView.removeAllCells()
        loadProducts(event.name)
    }

    private fun initCommon() {
        recyclerLoadingView.visibility = View.GONE
        recyclerView.useLinearVerticalMode()
        background.setBackgroundResource(ColorUtils.shared.getThemePrimaryColorIds())
        recyclerView.setBackgroundResource(ColorUtils.shared.getThemeLightBg())
        LiveEventBus.get(RefreshPreviousKey, Boolean::class.java).observe(this) {
            showLoading()
            // Resetting offset makes onConfirmCell replace the list instead of appending to it.
            offset = 0
            loadProducts(searchText)
        }
    }

    private fun initEvent() {
        cancelView.setOnClickListener {
            finish()
        }
        val disposable = searchView
            .editTextView
            .textChanges()
            .skip(1)
            .debounce(500, TimeUnit.MILLISECONDS)
            .map {
                it.toString()
            }
            .filter {
                // The filter also resets paging state for every emitted text. Empty text clears
                // the list without the hint. Whitespace-only text is dropped and leaves the list
                // as it is.
                searchText = it.toString()
                hasNextPage = false
                offset = 0;
                if (it.isEmpty()) {
                    runOnUiThread {
                        onConfirmCell(listOf(), false)
                    }
                }
                it.trim().isNotEmpty()
            }
            .flatMap { inputText ->
                runOnUiThread { recyclerLoadingView.visibility = View.VISIBLE }
                // debounce emits off the main thread, so the view change above goes through
                // runOnUiThread. An empty id is sent when there is no account.
                val id = App.me.account?.id ?: ""
                RxServiceFactory
                    .shared
                    .searchProduct(inputText, id)
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                recyclerLoadingView.visibility = View.GONE
                // Failures arrive inside the result object, so the subscription keeps running.
                if (it.throwable != null) {
                    hideLoading()
                    showMessageDialog(it.throwable!!.message)
                } else {
                    // Only a cursor of "1" re-enables load-more for a typed search.
                    if (it.cursor == "1") {
                        hasNextPage = true;
                    }
                    onConfirmCell(it.results)
                }
            }, {
                // An error in the stream itself ends the subscription, so later typing triggers no
                // more searches.
                recyclerLoadingView.visibility = View.GONE
                it.message?.let { message ->
                    showMessageDialog(message)
                }
            })

        disposable.addTo()
        recyclerView.setOnLoadMoreListener(object : OnLoadMoreListener {

            override fun shouldLoadMore(): Boolean {
                return hasNextPage
            }

            override fun onLoadMore() {
                // For example, offset goes from 0 to 1, so the next page is appended. Clearing
                // hasNextPage blocks a second load until it is set again.
                offset += 1
                hasNextPage = false
                loadProducts(searchText)
            }
        })
    }

    private fun loadProducts(searchText: String) {
        recyclerLoadingView.visibility = View.VISIBLE
        val param = HashMap<String, String>()
        param["draft"] = "1"
        param["query"] = searchText
        App.me.account?.let {
            param["userid"] = it.id
        }
        DataRepository
            .shared
            .searchProduct(param) { response ->
                recyclerLoadingView.visibility = View.GONE
                // Even after an error, the results are still passed on and the loading view is
                // hidden.
                response.throwable?.let {
                    showMessageDialog(it.message)
                }
                onConfirmCell(response.results)
                hideLoading()
            }
    }

    /**
     * isShowHint only matters when there are no products, as it is passed to removeAllCells.
     */
    fun onConfirmCell(products: List<ProductModel>, isShowHint: Boolean = true) {
        if (offset == 0) {
            recyclerView.removeAllCells()
        }
        val cells = mutableListOf<ProductNewCell>()
        for (product in products) {
            val cell = ProductNewCell(product)
            cell.onCellClicked = {
                this.startActivity<EditProductNewActivity>(
                    "EXTRA_PRODUCT_DESCRIPTION" to it,
                    "RefreshPreviousKey" to RefreshPreviousKey
                )
            }
            cell.onClickedShare = {
                showShareDialog(it)
            }
            cells.add(cell)
        }
        if (cells.isEmpty()) {
            // An empty page clears every cell, even while appending with a nonzero offset.
            recyclerView.removeAllCells(isShowHint)
        } else {
            recyclerView.addCells(cells)
        }
    }
}
