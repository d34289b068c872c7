/*
 * Lets the user pick several products from a paged list or from search results and apply publish,
 * unpublish or delete to all of them at once. The selection lives in selectedProducts and is
 * matched by itemId. onConfirmCell builds cells from each response and marks the ones already
 * selected. Tapping a cell toggles its membership, and onUpdateActionStatus then refreshes the
 * buttons and the count. Paging is driven by offsetData, hasNextPage and the load-more listener,
 * while a search makes one unpaged request flagged by isLoadDataForSearch. A successful batch
 * action posts a sticky product-list update event and closes the screen.
 */
package com.garmerel.boutir.activity.product

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import com.jakewharton.rxbinding4.widget.editorActionEvents
import com.jakewharton.rxbinding4.widget.textChanges
import com.jaychang.srv.OnLoadMoreListener
import com.jaychang.srv.SimpleCell
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.product.cell.ProductNewCell
import com.garmerel.boutir.activity.product.models.ProductModel
import com.garmerel.boutir.app.App
import com.garmerel.boutir.app.EventConstantForProduct
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.manager.deleteProduct
import com.garmerel.boutir.manager.getAccountItems
import com.garmerel.boutir.manager.onModifySellingItems
import com.garmerel.boutir.manager.pageLoadSize
import com.garmerel.boutir.manager.searchProduct
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.inject
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.activity_multi_edit_product.*
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.startActivityForResult
import java.util.concurrent.TimeUnit

class MultiEditProductActivity : BasicActivity() {

    override fun setLayout(): Int? = R.layout.activity_multi_edit_product

    /**
     * 1-based page number. onLoadProduct turns it into an offset of (offsetData - 1) *
     * pageLoadSize, so page 3 with a pageLoadSize of 20 requests offset 40. The value 1 also tells
     * setCells that this is the first page.
     */
    private var offsetData: Int = 1
    /**
     * Read by shouldLoadMore. onLoadProduct clears it before each request and sets it from the
     * response cursor, and search results set it to false.
     */
    private var hasNextPage: Boolean = true
    /**
     * True while search results are shown, so pull-to-refresh only dismisses its spinner instead
     * of reloading account items. Reset to false when the search text becomes empty.
     */
    private var isLoadDataForSearch: Boolean = false
    /**
     * Holds products chosen across pages and searches. Entries are compared by itemId, so a
     * product stays selected when its cell is rebuilt from a new response.
     */
    var selectedProducts = mutableListOf<ProductModel>()

    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
    ) {
        super.onActivityResult(requestCode, resultCode, data)

        // Request code 1 matches the launch from viewButton, which sends the selection under the
        // same "SELECTEDITEMKEY" extra.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            val resultSelectedItems = data?.getSerializableExtra("SELECTEDITEMKEY") as? List<*>
            // If an empty list comes back, the current selection is left untouched.
            if (resultSelectedItems != null && resultSelectedItems.isEmpty()) {
                return
            }

            // Replaces the whole selection with the returned list, then re-marks the loaded cells
            // and refreshes the buttons.
            selectedProducts.clear()
            resultSelectedItems!!.forEach { selectedProducts.add(it as ProductModel) }
            onUpdateCellState()
            onUpdateActionStatus()
        }
    }

    private fun initCommon() {
        rootView.setBackgroundResource(ColorUtils.shared.getThemeLightBg())
        refreshBaseView.setBackgroundResource(ColorUtils.shared.getThemeLightBg())
        refreshBaseView.recyclerView.useLinearVerticalMode()
        refreshBaseView.setUpCustomerEmptyView(R.layout.cell_empty_search_result)
        // Called with false before the first onLoadProduct; the response callback calls it again
        // with no argument.
        refreshBaseView.isHiddenSwipeRefresh(false)

        refreshBaseView.isHiddenLoadingStatus(true)
        searchTextView.isHiddenCleanButton = true

        // Runs while the selection is empty, so the action buttons start disabled and grey and the
        // count reads zero.
        onUpdateActionStatus()
        onLoadProduct()

        // Child stores cannot publish or unpublish products
        App.me.account.let {
            if (it != null) {
                if (it.isChildStore) {
                    publishButton.visibility = View.GONE
                    unPublishButton.visibility = View.GONE
                }
            }
        }
    }

    private fun initEvent() {
        toolbar.leftIconView.setOnClickListener {
            finish()
        }
        cancelButton.setOnClickListener {
            // Clearing the text returns the screen to page 1 of the account item list.
            searchTextView.getEditTextView().setText("")
            hideKB()
            it.visibility = View.GONE
            refreshBaseView.isHiddenSwipeRefresh(false)
            offsetData = 1
            onLoadProduct()
        }

        publishButton.setOnClickListener {
            callService(MutipleEditActionType.publish)
        }

        unPublishButton.setOnClickListener {
            callService(MutipleEditActionType.unpublish)
        }

        deleteButton.setOnClickListener {
            callService(MutipleEditActionType.delete)
        }

        viewButton.setOnClickListener {
            // checkDate shows an error dialog and blocks the launch when nothing is selected.
            if (checkDate()) {
                // show View Selected Products screen
                startActivityForResult<ViewSelectedItemActivity>(1, "SELECTEDITEMKEY" to this.selectedProducts)
            }
        }

        // Watch return key action
        searchTextView.getEditTextView().editorActionEvents().subscribe { event ->
            if (event.actionId == EditorInfo.IME_ACTION_SEARCH) {
                hideKB()
            }
        }.addTo()

        // textChanges emits the current text as soon as it is subscribed, and skip(3) drops the
        // first three emissions. debounce waits for a 400 ms pause in typing. observeOn moves the
        // result back to the main thread because debounce delivers it on another scheduler.
        searchTextView.getEditTextView().textChanges().skip(3).debounce(400, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread())
            .map { it.toString() }
            .compose(provider.bindToLifecycle<String>())
            .subscribe { text ->
                if (text.isEmpty()) {
                    // Empty text only clears the search flag; the shown list stays until the user
                    // refreshes or cancels.
                    isLoadDataForSearch = false
                    return@subscribe
                }
                cancelButton.visibility = View.VISIBLE
                // The old cells are removed and offsetData is reset, so the search results replace
                // the paged list instead of being appended to it.
                refreshBaseView.removeAllCells(false)
                offsetData = 1
                if (cancelButton.visibility == View.GONE) {
                    cancelButton.visibility = View.GONE
                }

                onSearchProduct(text.toString().trim())
            }.addTo()

        refreshBaseView.getSwipeRefreshView()?.setOnRefreshListener {
            // While search results are shown, refreshing only hides the spinner.
            if (isLoadDataForSearch) {
                refreshBaseView.isHiddenSwipeRefresh()
                return@setOnRefreshListener
            }
            refreshBaseView.isHiddenSwipeRefresh(false)
            offsetData = 1
            onLoadProduct()
        }
        refreshBaseView.recyclerView.setOnLoadMoreListener(object : OnLoadMoreListener {
            // This is false while a page request is in flight, because onLoadProduct clears
            // hasNextPage first.
            override fun shouldLoadMore(): Boolean = hasNextPage
            override fun onLoadMore() {
                refreshBaseView.isHiddenLoadingStatus(false)
                offsetData += 1
                onLoadProduct()
            }
        })
    }

    private fun onLoadProduct() {
        val requestParams = HashMap<String, String>().apply {
            this["hits"] = pageLoadSize.toString()
            val offset = (offsetData - 1) * pageLoadSize
            this["offset"] = offset.toString()
        }

        // Clearing this before the request stops the load-more listener from firing again until
        // the response arrives.
        hasNextPage = false
        DataRepository.shared.getAccountItems(requestParams) { response, _ ->
            if (offsetData == 1) {
                refreshBaseView.isHiddenSwipeRefresh()
            } else {
                refreshBaseView.isHiddenLoadingStatus()
            }

            // An error is shown, but the response results are still handed to onConfirmCell.
            response.throwable?.let { e ->
                showMessageDialog(e.message)
            }
            // More pages exist only when the response cursor is non-empty.
            hasNextPage = response.cursor.isNotEmpty()
            onConfirmCell(response.results)
        }
    }

    /**
     * Use Search Product API
     * @param searchText String
     */
    private fun onSearchProduct(searchText: String) {
        isLoadDataForSearch = true

        refreshBaseView.isHiddenLoadingStatus(false)

        val requestParams = HashMap<String, String>().apply {
            // Searches include drafts and, when an account is signed in, are scoped to its user
            // id.
            this["draft"] = "1"
            this["query"] = searchText

            App.me.account?.let {
                this["userid"] = it.id
            }
        }
        DataRepository.shared.searchProduct(requestParams) { response ->
            refreshBaseView.isHiddenLoadingStatus()
            response.throwable?.let { e ->
                showMessageDialog(e.message)
            }
            // Search results come as one batch, so load-more is turned off.
            hasNextPage = false
            onConfirmCell(response.results)
        }
    }

    /**
     * Builds the product cells, marking those already selected, and loads them into refreshBaseView
     * @param products List<ProductModel>
     */
    private fun onConfirmCell(products: List<ProductModel>) {
        val confirmCells = mutableListOf<SimpleCell<*, *>>()

        // Each product is looked up by itemId in a snapshot copy of the selection, so the cell
        // starts in the right state.
        products.forEach { product ->
            val selectedProduct = selectedProducts.toList().find { p ->
                p.itemId == product.itemId
            }

            // Make sure that each cell has a corresponding status
            val isSelectedProduct = selectedProduct?.let { true } ?: false
            val isSelected = if (isSelectedProduct) true else false

            val cell = ProductNewCell(product).apply {
                this.isSelected = isSelected
                this.showShareButton = false
                this.showFullScreenButton = false
            }

            cell.apply {
                // A tap removes the stored entry with the same itemId if there is one, otherwise
                // it adds the tapped product. Either way the cell is redrawn and the buttons and
                // count are updated.
                onCellSelected = { data, _ ->
                    val isAlreadySelected = selectedProducts.toList().find { it.itemId == data.itemId }
                    if (isAlreadySelected != null) {
                        selectedProducts.remove(isAlreadySelected)
                        onUpdateCellState(cell, false)
                    } else {
                        selectedProducts.add(data)
                        onUpdateCellState(cell, true)
                    }
                    onUpdateActionStatus()
                }
            }
            confirmCells.add(cell)
        }
        // The flag is true for the first page and for search results, since the search handler
        // resets offsetData to 1.
        refreshBaseView.setCells(confirmCells, offsetData == 1)
        refreshBaseView.checkAndShowEmptyView()
    }

    /**
     * Update the selection status of the cell
     */
    fun onUpdateCellState(cell: ProductNewCell, isSelected: Boolean = true) {
        // Finds the row by the cell's position in allCells and redraws only that row.
        val index = refreshBaseView.recyclerView.allCells.indexOf(cell)
        cell.isSelected = isSelected
        refreshBaseView.notifyItemChanged(index)
    }

    /**
     * Update the action button if the product be selected
     */
    fun onUpdateActionStatus() {
        // Any non-empty selection enables all four actions; an empty one disables and greys them.
        val isEnable = selectedProducts.toList().isNotEmpty()

        publishButton.isEnabled = isEnable
        unPublishButton.isEnabled = isEnable
        deleteButton.isEnabled = isEnable
        viewButton.isEnabled = isEnable

        // The selection size fills the template's "count" placeholder.
        selectedCountView.text = getString(R.string.TXT_Promotion_Campaign_Seasonal_Member_Count).inject(hashMapOf("count" to selectedProducts.size.toString()))

        val grayColor = ColorUtils.shared.getColor(this, R.color.COLOR_Main_Grey_AD)
        val themeColor = ColorUtils.shared.queryMainBlueTextColor(context = this)
        if (isEnable) {
            publishButton.setTextColor(themeColor)
            unPublishButton.setTextColor(themeColor)
            deleteButton.setTextColor(ColorUtils.shared.getColor(this, R.color.COLOR_Action_Red))
            viewButton.setTextColor(ColorUtils.shared.queryThemePrimaryColor(this))
        } else {
            publishButton.setTextColor(grayColor)
            unPublishButton.setTextColor(grayColor)
            deleteButton.setTextColor(grayColor)
            viewButton.setTextColor(grayColor)
        }
    }

    /**
     * Used after returning from ViewSelectedItemActivity, where items may have been deselected. It
     * re-checks every loaded cell against the new selection and redraws the whole list.
     */
    private fun onUpdateCellState() {
        val cells = refreshBaseView.recyclerView.allCells
        cells.forEach { cell ->
            if (cell is ProductNewCell) {
                val isFounded = selectedProducts.find { it.itemId == cell.item.itemId }
                cell.isSelected = isFounded != null
            }
        }
        refreshBaseView.notifyDataSetChanged()
    }

    /**
     * Check if something has been selected.
     * @return Boolean
     */
    private fun checkDate(): Boolean {
        if (selectedProducts.isEmpty()) {
            showMessageDialog(R.string.TXT_MULTIPLE_SELECT_NO_SELECTION_ERROR)
            return false
        }
        return true
    }

    /**
     * Every action asks for confirmation first. Delete calls deleteProduct; publish and unpublish
     * add an "action" param from the type's identity and call onModifySellingItems.
     */
    private fun callService(editActionType: MutipleEditActionType) {
        if (!checkDate()) return

        val requestParams = HashMap<String, String>().apply {
            // Ids are joined with commas, so three selected items give something like "a,b,c".
            val selectedProductsItemsIds = selectedProducts.joinToString(",") { it.itemId }
            this["item_ids"] = selectedProductsItemsIds
        }

        if (editActionType == MutipleEditActionType.delete) {
            showMessageDialog(
                R.string.TXT_Confirm,
                R.string.TXT_APP_Cancel,
                R.string.TXT_MULTIPLE_SELECT_DELETE_DESCRIPTION,
                completion = { isOK ->
                    if (isOK) {
                        showLoading()
                        DataRepository.shared.deleteProduct(requestParams) { e ->
                            hideLoading()
                            // When the error has a localized message, it is shown and the screen
                            // stays open.
                            if (e != null) {
                                e.localizedMessage?.let {
                                    showMessageDialog(it)
                                    return@deleteProduct
                                }
                            }

                            // The event is posted sticky so a product-list screen that subscribes
                            // later still receives it, and then this screen closes.
                            EventBus.getDefault().postSticky(EventConstantForProduct.OnUpdateProductList(true))
                            finish()
                        }
                    }
                }
            )
        } else {
            requestParams["action"] = editActionType.identity

            // Product Multi-Select edit
            var popTitle = getString(R.string.TXT_Product_Mutiple_Edit_Publish_Alert_Title).inject(
                hashMapOf("count" to selectedProducts.size.toString())
            )

            // The title defaults to the publish wording and is replaced for unpublish, both with
            // the selected count filled in.
            if (editActionType == MutipleEditActionType.unpublish) {
                popTitle = getString(R.string.TXT_Product_Mutiple_Edit_unPublish_Alert_Title).inject(
                    hashMapOf("count" to selectedProducts.size.toString())
                )
            }

            showMessageDialog(
                R.string.TXT_Confirm,
                R.string.TXT_APP_Cancel,
                popTitle,
                completion = { isOK ->
                    if (isOK) {
                        showLoading()
                        DataRepository.shared.onModifySellingItems(requestParams) { e ->
                            hideLoading()

                            if (e != null) {
                                e.localizedMessage?.let {
                                    showMessageDialog(it)
                                    return@onModifySellingItems
                                }
                            }

                            EventBus.getDefault().postSticky(EventConstantForProduct.OnUpdateProductList(true))
                            finish()
                        }
                    }
                }
            )
        }
    }
}
