/*
 * Shows a group's parent-store products so the user can pick several and import them. Filter
 * values come in as intent extras and can be replaced by a result on request code 1; each
 * replacement resets the selection and paging, then reloads. Each loaded page becomes
 * ProductNewCell rows, and their selection callbacks feed selectedProducts. That list sets the
 * toolbar title, the select-all label and whether importView is enabled. Import sends either
 * explicit item ids or, in select-all mode, only the group and filters, then posts a sticky event
 * and returns RESULT_OK.
 */
package com.garmerel.boutir.activity.product

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import com.garmerel.boutir.R
import com.garmerel.boutir.Request
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.product.cell.ProductNewCell
import com.garmerel.boutir.activity.product.models.ProductModel
import com.garmerel.boutir.app.EventConstant
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.manager.onImportItemsFromParent
import com.garmerel.boutir.manager.pageLoadSize
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.onGroupSearchProduct
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.inject
import com.garmerel.boutir.utils.setTrackEvent
import io.reactivex.rxjava3.kotlin.subscribeBy
import kotlinx.android.synthetic.main.activity_multi_select_parent_product.*
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult

class MultiSelectParentProductActivity: BasicActivity() {

    /**
     * Products chosen across all loaded pages. Page loads match entries by itemId, but unSelect
     * removes them by object equality.
     */
    private val selectedProducts = mutableListOf<ProductModel>()
    /**
     * While true, every newly loaded page is marked selected and added here, and import leaves out
     * itemids.
     */
    private var isSelectedAll = false
    private var mGroupName = ""
    private var mCategoryKey: String = ""
    private var mCatSelectedIndex: Int = 0
    private var mPriceSelectedIndex: Int = 0
    /**
     * -1 means no bound; a -1 min or max is left out of both the load and import parameters.
     */
    private var mPriceMin: Int = -1
    private var mPriceMax: Int = -1
    /**
     * Page counter read only by onConfirmCell: 0 makes setCells replace the rows, any other value
     * appends to them.
     */
    private var offset: Int = 0
    /**
     * Paging cursor from the last response, empty for the first page; hasMoreData is true only
     * after a response returns a non-empty cursor.
     */
    private var mCursor: String = ""
    private var hasMoreData: Boolean = false

    companion object {
        const val EXTRA_CAT_FILTER_POSITION = "EXTRA_CAT_FILTER_POSITION"
        const val EXTRA_PRICE_FILTER_POSITION = "EXTRA_PRICE_FILTER_POSITION"
        const val EXTRA_PRICE_MIN = "EXTRA_PRICE_MIN"
        const val EXTRA_PRICE_MAX = "EXTRA_PRICE_MAX"
        const val EXTRA_GROUP_NAME = "EXTRA_GROUP_NAME"
        const val EXTRA_CAT_KEY = "EXTRA_CAT_KEY"
    }

    override fun setLayout(): Int? = R.layout.activity_multi_select_parent_product

    override fun onBindView(savedInstanceState: Bundle?) {
        // initCommon reads the extras and already starts the first load before initEvent attaches
        // the listeners.
        initCommon()
        initEvent()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume so the badge matches the current filters.
        countFilter()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            1 -> { // from filter
                // This branch checks for result code 1, not Activity.RESULT_OK (which is -1), so
                // the filter screen must return exactly 1.
                if (resultCode == 1) {
                    if (data != null) {
                        mCatSelectedIndex = data.getIntExtra(
                            EXTRA_CAT_FILTER_POSITION,
                            0
                        )
                        mPriceSelectedIndex = data.getIntExtra(
                            EXTRA_PRICE_FILTER_POSITION,
                            0
                        )

                        mPriceMin = data.getIntExtra(EXTRA_PRICE_MIN, -1)
                        mPriceMax = data.getIntExtra(EXTRA_PRICE_MAX, -1)
                        // String extras overwrite a value only when present; a missing group name
                        // keeps the previous one, while missing ints fall back to 0 or -1.
                        data.getStringExtra(EXTRA_GROUP_NAME)?.let { mGroupName = it }
                        data.getStringExtra(EXTRA_CAT_KEY)?.let { mCategoryKey = it }

                        // reset clears the selection, empties the cursor and sets offset to 0, so
                        // the new query fetches the first page and replaces the rows.
                        reset()
                        onLoadProducts()
                    }
                }
            }
            Request.REQUEST_SEARCH_PARENT_PRODUCT -> {
                // A successful pick on the search screen also closes this screen and passes
                // RESULT_OK on to the caller.
                if (resultCode == Activity.RESULT_OK) {
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            }
        }
    }

    private fun initCommon() {
        mCatSelectedIndex = intent.getIntExtra(EXTRA_CAT_FILTER_POSITION, 0)
        mPriceSelectedIndex = intent.getIntExtra(EXTRA_PRICE_FILTER_POSITION, 0)
        mPriceMin = intent.getIntExtra(EXTRA_PRICE_MIN, -1)
        mPriceMax = intent.getIntExtra(EXTRA_PRICE_MAX, -1)
        mGroupName = intent.getStringExtra(EXTRA_GROUP_NAME) ?: ""
        mCategoryKey = intent.getStringExtra(EXTRA_CAT_KEY) ?: ""
        updateActionButtons()
        refreshBaseView.setBackgroundResource(ColorUtils.shared.getThemeLightBg())
        refreshBaseView.recyclerView.useLinearVerticalMode()
        refreshBaseView.setUpCustomerEmptyView(R.layout.cell_empty_search_result)
        refreshBaseView.isHiddenLoadingStatus(true)
        // Pull-to-refresh is off, so new pages arrive only through load-more or a filter change.
        refreshBaseView.onRefreshEnabled(false)

        onLoadProducts()
    }

    private fun initEvent() {
        toolbar.leftIconView.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                finish()
            }

        })
        toolbar.rightIconView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                startActivityForResult<SearchParentProductActivity>(
                    Request.REQUEST_SEARCH_PARENT_PRODUCT,
                    EXTRA_GROUP_NAME to mGroupName
                )
            }

        })
        selectAllView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                onHandleSelectAction()
            }

        })

        filterButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                finish()
            }

        })

        importView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                importItemFromParent()
            }


        })

        refreshBaseView.recyclerView.setOnLoadMoreListener(object : com.jaychang.srv.OnLoadMoreListener {
            override fun onLoadMore() {
                // Raising offset makes the next page append. shouldLoadMore reads hasMoreData,
                // which onLoadProducts clears before each request, so a second request cannot
                // start until a response brings a cursor.
                offset += 1
                onLoadProducts()
            }

            override fun shouldLoadMore(): Boolean = hasMoreData
        })
    }

    private fun countFilter() {
        // One point for a non-empty category key and one for a non-zero price index; min and max
        // alone add nothing. Example: category set and price index 2 gives "2"; neither set hides
        // the badge.
        var count = 0
        if (mCategoryKey != "") count += 1
        if (mPriceSelectedIndex != 0) count += 1

        filterCountView.text = count.toString()

        val shape = GradientDrawable()
        shape.cornerRadius = 30f
        shape.setColor(
            ColorUtils.shared.queryThemePrimaryColor(
                this@MultiSelectParentProductActivity
            )
        )
        filterCountView.background = shape

        if (count > 0)
            filterCountView.visibility = View.VISIBLE
        else
            filterCountView.visibility = View.GONE
    }

    // region Load Data
    private fun onLoadProducts() {
        // Group name and category key are always sent, even when empty.
        val filter: HashMap<String, String> = hashMapOf(
            "group_name" to mGroupName,
            "category_key" to mCategoryKey
        )

        if (mPriceMin != -1) filter["price_range_min"] = mPriceMin.toString()
        if (mPriceMax != -1) filter["price_range_max"] = mPriceMax.toString()
        // hits is the page size; an empty cursor asks for the first page.
        filter["hits"] = pageLoadSize.toString()
        filter["cursor"] = mCursor
        hasMoreData = false

        refreshBaseView.isHiddenLoadingStatus(false)
        val observable = RxServiceFactory.shared.onGroupSearchProduct(mGroupName, filter)
        observable.subscribeBy(
            onError = {
                refreshBaseView.isHiddenLoadingStatus()
                it.message?.let { it1 -> showMessageDialog(it1) }
            },
            onNext = {
                if (it.throwable != null) {
                    // An error carried inside onNext shows a dialog and leaves hasMoreData false,
                    // so paging stops.
                    showMessageDialog(it.throwable?.message.orEmpty())
                } else {
                    // An empty cursor marks the last page.
                    hasMoreData = it.cursor.isNotEmpty()
                    mCursor = it.cursor
                    onConfirmCell(it.results)
                }
                refreshBaseView.isHiddenLoadingStatus()
            }
        ).addTo()
    }
    // end region

    private fun onConfirmCell(products: List<ProductModel>) {
        val cells = mutableListOf<ProductNewCell>()
        // In select-all mode each product counts as selected and is added unless its itemId is
        // already stored. Otherwise a row is selected only if its itemId is already stored, so
        // choices carry over when rows are rebuilt.
        if (products.isNotEmpty()) {
            products.forEach {
                var selected = false

                if (isSelectedAll) {
                    if (selectedProducts.filter { item -> item.itemId == it.itemId }.isEmpty()) {
                        selectedProducts.add(it)
                    }
                    selected = true
                } else if (selectedProducts.isNotEmpty()) {
                    selected = selectedProducts.filter { item -> item.itemId == it.itemId }.isNotEmpty()
                }

                val cell = ProductNewCell(it)
                cell.isSelected = selected
                cell.showShareButton = false
                cell.showFullScreenButton = true

                cell.onFullScreenBtnClicked = {
                    if (it.itemPhotos.isNotEmpty()) {
                        startActivity<ProductPhotoActivity>(
                            "EXTRA_IMAGE_URL" to it.itemPhotos[0],
                            "EXTRA_CAN_SHARE" to false,
                            "EXTRA_IS_SHOWN_DESCRIPTOIN" to true,
                            "EXTRA_IMAGE_DESCRIPTION" to (it.itemDescription ?: "")
                        )
                    }
                }

                cell.onCellSelected = { cellObj, isSelected ->
                    if (isSelected) {
                        select(cellObj)
                        onUpdateCellState(cell, true)
                    } else {
                        unSelect(cellObj)
                        onUpdateCellState(cell, false)
                    }
                }
                cells.add(cell)
            }
        }

        // Replaces the rows when offset is 0 and appends them otherwise, then shows the empty view
        // when no rows are left.
        refreshBaseView.setCells(cells, offset == 0)
        refreshBaseView.checkAndShowEmptyView()
    }

    private fun reset() {
        // isSelectedAll is not cleared here, so the next load is auto-selected when select-all is
        // on.
        selectedProducts.clear()
        updateActionButtons()
        updateToolbarTitle()

        refreshBaseView.removeAllCells()

        offset = 0
        mCursor = ""
    }

    private fun updateToolbarTitle() {
        // Example: three selected outside select-all mode injects "3" as the count placeholder
        // into the selected-count string.
        if (selectedProducts.size > 0) {
            if (isSelectedAll) {
                toolbar.setTitle(R.string.TXT_APP_Selected_All)
            } else {
                val title = getString(R.string.TXT_MULTIPLE_SELECT_SELECTED)
                val message = title.inject(hashMapOf("count" to selectedProducts.size.toString()))
                toolbar.setTitle(message)
            }
        } else {
            toolbar.setTitle(R.string.TXT_MULTIPLE_SELECT_TITLE)
        }

        // Also keeps importView's enabled state in step with the list.
        updateActionButtons()
    }

    fun onUpdateCellState(cell: ProductNewCell, isSelected: Boolean = true) {
        // indexOf returns -1 if the cell is no longer in allCells.
        val position = refreshBaseView.recyclerView.allCells.indexOf(cell)
        cell.isSelected = isSelected
        refreshBaseView.notifyItemChanged(position)
    }

    private fun updateActionButtons() {
        importView.isEnabled = selectedProducts.isNotEmpty()
    }

    private fun setToolbarRightTextView() {
        if (isSelectedAll) {
            selectAllView.text = resources.getText(R.string.TXT_APP_Clear_All)
        } else {
            selectAllView.text = resources.getText(R.string.TXT_APP_Select_All)
        }
    }

    fun select(product: ProductModel){
        // Appends with no duplicate check and leaves isSelectedAll as it is.
        selectedProducts.add(product)
        updateToolbarTitle()
    }

    fun unSelect(product: ProductModel) {
        selectedProducts.remove(product)
        // Removing any product leaves select-all mode, so import then sends explicit itemids and
        // new pages are no longer auto-selected.
        isSelectedAll = false

        updateToolbarTitle()
        setToolbarRightTextView()
    }

    private fun onHandleSelectAction() {
        // The list is rebuilt from scratch each time.
        selectedProducts.clear()

        if (!isSelectedAll) {
            // Turning select-all on adds every loaded item to selectedProducts but marks a cell
            // selected only when its item.isAdded is false.
            refreshBaseView.recyclerView.allCells.forEach { item ->
                (item as? ProductNewCell)?.let {
                    it.isSelected = !it.item.isAdded
                    selectedProducts.add(it.item)
                }
            }
        } else {
            // Turning select-all off leaves selectedProducts empty and clears every cell's mark.
            refreshBaseView.recyclerView.allCells.forEach { item ->
                (item as? ProductNewCell)?.let {
                    it.isSelected = false
                }
            }
        }

        isSelectedAll = !isSelectedAll

        setToolbarRightTextView()
        refreshBaseView.notifyDataSetChanged()
        updateActionButtons()
        updateToolbarTitle()
    }

    private fun importItemFromParent() {
        if (selectedProducts.isEmpty()) {
            showMessageDialog(R.string.TXT_MULTIPLE_SELECT_NO_SELECTION_ERROR)
        } else {
            setTrackEvent("ImportFromParentStore_$mGroupName", "Item")

            val param = hashMapOf<String, String>(
                "group" to mGroupName
            )

            // In select-all mode itemids is omitted, so the group, category and price bounds alone
            // define what is imported. Otherwise ids are comma-joined, e.g. "a1" and "b2" give
            // "a1,b2".
            if (!isSelectedAll) {
                param["itemids"] = selectedProducts.joinToString(",") {
                    it.itemId
                }
            }

            param["cat"] = mCategoryKey

            if (mPriceMin != -1) param["price_range_min"] = mPriceMin.toString()
            if (mPriceMax != -1) param["price_range_max"] = mPriceMax.toString()

            showLoading()
            DataRepository.shared.onImportItemsFromParent(param) {
                hideLoading()

                // A non-null localizedMessage means failure: show it and stay on this screen.
                if (it?.localizedMessage != null) {
                    showMessageDialog(it.localizedMessage)
                } else {
                    // Posted sticky, so a subscriber that registers after this screen closes still
                    // receives it.
                    EventBus.getDefault().postSticky(EventConstant.ParentProductImported())
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            }
        }
    }
}
