/*
 * Shows a searchable, paged list of products to pick for an ad, driven by a
 * CreateAdSelectProductViewModel that this activity observes. Taps on the toolbar, the header
 * search view, swipe refresh and the load-more listener call into the view model. Its LiveData
 * outputs (product pages, a changed item, a count and a loading status) flow back to rebuild or
 * patch cells in the refresh layout. When the view model needs the displayed list, for select-all
 * or for results posted on the ResultCallbackKey event bus channel, the cells' items are read back
 * as CreateAdProductModel. Confirming, per-item changes and count updates are left as empty hooks
 * for subclasses.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd

import android.os.Bundle
import com.jakewharton.rxbinding4.view.clicks
import com.jakewharton.rxbinding4.view.focusChanges
import com.jaychang.srv.OnLoadMoreListener
import com.jaychang.srv.SimpleCell
import com.jeremyliao.liveeventbus.LiveEventBus
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.facebook.FaceBookAd.cells.CreateAdProductItemCell
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.CreateAdProductModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.viewModels.creation.CreateAdSelectProductViewModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.widgets.CreateAdSelectedItemHeaderView
import com.garmerel.boutir.activity.product.ViewSelectedItemActivity
import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import com.garmerel.boutir.utils.BTThrowable
import com.garmerel.boutir.utils.setHidden
import com.garmerel.boutir.widget.NToolbar
import com.garmerel.boutir.widget.RefreshRecycleView
import org.jetbrains.anko.startActivity
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Open so a subclass can replace the view model and fill in the three empty hooks at the end.
 */
open class CreateAdSelectProductActivity : BasicActivity() {

    /**
     * Read from the intent extra of the same name on first access; null when the extra is absent.
     */
    protected val IsReloadAdProductListKey : String? by lazy {
        intent.getStringExtra("IsReloadAdProductListKey")
    }

    /**
     * Resolved through Koin on first use; open so a subclass can override it.
     */
    open val selectProductViewModel : CreateAdSelectProductViewModel by viewModel()


    override fun setLayout() = R.layout.activity_create_ad_select_product

    /**
     * initCommon runs first, so the view model's observe() call and the event bus observer are in
     * place before initEvent wires the UI listeners.
     */
    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }

    open fun initCommon() {
        // The right toolbar action starts disabled, and nothing in this class enables it again.
        findViewById<NToolbar>(R.id.toolbar).rightTextView.isEnabled = false

        selectProductViewModel.observe()
        findViewById<RefreshRecycleView>(R.id.refreshLayout).setEmptyString(R.string.TXT_APP_No_Search_Result)
        // When a list is posted on ResultCallbackKey, it goes to the view model together with the
        // models of all current cells. The cast holds because confirmCell only builds
        // CreateAdProductItemCell cells.
        LiveEventBus.get<List<*>>("ResultCallbackKey", List::class.java).observe(
            this,
            {
                val cellList = findViewById<RefreshRecycleView>(R.id.refreshLayout).recyclerView.allCells
                val tempList = cellList.map { it.item as CreateAdProductModel }
                selectProductViewModel.onUpdateResultProducts(it, tempList.toMutableList())
            }
        )
    }

    private fun initEvent() {
        findViewById<NToolbar>(R.id.toolbar).leftIconView.clicks().subscribe {
            finish()
        }.addTo()

        findViewById<NToolbar>(R.id.toolbar).rightTextView.clicks().subscribe {
            onConfirmSelectItem()
        }.addTo()

        // Gaining focus shows the cancel button; losing focus hides the keyboard and the button.
        findViewById<CreateAdSelectedItemHeaderView>(R.id.headerView).searchView.focusChanges().subscribe {
            if (it) {
                findViewById<CreateAdSelectedItemHeaderView>(R.id.headerView).cancelButton.setHidden(false)
            } else {
                hideKB()
                findViewById<CreateAdSelectedItemHeaderView>(R.id.headerView).cancelButton.setHidden(true)
            }
        }.addTo()

        // Resets the header text and focus and re-enables swipe refresh. It then cancels the
        // search before reloading, so the full list takes the place of the search results.
        findViewById<CreateAdSelectedItemHeaderView>(R.id.headerView).cancelButton.clicks().subscribe {
            hideKB()
            findViewById<CreateAdSelectedItemHeaderView>(R.id.headerView).isHiddenCancel = true
            findViewById<CreateAdSelectedItemHeaderView>(R.id.headerView).content = ""
            findViewById<CreateAdSelectedItemHeaderView>(R.id.headerView).searchView.clearFocus()
            findViewById<RefreshRecycleView>(R.id.refreshLayout).isHiddenSwipeRefresh(false)
            selectProductViewModel.cancelSearch()
            selectProductViewModel.reLoadData()
        }.addTo()

        findViewById<CreateAdSelectedItemHeaderView>(R.id.headerView).searchView.bindTextChangeEvents.addTo()

        findViewById<CreateAdSelectedItemHeaderView>(R.id.headerView).searchView.searchKeyLiveData.observe(
            this,
            {
                // Cells are cleared on every key change. An empty key only hides the loading
                // footer, leaving the list empty until cancel or refresh reloads it. A non-empty
                // key stops any pending list load before the search starts.
                findViewById<RefreshRecycleView>(R.id.refreshLayout).removeAllCells()

                if (it.isNullOrEmpty()) {
                    findViewById<RefreshRecycleView>(R.id.refreshLayout).isHiddenLoadingStatus()
                } else {
                    findViewById<RefreshRecycleView>(R.id.refreshLayout).isHiddenLoadingStatus(false)
                    selectProductViewModel.cancelLoadProductList()
                    selectProductViewModel.search(it)
                }
            }
        )

        // A false flag opens ViewSelectedItemActivity with the selected products' models and the
        // ResultCallbackKey channel name, which the observer in initCommon listens on.
        findViewById<CreateAdSelectedItemHeaderView>(R.id.headerView).clickCallback = {
            if (!it) {
                startActivity<ViewSelectedItemActivity>(
                    "ResultCallbackKey" to "ResultCallbackKey",
                    "SELECTEDITEMKEY" to selectProductViewModel.selectedProductList.map { it.adProductModel }
                )
            }
        }

        // Select-all passes only the models of cells already loaded, so pages not yet fetched are
        // not included.
        findViewById<CreateAdSelectedItemHeaderView>(R.id.headerView).didSelectedAllCallback = {
            val cellList = findViewById<RefreshRecycleView>(R.id.refreshLayout).recyclerView.allCells
            val tempList = cellList.map { it.item as CreateAdProductModel }
            selectProductViewModel.onSelectAll(tempList.toMutableList())
        }

        // Empty search text reloads the normal list. Otherwise the current text is pushed into
        // publishSubject to run the search again.
        findViewById<RefreshRecycleView>(R.id.refreshLayout).getSwipeRefreshView()?.setOnRefreshListener {
            if (findViewById<CreateAdSelectedItemHeaderView>(R.id.headerView).searchView.text!!.isEmpty()) {
                selectProductViewModel.reLoadData()
            } else {
                selectProductViewModel.publishSubject.onNext(findViewById<CreateAdSelectedItemHeaderView>(R.id.headerView).searchView.text.toString())
            }
        }
        findViewById<RefreshRecycleView>(R.id.refreshLayout).recyclerView.setOnLoadMoreListener(
            object : OnLoadMoreListener {
                override fun onLoadMore() {
                    // The loading footer is shown before the next page is requested.
                    findViewById<RefreshRecycleView>(R.id.refreshLayout).isHiddenLoadingStatus(false)
                    selectProductViewModel.loadMoreData()
                }

                // Paging continues only while the view model reports hasNextPage.
                override fun shouldLoadMore(): Boolean {
                    return selectProductViewModel.hasNextPage
                }
            }
        )

        selectProductViewModel.getProducts().observe(
            this,
            {
                confirmCell(it)
            }
        )

        selectProductViewModel.changeProductModel.observe(
            this,
            {
                // An index of -1 means there is nothing to update.
                if (it.first == -1) {
                    return@observe
                }

                // The cell at the given index takes the new model, and only that row is redrawn.
                if (it.first <= findViewById<RefreshRecycleView>(R.id.refreshLayout).recyclerView.itemCount) {
                    val cell = findViewById<RefreshRecycleView>(R.id.refreshLayout).recyclerView.allCells[it.first]
                    cell.item = it.second
                    findViewById<RefreshRecycleView>(R.id.refreshLayout).notifyItemChanged(it.first)
                }
            }
        )

        selectProductViewModel.changeItemCount.observe(
            this,
            { count ->
                updateChangeItem(count)
            }
        )

        // Maps the view model's loading state onto the activity's loading indicator.
        selectProductViewModel.loadingStatus.observe(
            this,
            {
                when (it) {
                    is OutputProtocolType.Loading -> {
                        showLoading()
                    }
                    is OutputProtocolType.Success -> {
                        hideLoading()
                    }
                    is OutputProtocolType.Failure -> {
                        // On failure, the indicator, the loading footer and the swipe spinner are
                        // all hidden.
                        hideLoading()
                        findViewById<RefreshRecycleView>(R.id.refreshLayout).isHiddenLoadingStatus()
                        findViewById<RefreshRecycleView>(R.id.refreshLayout).isHiddenSwipeRefresh()

                        // A BTThrowable with messageId -1 shows the carousel description. A
                        // BTThrowable with any other id shows nothing. Any other throwable shows
                        // its message only when the message is non-null.
                        if (it.throwable is BTThrowable) {
                            val resId = (it.throwable as? BTThrowable)?.messageId
                            if (resId == -1) {
                                showMessageDialog(R.string.TXT_Promotion_Facebook_Ad_Create_Carousel_Desc)
                            }
                        } else {
                            it.throwable.message?.let { message ->
                                showMessageDialog(message)
                            }
                        }
                    }
                    else -> {}
                }
            }
        )
    }

    /**
     * Wraps each model in a cell whose selection callback forwards its position and item to
     * onChangeItem.
     */
    private fun confirmCell(items: List<CreateAdProductModel>) {
        val cells: MutableList<SimpleCell<*, *>> = mutableListOf()

        items.forEach {
            val cell = CreateAdProductItemCell(it)
            cell.didSelectedCallback = { position, item ->
                onChangeItem(position, item)
            }

            cells.add(cell)
        }

        // The second argument is whether the view model's offset is 1, which marks the first page.
        findViewById<RefreshRecycleView>(R.id.refreshLayout).setCells(cells, selectProductViewModel.offset == 1)
        // After the cells are set, the empty view is checked and both the swipe spinner and the
        // loading footer are hidden.
        findViewById<RefreshRecycleView>(R.id.refreshLayout).checkAndShowEmptyView()
        findViewById<RefreshRecycleView>(R.id.refreshLayout).isHiddenSwipeRefresh()
        findViewById<RefreshRecycleView>(R.id.refreshLayout).isHiddenLoadingStatus()
    }

    /**
     * Called with each count the view model emits; empty here.
     */
    open fun updateChangeItem(count : Int) {

    }

    /**
     * Called when a cell reports a selection change; empty here.
     */
    open fun onChangeItem(position : Int, item : CreateAdProductModel) {

    }

    /**
     * Called when the right toolbar action is tapped; empty here.
     */
    open fun onConfirmSelectItem() {

    }
}
