/*
 * Shows the tier requirement options passed in through the intent and lets the user edit each
 * tier's requirement on a separate screen. Intent extras seed the lazy fields and the view model,
 * and every emission of the view model's dataSource rebuilds the list cells. Tapping an item
 * stores its index in currentIndex and opens EditOfferRequirementActivity. An OfferRequirementType
 * received on the TIER_REQUIREMENT_TYPE channel is then written into the view model at that index.
 * Saving calls validateForm: a success status posts the resulting list on TIER_RESULT and closes
 * the screen, while a failure carrying a BTThrowable shows its message.
 */
package com.garmerel.boutir.activity.promotion.Campaign

import android.content.Intent
import android.os.Bundle
import com.jaychang.srv.SimpleRecyclerView
import com.jeremyliao.liveeventbus.LiveEventBus
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import com.garmerel.boutir.activity.promotion.Campaign.viewModels.TierOfferRequirementViewModel
import com.garmerel.boutir.activity.promotion.Cells.InfoTwoLineTextCell
import com.garmerel.boutir.activity.promotion.Cells.OfferRequirementTextHeaderView
import com.garmerel.boutir.activity.promotion.Models.OfferRequirementFormType
import com.garmerel.boutir.activity.promotion.Models.OfferRequirementType
import com.garmerel.boutir.activity.promotion.Models.TierOfferRequirementModel
import com.garmerel.boutir.model.SectionModel
import com.garmerel.boutir.utils.BTThrowable
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.utils.showConfirmDialog
import com.garmerel.boutir.widget.NToolbar
import kotlin.Pair
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf
import java.io.Serializable

class TierOfferRequirementActivity : BasicActivity() {
    /**
     * The extra must be a serializable List whose elements are all TierOfferRequirementModel,
     * otherwise the cast throws the first time this is read.
     */
    private val tierOptionModels: List<TierOfferRequirementModel> by lazy {
        (intent.getSerializableExtra("tierOptionModels") as List<*>).map { it as TierOfferRequirementModel }
    }

    private val formType: OfferRequirementFormType by lazy {
        intent.getSerializableExtra("formType") as OfferRequirementFormType
    }

    private val navTitle: String by lazy { intent.getStringExtra("navTitle") ?: "" }

    private val headerTitle: String by lazy { intent.getStringExtra("headerTitle") ?: "" }

    /**
     * The view model receives a new mutable list built from the intent models, so its updates go
     * into that list while the bus observer keeps reading tiers from the intent list.
     */
    private val viewModel: TierOfferRequirementViewModel by viewModel {
        parametersOf(baseContext, tierOptionModels.toMutableList(), headerTitle)
    }

    /**
     * Shared between openOfferRequirementView and the bus observer so that a returned type lands
     * on the tier that was opened; if an event arrives before any tap, it updates the first tier.
     */
    private var currentIndex = 0

    override fun setLayout(): Int? {
        val layout = R.layout.activity_edit_tier_offer_requirement
        return layout
    }

    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        bindVM()
        initEvent()
    }

    private fun initCommon() {
        val toolbar = findViewById<NToolbar>(R.id.toolbar)
        toolbar.setTitle(navTitle)

        // The observer is bound to this activity's lifecycle, so the screen that opened the editor
        // receives the chosen type.
        LiveEventBus.get(TIER_REQUIREMENT_TYPE, OfferRequirementType::class.java)
            .observe(this) { optionType ->
                val model = tierOptionModels[currentIndex].tier

                // Keeps the tier from the intent list and only replaces the option.
                val returnModel = TierOfferRequirementModel(model, optionType)
                viewModel.updateModel(returnModel, currentIndex)
            }
    }

    private fun bindVM() {
        viewModel.dataSource.observe(this) { model ->
            bindCell(model)
        }

        viewModel.loadingStatus.observe(this) { status ->
            if (status is OutputProtocolType.Failure) {
                val throwable = status.throwable as? BTThrowable
                throwable?.let {
                    showMessageDialog(getString(it.messageId))
                }
            } else if (status is OutputProtocolType.SuccessResult) {
                // The data is cast to List before posting, so a non-list result would throw here
                // instead of reaching listeners.
                LiveEventBus.get(TIER_RESULT, List::class.java).post(status.data as List<*>)
                finish()
            }
        }
    }

    private fun initEvent() {
        val toolbar = findViewById<NToolbar>(R.id.toolbar)
        toolbar.leftIconView.setOnShakeProofClickListener {
            // The prompt appears only when isNeedToSave is true; null or false closes at once.
            // Choosing save runs validateForm, and the screen closes only through the success
            // branch in bindVM.
            if (viewModel.isNeedToSave.value == true) {
                showConfirmDialog(getString(R.string.TXT_STORE_Save_Before_Back), true) { isSave ->
                    if (isSave) {
                        viewModel.validateForm()
                    } else {
                        finish()
                    }
                }
            } else {
                finish()
            }
        }.addTo()

        // The right toolbar text acts as the save button.
        toolbar.rightTextView.setOnShakeProofClickListener {
            viewModel.validateForm()
        }.addTo()
    }

    private fun bindCell(model: List<SectionModel<String, Pair<String, String >>>) {
        val recycleView = findViewById<SimpleRecyclerView>(R.id.recycleView)

        recycleView.removeAllCells()

        // Sections whose title is empty get no header cell.
        val headerCells = model.filter { it.model.isNotEmpty() }.map { item ->
            OfferRequirementTextHeaderView(item.model).apply {
                showBottomLine = true
            }
        }

        // Item index is counted within each section
        val itemsCells = model.flatMap { section ->
            section.itemArray.mapIndexed { index, pair ->
                InfoTwoLineTextCell(pair).apply {
                    buttonCallBack = {
                        openOfferRequirementView(index, pair)
                    }
                }
            }
        }
        // All header cells come before all item cells, so two titled sections A and B with two
        // items each display as A, B, then the four items.
        recycleView.addCells(if (headerCells.isNotEmpty()) headerCells + itemsCells else itemsCells)
    }

    private fun openOfferRequirementView(index: Int, item: Pair<String, String>) {
        currentIndex = index
        // The option is read from the view model's current list, so an earlier edit reopens with
        // its chosen type; when it is null, a default is built from formType.
        val tierRequirementModel = viewModel.tierModels[index].option
        val requirementType = tierRequirementModel ?: OfferRequirementType.createBy(formType)

        val intent = Intent(this, EditOfferRequirementActivity::class.java)
        intent.putExtra("navSubTitle", item.first)
        intent.putExtra("isTier", true)
        // The cast selects the Serializable overload of putExtra.
        intent.putExtra("REQUIREMENT_TYPE", requirementType as Serializable)
        startActivity(intent)
    }

    /**
     * TIER_REQUIREMENT_TYPE brings an edited type into this screen, and TIER_RESULT carries the
     * saved list out of it.
     */
    companion object {
        const val OFFER_PRODUCT_REFRESH_KEY = "OFFER_PRODUCT_REFRESH_KEY"
        const val PRODUCT_OPTION_REFRESH_KEY = "PRODUCT_OPTION_REFRESH_KEY"
        const val TIER_REQUIREMENT_TYPE = "TIER_REQUIREMENT_TYPE"
        const val TIER_RESULT = "TIER_RESULT"
    }
}
