/*
 * Shows a coupon's discount or purchase-requirement options as a list of sections and passes the
 * saved result to listeners on the event bus. The view model is built from the requirement type in
 * the intent extra. Each section list it emits on dataSource is turned into header and text-input
 * cells by bindCell, and those cells' callbacks send user changes back to the view model. Saving,
 * from the right toolbar text or from the dialog shown on back, goes through verifyForm.
 * loadingStatus then shows the spinner, shows an error, or posts the result and closes the screen.
 */
package com.garmerel.boutir.activity.promotion

import android.os.Bundle
import com.jaychang.srv.SimpleCell
import com.jaychang.srv.SimpleRecyclerView
import com.jeremyliao.liveeventbus.LiveEventBus
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import com.garmerel.boutir.activity.promotion.Cells.OfferRequirementHeaderView
import com.garmerel.boutir.activity.promotion.Cells.OfferRequirementTextHeaderView
import com.garmerel.boutir.activity.promotion.Cells.OfferRequirementTextInputCell
import com.garmerel.boutir.activity.promotion.Models.CouponOfferRequirementType
import com.garmerel.boutir.activity.promotion.Models.OfferRequirementCellModel
import com.garmerel.boutir.activity.promotion.Models.OfferRequirementHeaderModel
import com.garmerel.boutir.activity.viewmodels.CouponOfferRequirementViewModel
import com.garmerel.boutir.model.SectionModel
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.utils.showConfirmDialog
import com.garmerel.boutir.widget.NToolbar
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.kotlin.subscribeBy
import io.reactivex.rxjava3.schedulers.Schedulers
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

class CouponOfferRequirementActivity: BasicActivity() {

    companion object {
        /**
         * Used both as the intent extra key and as the LiveEventBus channel on which the finished
         * result is posted.
         */
        const val REQUIREMENT_TYPE =  "REQUIREMENT_TYPE"
    }

    /**
     * Read lazily on first use and null when the extra is absent, in which case the toolbar keeps
     * its default title.
     */
    private val offerRequirementType: CouponOfferRequirementType? by lazy {
        intent.getSerializableExtra(REQUIREMENT_TYPE) as CouponOfferRequirementType?
    }

    /**
     * Koin builds the view model with the base context and the requirement type, so creating it
     * forces the lazy intent read.
     */
    private val offerRequirementViewModel: CouponOfferRequirementViewModel by viewModel {
        parametersOf(baseContext, offerRequirementType)
    }

    override fun setLayout(): Int = R.layout.activity_coupon_offer_requirement

    override fun onBindView(savedInstanceState: Bundle?) {
        findViewById<NToolbar>(R.id.toolbar).leftIconView.setOnShakeProofClickListener {
            // The dialog appears only when there are unsaved changes. Choosing to save runs
            // verifyForm instead of leaving, so the screen closes only once a SuccessResult
            // arrives. Declining finishes at once.
            if (offerRequirementViewModel.isNeedToSave) {
                showConfirmDialog(getString(R.string.TXT_STORE_Save_Before_Back), true) { isPositive ->
                    if (isPositive) {
                        offerRequirementViewModel.verifyForm()
                    } else {
                        finish()
                    }
                }
            } else {
                finish()
            }
        }.addTo()

        findViewById<NToolbar>(R.id.toolbar).rightTextView.setOnShakeProofClickListener {
            offerRequirementViewModel.verifyForm()
        }.addTo()

        if (offerRequirementType is CouponOfferRequirementType.discount) {
            findViewById<NToolbar>(R.id.toolbar).setTitle(R.string.TXT_Promotion_Code_Discount_Type)
        } else if (offerRequirementType is CouponOfferRequirementType.requirement) {
            findViewById<NToolbar>(R.id.toolbar).setTitle(R.string.TXT_Promotion_Campagin_Purchase_Requirement)
        }


        // The subscription is made on the io scheduler, but emissions are observed on the main
        // thread because bindCell changes views.
        offerRequirementViewModel.dataSource.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribeBy(
            onError = {

            },
            onNext = {
                bindCell(it)
            }
        )

        offerRequirementViewModel.loadingStatus.observe(this) { event ->
            when (event) {
                is OutputProtocolType.Loading -> {
                    // The keyboard is hidden before the spinner so it does not stay over the
                    // loading state.
                    hideKB()
                    showLoading()
                }
                is OutputProtocolType.Failure -> {
                    hideLoading()
                    // The message dialog appears only when the throwable has a message.
                    event.throwable.message?.let {
                        showMessageDialog(it)
                    }
                }
                is OutputProtocolType.SuccessResult -> {
                    // Subscribers on REQUIREMENT_TYPE receive the updated type. The cast throws if
                    // the success payload is not a CouponOfferRequirementType.
                    LiveEventBus
                        .get(REQUIREMENT_TYPE, CouponOfferRequirementType::class.java)
                        .post(event.data as CouponOfferRequirementType)
                    finish()
                }
                else -> {}
            }
        }
    }

    private fun bindCell(model: List<SectionModel<OfferRequirementHeaderModel, OfferRequirementCellModel>>) {
        // The list is rebuilt from scratch on every emission, so old cells are cleared before the
        // new batch is added.
        findViewById<SimpleRecyclerView>(R.id.recycleView).removeAllCells()
        val cells = ArrayList<SimpleCell<*, *>>()
        model.forEachIndexed { sectionIndex, sectionModel ->
            when (sectionModel.model.type) {
                OfferRequirementHeaderModel.SectionHeaderType.label -> {
                    // A label section always shows the same fixed header text, whatever its model
                    // holds.
                    cells.add(OfferRequirementTextHeaderView(
                        getString(R.string.TXT_Promotion_Campagin_Offer_Requriement_Header)
                    ))
                }

                // Sections of other header types add no header cell, but their items are still
                // listed below.
                OfferRequirementHeaderModel.SectionHeaderType.radio, OfferRequirementHeaderModel.SectionHeaderType.toggle -> {
                    val headerView = OfferRequirementHeaderView(sectionModel.model)
                    when (sectionModel.model.type) {
                        OfferRequirementHeaderModel.SectionHeaderType.radio -> {
                            // The header reports its section's position in this emitted list,
                            // which selectOption uses to pick that option.
                            headerView.checkCallBack = {
                                offerRequirementViewModel.selectOption(sectionIndex)
                            }
                        }
                        OfferRequirementHeaderModel.SectionHeaderType.toggle -> {
                            // The switch's new value goes straight to toggleOption.
                            headerView.switchCallBack = {
                                offerRequirementViewModel.toggleOption(it)
                            }
                        }
                        else -> {}
                    }
                    cells.add(headerView)
                }
                else -> {}
            }

            sectionModel.itemArray.forEach { itemModel ->
                when (itemModel.type) {
                    // Only textField items get a cell; other item types are skipped.
                    OfferRequirementCellModel.CellType.textField -> {
                        val cell = OfferRequirementTextInputCell(itemModel)
                        // Each entered quantity is converted to a string before it reaches
                        // updateAmount.
                        cell.quantityCallBack = {
                            offerRequirementViewModel.updateAmount(it.toString())
                        }
                        cells.add(cell)
                    }
                    else -> {}
                }
            }
        }
        // All cells are added in one batch after the loop, in section order.
        findViewById<SimpleRecyclerView>(R.id.recycleView).addCells(cells)
    }
}
