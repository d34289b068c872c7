/*
 * Lets the user choose options for one campaign product and returns the choice to the screen that
 * opened it. Intent extras supply a section and item position, a serialized option model and an
 * event-bus key, and the model is handed to the view model. Each emission of the view model's
 * dataSource rebuilds the list. Cell callbacks push into the view model's subjects, which this
 * screen subscribes to and routes back to the view model's handlers. Confirming, or choosing to
 * save when leaving with unsaved changes, posts the position, model and option status under the
 * key, then finishes.
 */
package com.garmerel.boutir.activity.promotion.Campaign

import android.os.Bundle
import com.jaychang.srv.SimpleCell
import com.jaychang.srv.SimpleRecyclerView
import com.jeremyliao.liveeventbus.LiveEventBus
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.promotion.Campaign.viewModels.CampaignProductOptionViewModel
import com.garmerel.boutir.activity.promotion.Cells.CampaignOptionCheckCell
import com.garmerel.boutir.activity.promotion.Cells.CampaignProductViewCell
import com.garmerel.boutir.activity.promotion.Cells.OfferRequirementProductNameCell
import com.garmerel.boutir.activity.promotion.Models.ProductOptionCellModel
import com.garmerel.boutir.activity.promotion.Models.ProductOptionModel
import com.garmerel.boutir.model.SectionModel
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.utils.showConfirmDialog
import com.garmerel.boutir.widget.NToolbar
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.kotlin.subscribeBy
import io.reactivex.rxjava3.schedulers.Schedulers
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

class CampaignProductOptionActivity : BasicActivity() {
    /**
     * Koin builds the view model with baseContext and the option model read from the intent, so
     * the intent must carry PRODUCT_OPTION before the view model is first touched.
     */
    private val campaignProductOptionViewModel: CampaignProductOptionViewModel by viewModel<CampaignProductOptionViewModel>(
        parameters = {
            parametersOf(
                baseContext,
                productOptionModel
            )
        }
    )
    /**
     * When this extra is absent, every exit path just closes the screen and nothing is posted.
     */
    private val refreshKey: String? by lazy { intent.getStringExtra("refreshKey") }
    /**
     * Defaults to 0 when absent. It is paired with itemIndex in the posted result so the receiver
     * can find the edited item.
     */
    private val sectionIndex: Int by lazy { intent.getIntExtra(PRODUCT_SECTION_INDEX, 0) }
    private val itemIndex: Int by lazy { intent.getIntExtra(PRODUCT_ITEM_INDEX, 0) }
    private val productOptionModel by lazy {
        // The cast keeps null, and null is passed as-is both to the view model and to the posted
        // Triple.
        intent.getSerializableExtra(PRODUCT_OPTION) as ProductOptionModel?
    }

    override fun setLayout(): Int? {
        return R.layout.activity_edit_product_option
    }

    override fun onBindView(savedInstanceState: Bundle?) {
        findViewById<NToolbar>(R.id.toolbar)
            .setTitle(R.string.TXT_Promotion_Campaign_Product_Option_Select)
        findViewById<NToolbar>(R.id.toolbar).leftIconView.run {
            setOnShakeProofClickListener {
                // Unsaved changes: ask whether to send them back before leaving
                if (campaignProductOptionViewModel.isNeedToSave.value as Boolean) {
                    // A true answer posts the result before finishing, and false discards the
                    // changes. Either way the screen closes.
                    showConfirmDialog(
                        getString(R.string.TXT_STORE_Save_Before_Back),
                        true
                    ) { save: Boolean ->
                        if (save) {
                            refreshKey?.let {
                                // The payload is Triple(Pair(sectionIndex, itemIndex),
                                // productOptionModel, current option status), and receivers must
                                // listen on the same key with Triple as the type.
                                LiveEventBus.get(it, Triple::class.java)
                                    .post(
                                        Triple(
                                            Pair(sectionIndex, itemIndex),
                                            productOptionModel,
                                            campaignProductOptionViewModel.optionStatusSubject.value
                                        )
                                    )
                            }
                            this@CampaignProductOptionActivity.finish()
                        } else {
                            this@CampaignProductOptionActivity.finish()
                        }
                    }
                } else {
                    this@CampaignProductOptionActivity.finish()
                }
            }.addTo()
        }
        findViewById<NToolbar>(R.id.toolbar).rightTextView.run {
            // The right toolbar text acts as confirm. It posts without checking isNeedToSave.
            setOnShakeProofClickListener {
                refreshKey?.let {
                    LiveEventBus.get(it, Triple::class.java)
                        .post(
                            Triple(
                                Pair(sectionIndex, itemIndex),
                                productOptionModel,
                                campaignProductOptionViewModel.optionStatusSubject.value
                            )
                        )
                }
                this@CampaignProductOptionActivity.finish()
            }.addTo()
        }
        // Each subscription delivers on the main thread, and errors are ignored, so a failed
        // stream simply stops updating.
        campaignProductOptionViewModel.changeItemStatusSubject
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onNext = { index ->
                    campaignProductOptionViewModel.onChangeItemStatus(index)
                },
                onError = { }
            )
        campaignProductOptionViewModel.changeSelectAllSubject
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onNext = {
                    campaignProductOptionViewModel.onSelectAllItem()
                },
                onError = { }
            )
        // Every emission replaces the whole list through bindCell.
        campaignProductOptionViewModel.dataSource
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onNext = { dataSource ->
                    bindCell(dataSource)
                },
                onError = { }
            )
    }

    /**
     * Intent extra keys that the launching screen must use.
     */
    companion object {
        const val PRODUCT_SECTION_INDEX = "PRODUCT_SECTION_INDEX"
        const val PRODUCT_ITEM_INDEX = "PRODUCT_ITEM_INDEX"
        const val PRODUCT_OPTION = "PRODUCT_OPTION"
    }

    fun bindCell(model: List<SectionModel<Unit, ProductOptionCellModel>>) {
        // The list is cleared first so that repeated emissions replace the cells instead of
        // appending them.
        findViewById<SimpleRecyclerView>(R.id.recycleView).removeAllCells()
        val cells = ArrayList<SimpleCell<*, *>>()
        // The index passed on for option cells is the position inside the section's itemArray, not
        // in the whole list. For example, with a header at 0 and options at 1 and 2, tapping the
        // second option sends 2.
        model.forEach { sectionModel ->
            sectionModel.itemArray.forEachIndexed { index, cellModel ->
                when (cellModel.type) {
                    ProductOptionCellModel.CellType.header -> {
                        cells.add(OfferRequirementProductNameCell(cellModel.title))
                    }
                    ProductOptionCellModel.CellType.itemInfo -> {
                        cells.add(CampaignProductViewCell(cellModel).apply {
                            // The product info cell's button triggers the view model's select-all
                            // handling.
                            buttonCallBack = {
                                campaignProductOptionViewModel.changeSelectAllSubject.onNext(Unit)
                            }
                        })
                    }
                    // Cell types other than header, itemInfo and option add no cell, but they
                    // still take up an index in their section.
                    ProductOptionCellModel.CellType.option -> {
                        cells.add(CampaignOptionCheckCell(cellModel).apply {
                            checkCallBack = {
                                campaignProductOptionViewModel.changeItemStatusSubject.onNext(index)
                            }
                        })
                    }
                    else -> {
                    }
                }
            }
        }
        // All cells are added in one batch after the loop.
        findViewById<SimpleRecyclerView>(R.id.recycleView).addCells(cells)
    }

}
