/*
 * Shows an editable promotion form as a list of cells and sends the user's edits back into
 * OfferRequirementViewModel. The form is a free gift offer, a purchase requirement or a bundle
 * discount. Each time the view model's dataSource emits, every cell is rebuilt. Cell callbacks
 * either push quantity and text changes into view-model subjects or open the product and option
 * pickers. Picker results come back on LiveEventBus under the companion keys and are applied
 * through updateFormDataProduct or updateFormDataProductOption. When loadingStatus reports Success
 * after verifyForm, the current form data is posted on the bus and the screen finishes.
 */
package com.garmerel.boutir.activity.promotion.Campaign

import android.os.Bundle
import androidx.lifecycle.Observer
import com.jaychang.srv.SimpleCell
import com.jaychang.srv.SimpleRecyclerView
import com.jeremyliao.liveeventbus.LiveEventBus
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import com.garmerel.boutir.activity.product.models.ProductModel
import com.garmerel.boutir.activity.promotion.Campaign.viewModels.OfferRequirementViewModel
import com.garmerel.boutir.activity.promotion.Cells.CampaignSelectedProductSeparatorCell
import com.garmerel.boutir.activity.promotion.Cells.CampaignSelectedProductViewCell
import com.garmerel.boutir.activity.promotion.Cells.OfferRequirementAddButtonCell
import com.garmerel.boutir.activity.promotion.Cells.OfferRequirementDescriptionCell
import com.garmerel.boutir.activity.promotion.Cells.OfferRequirementHeaderView
import com.garmerel.boutir.activity.promotion.Cells.OfferRequirementProductButtonCell
import com.garmerel.boutir.activity.promotion.Cells.OfferRequirementProductNameCell
import com.garmerel.boutir.activity.promotion.Cells.OfferRequirementTextHeaderView
import com.garmerel.boutir.activity.promotion.Cells.OfferRequirementTextInputCell
import com.garmerel.boutir.activity.promotion.CommonAddProductActivity
import com.garmerel.boutir.activity.promotion.Models.OfferRequirementCellModel
import com.garmerel.boutir.activity.promotion.Models.OfferRequirementFormType
import com.garmerel.boutir.activity.promotion.Models.OfferRequirementHeaderModel
import com.garmerel.boutir.activity.promotion.Models.OfferRequirementType
import com.garmerel.boutir.activity.promotion.Models.ProductOptionModel
import com.garmerel.boutir.activity.promotion.Models.SelectedOptionsType
import com.garmerel.boutir.model.SectionModel
import com.garmerel.boutir.utils.BTThrowable
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.utils.showConfirmDialog
import com.garmerel.boutir.widget.NToolbar
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.kotlin.subscribeBy
import io.reactivex.rxjava3.schedulers.Schedulers
import kotlin.Pair
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf
import org.jetbrains.anko.startActivity
import kotlin.Triple

class EditOfferRequirementActivity : BasicActivity() {

    /**
     * The two refresh keys are handed to the pickers as "refreshKey" and observed in onBindView.
     * REQUIREMENT_TYPE is both the intent extra that carries the incoming form and a bus key for
     * the saved result; TIER_REQUIREMENT_TYPE replaces it as the result key when the "isTier"
     * extra is true.
     */
    companion object {
        const val OFFER_PRODUCT_REFRESH_KEY = "OFFER_PRODUCT_REFRESH_KEY"
        const val PRODUCT_OPTION_REFRESH_KEY = "PRODUCT_OPTION_REFRESH_KEY"
        const val REQUIREMENT_TYPE = "REQUIREMENT_TYPE"
        const val TIER_REQUIREMENT_TYPE = "TIER_REQUIREMENT_TYPE"
    }

    /**
     * Nullable; when the "navSubTitle" extra is missing, no subtitle or subtitle colour is set.
     */
    private val subTitle by lazy {
        intent.getStringExtra("navSubTitle")
    }

    /**
     * Defaults to false, so without the extra the saved form is posted under REQUIREMENT_TYPE.
     */
    private val isParentTierActivity by lazy {
        intent.getBooleanExtra("isTier", false)
    }

    /**
     * A missing or null extra leaves this null, so no toolbar title is set and the view model
     * receives null.
     */
    private val offerRequirementType by lazy {
        intent.getSerializableExtra(REQUIREMENT_TYPE) as OfferRequirementType?
    }

    override fun setLayout(): Int? {
        return R.layout.activity_edit_offer_requirement
    }

    /**
     * Built through Koin with baseContext and the requirement type as parameters; the first access
     * happens inside onBindView.
     */
    private val offerRequirementViewModel by viewModel<OfferRequirementViewModel>(parameters = {
        parametersOf(
            baseContext,
            offerRequirementType
        )
    })

    override fun onBindView(savedInstanceState: Bundle?) {
        findViewById<NToolbar>(R.id.toolbar).leftIconView.setOnShakeProofClickListener {
            // With unsaved changes the user is asked first. Yes runs verifyForm, and the screen
            // then closes only through the Success branch of loadingStatus. No finishes and drops
            // the edits.
            if (offerRequirementViewModel.isNeedToSave) {
                this@EditOfferRequirementActivity.showConfirmDialog(
                    this.getString(R.string.TXT_STORE_Save_Before_Back),
                    true
                ) {
                    if (it) {
                        offerRequirementViewModel.verifyForm()
                    } else {
                        finish()
                    }
                }
            } else {
                finish()
            }
        }.addTo()

        // The right toolbar text runs the same validation as a confirmed save from the back
        // button.
        findViewById<NToolbar>(R.id.toolbar).rightTextView.setOnShakeProofClickListener {
            offerRequirementViewModel.verifyForm()
        }.addTo()

        // The toolbar title follows the form type.
        when (offerRequirementType?.formType) {
            is OfferRequirementFormType.offer -> {
                findViewById<NToolbar>(R.id.toolbar).setTitle(R.string.TXT_Promotion_Campaign_Free_Gift_Offer)
            }
            is OfferRequirementFormType.requirement -> {
                findViewById<NToolbar>(R.id.toolbar).setTitle(R.string.TXT_Promotion_Campagin_Purchase_Requirement)
            }
            is OfferRequirementFormType.discount -> {
                findViewById<NToolbar>(R.id.toolbar).setTitle(R.string.TXT_Promotion_Campaign_Bundle_Discount_Amount)
            }
            null -> {}
        }

        subTitle?.let {
            findViewById<NToolbar>(R.id.toolbar).setSubtitle(it)
            findViewById<NToolbar>(R.id.toolbar).setSubtitleTextColor(
                ColorUtils.shared.getColor(
                    this, R.color.white
                )
            )
        }

        // The bus delivers a raw List, and it is cast unchecked to ProductModel items before the
        // form's products are replaced.
        LiveEventBus.get(OFFER_PRODUCT_REFRESH_KEY, List::class.java)
            .observe(this, Observer {
                offerRequirementViewModel.updateFormDataProduct(it as List<ProductModel>)
            })

        LiveEventBus.get(PRODUCT_OPTION_REFRESH_KEY, Triple::class.java)
            .observe(this, Observer {
                // The payload is cast unchecked to an index pair, an option model and a status
                // list. The status list is copied onto the model before the index pair and the
                // model go to the view model.
                val (itemAttribute, cellModel, optionStatus) =
                    it as Triple<Pair<Int, Int>, ProductOptionModel, MutableList<SelectedOptionsType>>
                cellModel.optionStatus = optionStatus
                offerRequirementViewModel.updateFormDataProductOption(Pair(itemAttribute, cellModel))
            })

        // Fed by the quantity callback of productOption cells with a pair of item index and
        // quantity. Each value is written into the matching product option of the current form,
        // and the form is re-emitted.
        offerRequirementViewModel.updateProductQuantitySubject
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                },
                onNext = {
                    val offerRequirementType =
                        offerRequirementViewModel.formDataSubject.value as OfferRequirementType
                    val dataSource = offerRequirementViewModel.dataSource.value!!
                    val productCellModel = dataSource.last().items.filter {
                        // Only productOption cells in the last section are counted, so quantity
                        // edits are assumed to come from that section.
                        it.type == OfferRequirementCellModel.CellType.productOption
                    }

                    if (offerRequirementType.productOptions.size < productCellModel.size) {
                        // If the form holds fewer product options than there are option cells, the
                        // list is out of step with the form. The edit is dropped so that
                        // productIndex cannot point past the list.
                        return@subscribeBy
                    }

                    val index = it.first
                    val quantity = it.second

                    // Item rows start after the leading cells and alternate with separators
                    val productIndex =
                        Math.max((index - 3) / 2, 0)

                    val productOptionCellModel =
                        offerRequirementType.productOptions[productIndex].second

                    productOptionCellModel?.let {
                        // Worked values for productIndex: item index 3 gives 0, 5 gives (5-3)/2=1
                        // and 7 gives 2; any index below 3 clamps to 0. A null option model at
                        // that index skips the update, but the form is still re-emitted.
                        it.quantity = quantity
                        // The form is changed in place and then pushed through
                        // formDataSubject.onNext so its subscribers see the new quantity.
                        offerRequirementType.updateOption(productIndex, it)
                    }

                    offerRequirementViewModel.formDataSubject.onNext(offerRequirementType)
                }
            )

        // Every emission clears the recycler view and rebuilds it from scratch through bindCell.
        offerRequirementViewModel.dataSource
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {

                },
                onNext = {
                    bindCell(it)
                }
            )

        // A Failure shows a dialog only when its throwable is a BTThrowable; any other error is
        // ignored here. A Success posts the current form value and closes the screen.
        offerRequirementViewModel.loadingStatus.observe(this, Observer {
            when (it) {
                is OutputProtocolType.Failure -> {
                    (it.throwable as? BTThrowable)?.let {
                        showMessageDialog(this.getString(it.messageId))
                    }
                }
                is OutputProtocolType.Success -> {
                    // The key depends on the "isTier" extra, so a tier screen and a plain screen
                    // can each listen on their own key.
                    LiveEventBus.get(
                        if (isParentTierActivity) TIER_REQUIREMENT_TYPE else REQUIREMENT_TYPE,
                        OfferRequirementType::class.java
                    ).post(offerRequirementViewModel.formDataSubject.value)
                    finish()
                }
                else -> {
                }
            }
        })
    }

    /**
     * Builds the cells section by section: an optional header first, then one cell per item in
     * order. All of them are added to the emptied recycler view in a single call.
     */
    private fun bindCell(model: List<SectionModel<OfferRequirementHeaderModel, OfferRequirementCellModel>>) {
        //recycleView bind

        findViewById<SimpleRecyclerView>(R.id.recycleView).removeAllCells()
        val cells = arrayListOf<SimpleCell<*, *>>()

        // index is the section position and is forwarded to the option picker.
        model.forEachIndexed { index, section ->

            when (section.model.type) {
                // Radio headers need a non-null section option, because option!! throws otherwise.
                // Checking the header hands that option to selectOption.
                OfferRequirementHeaderModel.SectionHeaderType.radio -> {
                    val radioHeaderCellModel = OfferRequirementHeaderView(section.model).apply {
                        checkCallBack = {
                            offerRequirementViewModel.selectOption(section.model.option!!)
                        }
                    }
                    cells.add(radioHeaderCellModel)
                }

                // Label headers always show the same fixed string and ignore the section model's
                // content.
                OfferRequirementHeaderModel.SectionHeaderType.label -> {
                    val labelHeaderCellModel = OfferRequirementTextHeaderView(
                        this.getString(R.string.TXT_Promotion_Campagin_Offer_Requriement_Header)
                    )
                    cells.add(labelHeaderCellModel)
                }
                else -> {

                }
            }

            // j counts every item in the section, separators included. It is the value sent with
            // quantity edits and to the option picker.
            section.itemArray.forEachIndexed { j, offerRequirement ->

                when (offerRequirement.type) {

                    OfferRequirementCellModel.CellType.label -> {
                        // Label items must carry a title, because title!! throws on null.
                        val productNameCellModel =
                            OfferRequirementProductNameCell(offerRequirement.title!!)
                        cells.add(productNameCellModel)
                    }

                    // The add button and the labeled button both open the same product picker.
                    OfferRequirementCellModel.CellType.button -> {
                        val productAddButtonCellModel =
                            OfferRequirementAddButtonCell(offerRequirement).apply {
                                buttonCallBack = {
                                    openAddProductView()
                                }
                            }
                        cells.add(productAddButtonCellModel)
                    }

                    OfferRequirementCellModel.CellType.labeledButton -> {
                        val labeledButtonCellModel =
                            OfferRequirementProductButtonCell(offerRequirement).apply {
                                buttonCallBack = {
                                    openAddProductView()
                                }
                            }
                        cells.add(labeledButtonCellModel)
                    }

                    OfferRequirementCellModel.CellType.insetLabel -> {
                        val descriptionCellModel =
                            OfferRequirementDescriptionCell(offerRequirement)
                        cells.add(descriptionCellModel)
                    }

                    // Each edit is sent as text into updateTextFieldSubject for the view model to
                    // read.
                    OfferRequirementCellModel.CellType.textField -> {
                        val textInputCellModel =
                            OfferRequirementTextInputCell(offerRequirement).apply {
                                quantityCallBack = {
                                    offerRequirementViewModel.updateTextFieldSubject.onNext(it.toString())
                                }
                            }
                        cells.add(textInputCellModel)
                    }

                    OfferRequirementCellModel.CellType.productOption -> {
                        val productCellModel =
                            CampaignSelectedProductViewCell(offerRequirement).apply {
                                // Option and quantity callbacks are attached only when the item
                                // has an option model; otherwise the cell stays without them.
                                if (offerRequirement.option != null) {
                                    optionCallBack = {
                                        openProductOptionView(
                                            index,
                                            j,
                                            offerRequirement.option!!
                                        )
                                    }
                                    // Sends the raw item index j; the quantity subscriber in
                                    // onBindView turns it into a product option index.
                                    quantityCallBack = {
                                        offerRequirementViewModel.updateProductQuantitySubject.onNext(
                                            Pair(j, it)
                                        )
                                    }
                                }

                            }
                        cells.add(productCellModel)
                    }

                    OfferRequirementCellModel.CellType.productSeparetor -> {
                        val separatorCellModel =
                            CampaignSelectedProductSeparatorCell(offerRequirement)
                        cells.add(separatorCellModel)
                    }
                    else -> {

                    }
                }
            }
        }

        findViewById<SimpleRecyclerView>(R.id.recycleView).addCells(cells)

    }

    /**
     * Passes the form's current selectedProducts to the picker along with the refresh key observed
     * in onBindView. formDataSubject must already hold an OfferRequirementType, or the cast fails.
     */
    fun openAddProductView() {
        startActivity<CommonAddProductActivity>(
            Pair(
                "selectedProducts",
                (offerRequirementViewModel.formDataSubject.value as OfferRequirementType).selectedProducts
            ),
            Pair("refreshKey", OFFER_PRODUCT_REFRESH_KEY)
        )
    }

    /**
     * Sends the option model together with its section and item indices, and the key whose bus
     * event onBindView applies to the form.
     */
    internal fun openProductOptionView(
        section: Int,
        item: Int,
        cellModel: ProductOptionModel
    ) {
        startActivity<CampaignProductOptionActivity>(
            Pair("PRODUCT_OPTION", cellModel),
            Pair("PRODUCT_SECTION_INDEX", section),
            Pair("PRODUCT_ITEM_INDEX", item),
            Pair("refreshKey", PRODUCT_OPTION_REFRESH_KEY)
        )
    }
}
