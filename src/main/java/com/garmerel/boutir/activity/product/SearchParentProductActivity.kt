/*
 * Lets the user search a parent group's products by keyword, tick some of them, and import the
 * ticked items. Each text change in the search field is debounced and starts a group search, and
 * the results are bound as selectable cells. Ticking or unticking a cell updates selectedProducts,
 * and that list alone decides whether the import button is enabled. Importing sends the chosen ids
 * as one comma-joined string. On success it posts a sticky event, returns RESULT_OK and finishes.
 * The composite disposable only ever holds the current search request.
 */
package com.garmerel.boutir.activity.product

import android.app.Activity
import android.os.Bundle
import android.view.View

import com.jakewharton.rxbinding4.widget.textChanges
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.product.cell.ProductNewCell
import com.garmerel.boutir.activity.product.models.ProductModel
import com.garmerel.boutir.app.App
import com.garmerel.boutir.app.EventConstant
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.manager.onImportItemsFromParent
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.onGroupSearchProduct
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.setHidden
import com.garmerel.boutir.utils.setTrackEvent
import com.garmerel.boutir.widget.theme.ThemeTextView

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.kotlin.plusAssign
import io.reactivex.rxjava3.kotlin.subscribeBy

import java.util.HashMap
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_search_parent_product.*

import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.startActivity

class SearchParentProductActivity: BasicActivity() {

    companion object {
        const val EXTRA_GROUP_NAME = "EXTRA_GROUP_NAME"
    }

    private lateinit var disposable: CompositeDisposable
    private var searchKey = ""
    /**
     * Stays empty when the extra is absent. It is sent as both "group_name" when searching and
     * "group" when importing.
     */
    private var mGroupName = ""
    private val selectedProducts = ArrayList<ProductModel>()

    // region Override
    override fun setLayout(): Int = R.layout.activity_search_parent_product

    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }

    override fun onDestroy() {
        // Clearing cancels any in-flight search. Disposing then makes any later addition be
        // disposed at once, so a late response cannot touch destroyed views.
        disposable.clear()
        disposable.dispose()
        super.onDestroy()
    }
    // endregion

    // region Init
    private fun initCommon() {
        disposable = CompositeDisposable()

        intent.getStringExtra(EXTRA_GROUP_NAME)?.let { mGroupName = it }

        recyclerView.setBackgroundResource(ColorUtils.shared.getThemeLightBg())
        recyclerLoadingView.visibility = View.GONE
        // The selection list is empty here, so the import button starts disabled.
        onUpdateImportButtonStatus()
    }

    private fun initEvent() {
        cancelView.setOnClickListener { finish() }

        importView.setOnClickListener { importItemFromParent() }

        // The debounce waits 400 ms after the last keystroke, so typing "shoe" quickly issues one
        // search. observeOn moves the emission back to the main thread, because debounce emits on
        // a background scheduler.
        searchView.editTextView
                .textChanges()
                .skip(1) // skip the initial emission
                .compose(provider.bindToLifecycle())
                .debounce(400, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .map { it.toString() }
                .subscribe{
                    // Cells are cleared on every change, including when the text becomes empty.
                    recyclerView.removeAllCells()

                    if(it.isNullOrEmpty()) {
                        // Cancels any pending search so its results cannot refill the list after
                        // the field was emptied.
                        disposable.clear()
                        return@subscribe
                    }

                    // Enterprise users record one tracking event per group they belong to.
                    if(App.me.isEnterpriseUser()) {
                        App.me.account?.groups?.forEach { groupName ->
                            setTrackEvent("SearchParentProduct_$groupName", "Item")
                        }
                    } else {
                        setTrackEvent("SearchParentProduct", "Item")
                    }

                    // The empty check runs on the untrimmed text, so "  shoe " becomes the keyword
                    // "shoe" and whitespace-only text searches with an empty keyword.
                    searchKey = it.trim().toString()
                    loadProducts()
                }
    }
    // endregion

    // region API
    private fun loadProducts() {
        // Drops the previous request, so only the latest keyword's response is ever bound.
        disposable.clear()

        val params: HashMap<String, String> = HashMap()
        params["group_name"] = mGroupName
        params["keyword"] = searchKey

        // The loading view is shown when the request is subscribed. It is hidden on both the error
        // path and the response path, and a response carrying a throwable shows its message
        // instead of binding.
        disposable += RxServiceFactory.shared
                .onGroupSearchProduct(mGroupName, params)
                .doOnSubscribe{ runOnUiThread { recyclerLoadingView.setHidden(false) } }
                .subscribeBy(
                        onError = {
                            recyclerLoadingView.setHidden(true)
                            it.message?.let { message -> showMessageDialog(message) }
                        },
                        onNext = { response ->
                            if (response.throwable != null) { showMessageDialog (response.throwable.message) }
                            else { response.results.bindProducts() }

                            recyclerLoadingView.setHidden(true)
                        }
                )
    }
    // endregion

    // region Bind
    private fun List<ProductModel>.bindProducts() {

        // An empty result takes the removeAllCells(true) path and adds no cells.
        if(this.isEmpty()) {
            recyclerView.removeAllCells(true)
            return
        }

        recyclerView.removeAllCells(false)

        val dataList: ArrayList<ProductNewCell> = ArrayList()

        this.forEach {
            val productCell = ProductNewCell(it)
            productCell.showShareButton = false
            productCell.showFullScreenButton = true
            productCell.onFullScreenBtnClicked = { product ->
                goToProductPhotoPage(product)
            }
            // Keeps selectedProducts and the cell's checked look in step, then redraws only that
            // cell.
            productCell.onCellSelected = { product, isSelect ->
                if(isSelect) {
                    select(product)
                    onUpdateCellState(productCell, true)
                } else {
                    unSelect(product)
                    onUpdateCellState(productCell, false)
                }
            }
            dataList.add(productCell)
        }

        recyclerView.addCells(dataList)
    }
    // endregion

    // region Update
    fun onUpdateCellState(cell: ProductNewCell, isSelected: Boolean = true) {
        var index = recyclerView.allCells.indexOf(cell)
        cell.isSelected = isSelected
        // Passing a payload asks the adapter for a partial rebind of just this row.
        recyclerView?.adapter?.notifyItemChanged(index, 1)
    }
    // endregion

    // region Actions
    private fun goToProductPhotoPage(product: ProductModel) {
        // Only the first photo is opened. Products without photos ignore the tap.
        if(product.itemPhotos.isNotEmpty()) {
            startActivity<ProductPhotoActivity>(
                    "EXTRA_IMAGE_URL" to product.itemPhotos[0],
                    "EXTRA_CAN_SHARE" to false,
                    "EXTRA_IS_SHOWN_DESCRIPTOIN" to true,
                    "EXTRA_IMAGE_DESCRIPTION" to (product.itemDescription ?: ""))
        }
    }

    fun select(product: ProductModel) {
        selectedProducts.add(product)
        onUpdateImportButtonStatus()
        hideKB()
    }

    fun unSelect(product: ProductModel) {
        // Removes the first element equal to the product.
        selectedProducts.remove(product)
        onUpdateImportButtonStatus()
        hideKB()
    }

    private fun onUpdateImportButtonStatus() {
        importView.isEnabled = selectedProducts.isNotEmpty()
    }

    private fun importItemFromParent() {

        // Guards the import even though the button is disabled while nothing is selected.
        if(selectedProducts.isEmpty()) {
            showMessageDialog(R.string.TXT_MULTIPLE_SELECT_NO_SELECTION_ERROR)
            return
        }

        setTrackEvent("ImportFromParentStore_$mGroupName", "Item")

        val params: HashMap<String, String> = HashMap()
        params["group"] = mGroupName
        // For example, ids "12" and "34" become "12,34".
        params["itemids"] = selectedProducts.joinToString(separator = ",") {
            it.itemId
        }

        showLoading()
        DataRepository.shared.onImportItemsFromParent(params) { throwable ->
            hideLoading()

            // non-error
            if(throwable?.localizedMessage == null) {
                // Success is any callback whose throwable, or its localized message, is null. The
                // event is posted sticky so subscribers registered afterwards still receive it.
                EventBus.getDefault().postSticky(EventConstant.ParentProductImported())
                setResult(Activity.RESULT_OK)
                finish()
                return@onImportItemsFromParent
            }

            // Failures keep the screen and the selection, so the user can retry.
            showMessageDialog(throwable.localizedMessage)

        }
    }
    // endregion
}
