/*
 * Shows the chosen products for a Facebook ad as a searchable list where each product can be
 * removed, then confirms the choice. Toolbar, search header and list events are forwarded to
 * CreateAdViewAllProductViewModel, and the list is rebuilt each time the view model's product
 * LiveData emits. Removals, selection counts and messages come back through the listAction
 * LiveData and update the list and label. On confirm, true is posted on LiveEventBus under the key
 * given in the launching intent.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd

import android.os.Bundle

import androidx.core.view.isVisible
import androidx.lifecycle.Observer

import com.jakewharton.rxbinding4.view.clicks
import com.jakewharton.rxbinding4.view.focusChanges
import com.jaychang.srv.kae.SimpleCell
import com.jeremyliao.liveeventbus.LiveEventBus
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.facebook.FaceBookAd.cells.CreateAdProductViewCell
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.CreateAdProductModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.viewModels.creation.CreateAdViewAllProductViewModel
import com.garmerel.boutir.utils.inject

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.kotlin.subscribeBy
import io.reactivex.rxjava3.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_create_ad_view_all_product.*

import org.koin.androidx.viewmodel.ext.android.viewModel

class CreateAdViewAllProductActivity: BasicActivity() {
    private val viewAllProductViewModel by viewModel<CreateAdViewAllProductViewModel>()
    /**
     * Read from the intent on first use; null when the launcher passed no "UpdateDataKey" extra.
     */
    private val updateDataKey: String? by lazy { intent.getStringExtra("UpdateDataKey") }

    override fun setLayout(): Int? = R.layout.activity_create_ad_view_all_product

    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }

    private fun initCommon() {
        headerView.isHiddenFeatureView = true
    }

    private fun initEvent() {
        toolbar.leftIconView.clicks().subscribeBy {
            finish()
        }.addTo()

        // The view model confirms the items before anything else; finish() sits inside the let, so
        // with no key the screen stays open, while an empty key finishes without posting.
        toolbar.rightTextView.clicks().subscribeBy {
            viewAllProductViewModel.onConfirmItems()
            updateDataKey?.let { key ->
                if (key.isNotEmpty()) {
                    LiveEventBus.get(key, Boolean::class.java).post(true)
                }
                finish()
            }
        }.addTo()

        // The cancel button is visible only while the search field holds focus.
        headerView.searchView.focusChanges().subscribe {
            headerView.cancelButton.isVisible = it
        }.addTo()

        // Hides the keyboard, clears the text and focus, then asks the view model to restore the
        // unfiltered list.
        headerView.cancelButton.clicks().subscribe {
            hideKB()
            headerView.isHiddenCancel = true
            headerView.content = ""
            headerView.searchView.clearFocus()
            viewAllProductViewModel.onReSetData()
        }.addTo()

        headerView.searchView.bindTextChangeEvents.addTo()

        // An empty key makes no call, so the list is restored only through the cancel button.
        headerView.searchView.searchKeyLiveData.observe(this, Observer {
            if (it.isNotEmpty()) viewAllProductViewModel.onSearch(it)
        })

        viewAllProductViewModel.getProducts().observe(this, Observer {
            confirmCell(it)
        })

        viewAllProductViewModel.listAction.observe(this, Observer {
            when (it) {
                is CreateAdViewAllProductViewModel.ListAction.Removed -> {
                    recycleView.removeCell(it.index)
                    // Refresh the positions of the cells following the removed one
                    val changeSize = recycleView.allCells.size - it.index
                    // Example: with 5 cells and index 1 removed, 4 cells remain and changeSize is
                    // 3, so positions 1 to 3 are rebound.
                    recycleView.adapter?.notifyItemRangeChanged(it.index, changeSize)

                    // The count shown is the number of cells left after the removal.
                    messageLabel.text = getString(R.string.TXT_MULTIPLE_SELECT_SELECTED).inject(
                        hashMapOf("count" to recycleView.allCells.size.toString())
                    )
                }

                is CreateAdViewAllProductViewModel.ListAction.ShowMessage -> {
                    // Only msgId -1 is handled; any other id shows nothing.
                    when (it.msgId) {
                        -1 -> {
                            // The dialog names the ad type and the protocol's minimum item count.
                            val type = if (viewAllProductViewModel.createAdProtocol.isCarouselType) {
                                getString(R.string.TXT_Promotion_Facebook_Ad_Create_Type_Carousel)
                            } else {
                                getString(R.string.TXT_Promotion_Facebook_Ad_Create_Type_Dynamic)
                            }
                            val message = getString(R.string.TXT_Facebook_Create_Detail_Ad_Dynamic_Product_Count_Checking).inject(
                                hashMapOf(
                                    "adType" to type,
                                    "count" to viewAllProductViewModel.createAdProtocol.minAdItemCount.toString()
                                )
                            )
                            showMessageDialog(message)
                        }
                    }
                }

                is CreateAdViewAllProductViewModel.ListAction.UpdateSelectCount -> {
                    messageLabel.text = getString(R.string.TXT_MULTIPLE_SELECT_SELECTED).inject(
                        hashMapOf("count" to it.count.toString())
                    )
                }
            }
        })
    }

    private fun confirmCell(items: List<CreateAdProductModel>) {
        // fromArray gets the whole list as a single item, so map builds every cell in one pass on
        // the io thread before the main thread swaps them in.
        Observable.fromArray(items)
            .map {
                createCells(it)
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(provider.bindToLifecycle())
            .subscribeBy(
                onError = {
                    recycleView.removeAllCells()
                },
                onNext = {
                    recycleView.removeAllCells()
                    recycleView.addCells(it)
                }
            ).addTo()
    }

    private fun createCells(items: List<CreateAdProductModel>): List<SimpleCell<*>> {
        val cells = mutableListOf<SimpleCell<*>>()

        for (product in items) {
            val cell = CreateAdProductViewCell(product)
            // Edit controls show only when the protocol allows editing products.
            cell.isHiddenEdit = !viewAllProductViewModel.createAdProtocol.isEditItemProduct
            cell.isChangeRemove = true
            // The cell reports its index and model, and the view model handles the removal.
            cell.removeCallback = { index, item ->
                viewAllProductViewModel.onRemoveItem(index, item)
            }
            cells.add(cell)
        }

        return cells
    }
}
