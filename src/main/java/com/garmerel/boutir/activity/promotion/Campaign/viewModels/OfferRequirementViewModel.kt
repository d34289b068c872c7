/*
 * Turns a campaign form model (an offer, a requirement or a discount) into sectioned rows for a
 * list and checks the form before saving. The form model sits in formDataSubject and is changed in
 * place. Text input, option picks and product changes each change that object and push it out
 * again. Option and product changes then call bindData, which rebuilds every section and sends it
 * to dataSource. Product option edits patch a single row in place instead. verifyForm reads the
 * same model and posts the first failure it finds, or Success, to loadingStatus.
 */
package com.garmerel.boutir.activity.promotion.Campaign.viewModels

import android.content.Context
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BaseViewModel
import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import com.garmerel.boutir.activity.product.models.ProductModel
import com.garmerel.boutir.activity.promotion.Models.CreateCampaignFormType
import com.garmerel.boutir.activity.promotion.Models.OfferRequirementCellModel
import com.garmerel.boutir.activity.promotion.Models.OfferRequirementCellModel.CellType
import com.garmerel.boutir.activity.promotion.Models.OfferRequirementFormOption
import com.garmerel.boutir.activity.promotion.Models.OfferRequirementFormType
import com.garmerel.boutir.activity.promotion.Models.OfferRequirementHeaderModel
import com.garmerel.boutir.activity.promotion.Models.OfferRequirementType
import com.garmerel.boutir.activity.promotion.Models.ProductOptionModel
import com.garmerel.boutir.app.App
import com.garmerel.boutir.model.CurrencyType
import com.garmerel.boutir.model.SectionModel
import com.garmerel.boutir.utils.BTThrowable
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.subjects.BehaviorSubject
import io.reactivex.rxjava3.subjects.PublishSubject
import java.util.Locale

class OfferRequirementViewModel(val context: Context, formData: OfferRequirementType): BaseViewModel() {
    
    /**
     * Set by selectOption and by a non-empty product update, and never reset in this class, so it
     * only marks that the user changed something at some point.
     */
    var isNeedToSave: Boolean = false
    val dataSource = BehaviorSubject.createDefault<List<SectionModel<OfferRequirementHeaderModel, OfferRequirementCellModel>>>(listOf())
    val updateTextFieldSubject = PublishSubject.create<String>()
    val updateProductQuantitySubject = PublishSubject.create<Pair<Int,Int>>()
    /**
     * The same OfferRequirementType instance is mutated and re-emitted, so subscribers get the
     * same reference each time rather than a new copy.
     */
    var formDataSubject = BehaviorSubject.createDefault(formData)
    
    init {
        // Parses each emitted string as a Float and stores it as the form value. It does not call
        // bindData, so the rows are not rebuilt while the user types.
        updateTextFieldSubject
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { text ->
                var formData = formDataSubject.value
                formData.value = (text.toFloat())
                formDataSubject.onNext(formData)
            }
        
        // Builds the rows at construction, so dataSource holds the real sections instead of its
        // empty default before anyone observes it.
        bindData()
    }
    
    /**
     * Chooses a layout from formType and always publishes a whole new section list. A free-gift
     * requirement gets three radio sections. Any other requirement, and every offer, gets one
     * header-less section of product rows. A discount gets a label section plus two radio
     * sections. A null type publishes nothing, so dataSource keeps its previous value.
     */
    fun bindData() {
        val formData = formDataSubject.value

        when (val type = formData.formType) {
            is OfferRequirementFormType.offer -> {
                var sectionData = SectionModel(OfferRequirementHeaderModel(OfferRequirementHeaderModel.SectionHeaderType.none),
                    composeProductOptionData(formData))

                dataSource.onNext(listOf(sectionData))
            }
    
            is OfferRequirementFormType.requirement -> {
                if (type.editItemType == CreateCampaignFormType.freeGift) {
                    val sectionData = composeRequirementData(formData)
                    dataSource.onNext(sectionData)
                    
                } else {
                    var sectionData = SectionModel(OfferRequirementHeaderModel(OfferRequirementHeaderModel.SectionHeaderType.none),
                        composeProductOptionData(formData))
    
                    dataSource.onNext(listOf(sectionData))
                }
            }
    
            is OfferRequirementFormType.discount -> {
                dataSource.onNext(composeDiscountData(formData))
            }
            null -> {}
        }
    }
    
    /**
     * Needs a non-null formType. The rows are a description, then an Edit button if products are
     * selected or an Add button if not, then an item label only when products are selected, then
     * one option row and one separator row for each product option. For example, two selected
     * products with two options give 3 + 4 = 7 rows.
     */
    fun composeProductOptionData(formData: OfferRequirementType): MutableList<OfferRequirementCellModel> {
        val desc = if (formData.formType!!.isRequirement()) context.getString(R.string.TXT_Promotion_Campaign_Requirement_Product_Desc) else context.getString(
            R.string.TXT_Promotion_Campaign_Offer_Product_Desc
        )
        val descCallModel = OfferRequirementCellModel(CellType.insetLabel, desc)
        val buttonCallModel = if (formData.selectedProducts.count() > 0) OfferRequirementCellModel(CellType.labeledButton, context.getString(R.string.TXT_Mutiple_Category_Product_Added_List_Title), context.getString(R.string.TXT_APP_Edit)) else OfferRequirementCellModel(CellType.button, context.getString(R.string.TXT_Promotion_Campaign_Add_Product))
        val lableCallModel = OfferRequirementCellModel(CellType.label, context.getString(com.garmerel.boutir.R.string.TXT_ITEM_Item_title))
        
        // Requirements join products with an uppercased AND and offers with OR. Locale.ROOT keeps
        // the uppercasing the same whatever the device language.
        val separtor = if (formData.formType!!.isRequirement()) context.getString(R.string.TXT_APP_And).uppercase(Locale.ROOT) else context.getString(R.string.TXT_APP_Or).uppercase(Locale.ROOT)
        
        var productCellModels = mutableListOf<OfferRequirementCellModel>()
        formData.productOptions.mapIndexed { index, (_, option) ->
            var cell = OfferRequirementCellModel(CellType.productOption,
                label = context.getString(R.string.TXT_Promotion_Campaign_Product_Item_Quantity),
                option = option)
            productCellModels.add(cell)
            
            // the last product gets an empty separator
            cell = OfferRequirementCellModel(CellType.productSeparetor, if (index == formData.selectedProducts.count() - 1) "" else separtor)
            productCellModels.add(cell)
        }
        
        var cellModels: MutableList<OfferRequirementCellModel>
        if (formData.selectedProducts.count() > 0)  cellModels = mutableListOf(descCallModel, buttonCallModel, lableCallModel).plus(productCellModels).toMutableList()
        else cellModels = mutableListOf(descCallModel, buttonCallModel).plus(productCellModels).toMutableList()
        
        return cellModels
    }
    
    /**
     * Always returns three radio sections in a fixed order: no requirement, price, product. Only
     * the selected one gets rows, so choosing another option collapses the old section and expands
     * the new one on the next bindData.
     */
    private fun composeRequirementData(formData: OfferRequirementType): MutableList<SectionModel<OfferRequirementHeaderModel, OfferRequirementCellModel>> {
        val options = listOf(OfferRequirementFormOption.noRequirement, OfferRequirementFormOption.requirePrice, OfferRequirementFormOption.requireProduct)
        
        var sectionModels: MutableList<SectionModel<OfferRequirementHeaderModel, OfferRequirementCellModel>> = options.mapIndexed { index, formOption ->
            val isSelected = formData.formOption == formOption
            val sectionHeaderModel = OfferRequirementHeaderModel(OfferRequirementHeaderModel.SectionHeaderType.radio, formOption, isSelected = isSelected)
            
            val cellModels =
                if (isSelected) {
                    if (formOption == OfferRequirementFormOption.requirePrice) {
                        // The field is labelled with the account currency and falls back to the
                        // HKD name when there is no account or currency.
                        var currency = App.me.account?.currency ?: CurrencyType.HKD.currencyName
                        // A value of 0 or less shows as an empty field (null). Otherwise
                        // Float.toString is used, so a value of 50 shows as "50.0".
                        val cellModel = OfferRequirementCellModel(
                            CellType.textField, currency, value = if (formData.value > 0) formData.value.toString() else null)
                        
                        mutableListOf(cellModel)
                    } else {
                        if (formOption == OfferRequirementFormOption.requireProduct) composeProductOptionData(formData) else mutableListOf()
                    }
                } else {
                    mutableListOf()
                }
            
            SectionModel<OfferRequirementHeaderModel, OfferRequirementCellModel>(sectionHeaderModel, cellModels)
        }.toMutableList()
        
        return sectionModels
    }
    
    /**
     * Returns a label section with no rows at index 0, then the percentage section at index 1 and
     * the coupon section at index 2. Only the selected one of those two gets a text field.
     */
    private fun composeDiscountData(formData: OfferRequirementType): MutableList<SectionModel<OfferRequirementHeaderModel, OfferRequirementCellModel>> {
        val label = SectionModel(OfferRequirementHeaderModel(OfferRequirementHeaderModel.SectionHeaderType.label),
            mutableListOf<OfferRequirementCellModel>()
        )
        val options = mutableListOf(OfferRequirementFormOption.discountPercentage, OfferRequirementFormOption.discountCopuon)
        val content: MutableList<SectionModel<OfferRequirementHeaderModel, OfferRequirementCellModel>> = options.mapIndexed { index, formOption ->
            val isSelected = formData.formOption == formOption
            val sectionHeaderModel = OfferRequirementHeaderModel(OfferRequirementHeaderModel.SectionHeaderType.radio, formOption, 0, isSelected)
            val cellModels =
                if (isSelected) {
                    when (formOption) {
                        OfferRequirementFormOption.discountPercentage -> {
                            val value = if (formData.value > 0) formData.value.toString() else null
                            // The percentage field is capped at "100" through maxLimit. Like the
                            // price field, it shows nothing while the value is 0 or less.
                            val cellModel = OfferRequirementCellModel(CellType.textField,
                                value = value,
                                label = context.getString(R.string.TXT_PROMOTION_Percentage_Off),
                                maxLimit = "100"
                            )
                            
                            mutableListOf(cellModel)
                        }
                        
                        OfferRequirementFormOption.discountCopuon -> {
                            var currency = App.me.account?.currency ?: CurrencyType.HKD.currencyName
                            val value = if (formData.value > 0) formData.value.toString() else null
                            
                            val cellModel = OfferRequirementCellModel(CellType.textField, currency, value = value)
    
                            mutableListOf(cellModel)
                        }
                        
                        else -> {
                            mutableListOf()
                        }
                    }
                } else {
                    mutableListOf()
                }
    
            SectionModel<OfferRequirementHeaderModel, OfferRequirementCellModel>(sectionHeaderModel, cellModels)
        }.toMutableList()
        
        val sectionModels = mutableListOf(label).plus(content)
        
        return sectionModels.toMutableList()
    }
    
    fun verifyForm() {
        val formData = formDataSubject.value
        val option = formData.formOption!!
        
        if (option.getWillAddProduct()) {
            val type: OfferRequirementFormType.requirement? = formData.formType as? OfferRequirementFormType.requirement
            // a product discount needs at least two items in total
            if (type?.editItemType == CreateCampaignFormType.productDiscount) {
                // A missing option counts as quantity 0. For example, quantities 1 and 0 sum to 1,
                // which is below 2, so the discount error is posted.
                val count = formData.productOptions.map { (_, option) -> option?.quantity ?: 0 }.sum()
                if (count < 2) {
                    loadingStatus.postValue(OutputProtocolType.Failure(BTThrowable(R.string.TXT_Promotion_Campaign_Discount_Requirement_Error)))
                    return
                }
            }
        }
        
        
        // Despite the name, this is true only when every option has didSelectedOption set. The
        // isEmpty guard is needed because reduce throws on an empty list. An empty list gives
        // false.
        val alertMinSelectProduct = if (formData.productOptions.isEmpty()) false
            else formData.productOptions.map{ it.second!!}.map{ it.didSelectedOption }.reduce{a, b -> a && b }
        
        // True when every quantity is above zero. all() returns true for an empty list.
        val alertProductNumber = formData.productOptions.map{ it.second!!}.map{ it.quantity }.all { it > 0 }
        
        if (option.getWillAddProduct()) {
            if (!alertMinSelectProduct) {
                loadingStatus.postValue(OutputProtocolType.Failure(BTThrowable(R.string.TXT_item_option_type_at_least_one_alert)))
                return
            }
            
            if (!alertProductNumber) {
                loadingStatus.postValue(OutputProtocolType.Failure(BTThrowable(R.string.TXT_Promotion_Campaign_Product_Quantity_Error)))
                return
            }
        }
        
        // Price, percentage and coupon options must hold a positive value. Text that was never
        // entered leaves it at whatever value the model started with.
        if (option.getWillHasValue() && formData.value <= 0f) {
            loadingStatus.postValue(OutputProtocolType.Failure(BTThrowable(R.string.TXT_Store_Payment_ExpiryDate_Vlidate_Error)))
            return
        }
        
        loadingStatus.postValue(OutputProtocolType.Success)
    }
    
    /**
     * Sets the chosen radio option and rebuilds all sections, so the selected header and its rows
     * update together.
     */
    fun selectOption(option: OfferRequirementFormOption) {
        isNeedToSave = true
        var formData = formDataSubject.value
        formData.formOption = option
        formDataSubject.onNext(formData)
        bindData()
    }
    
    fun updateFormDataProduct(products: List<ProductModel>) {
        // A call with an empty product list does not set the flag if it is still false. A change
        // that is already pending is kept.
        isNeedToSave = isNeedToSave || products.isNotEmpty()
        var formData = formDataSubject.value
        formData.selectedProducts = products.toMutableList()
        formDataSubject.onNext(formData)
        bindData()
    }
    
    /**
     * indexPath is (section, row) in the current dataSource list. For example, with products
     * selected, the second product option sits at row 5, after the description, button, label,
     * first option and its separator. The option is written into the existing cell and the same
     * list is sent again, so the other rows are left unchanged. An index outside the list throws.
     */
    fun updateFormDataProductOption(pair: Pair<Pair<Int,Int>, ProductOptionModel>) {
        val formData = formDataSubject.value
        val (indexPath, option) = pair
        formData.updateOption(option)
        
        formDataSubject.onNext(formData)
        
        val viewData = dataSource.value
        viewData[indexPath.first].items[indexPath.second].option = option
        dataSource.onNext(viewData)
    }
}
