/*
 * Drives a screen that edits either a coupon's discount or its minimum-spend requirement,
 * depending on which formData variant it receives. The screen is a list of sections that is
 * rebuilt and pushed through dataSource whenever the user switches option or toggles the
 * requirement. The user's edits accumulate in changeType. selectOption and updateAmount set
 * isNeedToSave to whether changeType differs from formData. verifyForm checks changeType and posts
 * either a Failure or a SuccessResult carrying it through loadingStatus.
 */
package com.garmerel.boutir.activity.viewmodels

import android.content.Context
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BaseViewModel
import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import com.garmerel.boutir.activity.promotion.Models.CouponOfferRequirementType
import com.garmerel.boutir.activity.promotion.Models.OfferRequirementCellModel
import com.garmerel.boutir.activity.promotion.Models.OfferRequirementFormOption
import com.garmerel.boutir.activity.promotion.Models.OfferRequirementHeaderModel
import com.garmerel.boutir.app.App
import com.garmerel.boutir.model.CurrencyType
import com.garmerel.boutir.model.SectionModel
import com.garmerel.boutir.utils.inject
import io.reactivex.rxjava3.subjects.BehaviorSubject

class CouponOfferRequirementViewModel(
    val context: Context,
    val formData: CouponOfferRequirementType,
) : BaseViewModel() {

    /**
     * Starts empty and is replaced in init with the sections for formData's variant.
     */
    val dataSource = BehaviorSubject.createDefault<
            List<SectionModel<OfferRequirementHeaderModel, OfferRequirementCellModel>>>(listOf())
    /**
     * Working copy of the form. It starts as formData and is replaced by each user action.
     */
    private var changeType = formData
    private var hasRequirement = false
    var isNeedToSave = false
    init {
        // Picks the section builder by variant, so the screen shows either the discount options or
        // the requirement toggle, never both.
        when (formData) {
            is CouponOfferRequirementType.discount -> {
                // for discount part
                val discountData = composeDiscountData(formData.isAbsolute, formData.discountAmount)
                dataSource.onNext(discountData)
            }
            is CouponOfferRequirementType.requirement -> {
                // for requirement part
                val requirementData = composeRequirementData(formData.minAmount)
                dataSource.onNext(requirementData)
            }
        }
    }

    /**
     * Returns a label header with no cells, followed by one radio section per discount option.
     * Only the selected option gets a text-field cell. For example, isAbsolute = true selects
     * discountCopuon and gives it a currency-titled amount field, while the percentage section
     * stays empty.
     */
    private fun composeDiscountData(isAbsolute: Boolean, discountAmount: String) : List<SectionModel<OfferRequirementHeaderModel, OfferRequirementCellModel>> {
        val headerSection =
            SectionModel(
                OfferRequirementHeaderModel(
                    type = OfferRequirementHeaderModel.SectionHeaderType.label,
                    titleResource = R.string.TXT_Promotion_Campagin_Offer_Requriement_Header
                ),
                mutableListOf<OfferRequirementCellModel>()
            )

        val discountOptionList = mutableListOf<OfferRequirementFormOption>(
            OfferRequirementFormOption.discountPercentage,
            OfferRequirementFormOption.discountCopuon
        )

        // Used as the maxLimit of the percentage field.
        val percentageMaxValue = 100

        val sections = discountOptionList.map {
            // An option is selected exactly when "it is discountCopuon" matches isAbsolute, so
            // isAbsolute = false selects discountPercentage.
            val isSelected = (it == OfferRequirementFormOption.discountCopuon) == isAbsolute
            val childItem = if (!isSelected) mutableListOf() else when(it) {
                OfferRequirementFormOption.discountPercentage -> {
                    var precentageTitle =
                        context.getString(R.string.TXT_PROMOTION_Percentage_Off)
                    mutableListOf(
                        OfferRequirementCellModel(
                            type = OfferRequirementCellModel.CellType.textField,
                            value = discountAmount,
                            label = precentageTitle,
                            maxLimit = percentageMaxValue.toString()
                        )
                    )
                }
                OfferRequirementFormOption.discountCopuon -> {
                    // Falls back to the HKD currency name when there is no account or no currency.
                    val currency = App.me.account?.currency ?: CurrencyType.HKD.currencyName
                    val packetTitle =
                        context.getString(R.string.TXT_Promotion_Code_Discount_Amount)
                            .inject(hashMapOf("currency" to currency))
                    mutableListOf(
                        OfferRequirementCellModel(
                            type = OfferRequirementCellModel.CellType.textField,
                            title = packetTitle,
                            value = discountAmount
                        )
                    )
                }
                else -> mutableListOf()
            }
            SectionModel(
                OfferRequirementHeaderModel(
                    type = OfferRequirementHeaderModel.SectionHeaderType.radio,
                    option = it,
                    titleResource = 0,
                    isSelected = isSelected
                ),
                childItem
            )
        }
        // The header sits at index 0, so selectOption's section index counts it.
        return listOf(headerSection) + sections
    }

    /**
     * When isSelected is not given, it is derived from the amount. "0" shows the toggle header
     * alone, and "50.0" shows the header plus the minimum-amount section.
     */
    private fun composeRequirementData(minAmount: String, isSelected: Boolean? = null): List<SectionModel<OfferRequirementHeaderModel, OfferRequirementCellModel>> {
        val isSelected = isSelected ?: if (minAmount.toFloat() > 0) true else false
        val headerSection =
            SectionModel(
                OfferRequirementHeaderModel(
                    type = OfferRequirementHeaderModel.SectionHeaderType.toggle,
                    titleResource = R.string.TXT_Promotion_Code_Requirement_Header,
                    isSelected = isSelected
                ),
                mutableListOf<OfferRequirementCellModel>()
            )
        // With the toggle off, only the header is returned.
        val inactiveSection = mutableListOf(headerSection)
        if (!isSelected) {
            return inactiveSection
        }
        val currency = App.me.account?.currency ?: CurrencyType.HKD.currencyName
        val requirementSection = SectionModel(
            OfferRequirementHeaderModel(
                type = OfferRequirementHeaderModel.SectionHeaderType.radio,
                titleResource = R.string.TXT_Promotion_Code_Requirement_Min_Amount,
                isSelected = isSelected
            ),
            mutableListOf(
                OfferRequirementCellModel(
                    type = OfferRequirementCellModel.CellType.textField,
                    title = currency,
                    value = minAmount
                )
            )
        )
        return inactiveSection + requirementSection
    }

    /**
     * A discount must be a positive number. A requirement passes as "0" when toggled off, and
     * otherwise must be positive.
     */
    fun verifyForm() {
        val form = changeType
        when (form) {
            is CouponOfferRequirementType.discount -> {
               if (form.discountAmount.isEmpty() || form.discountAmount.toFloat() <= 0) {
                  return loadingStatus.postValue(OutputProtocolType.Failure(Throwable(context.getString(R.string.TXT_Store_Payment_ExpiryDate_Vlidate_Error))))
               }

            }
            is CouponOfferRequirementType.requirement -> {
                // In the requirement layout, only the toggle header and the amount section carry
                // isSelected, and both follow the toggle, so this reflects whether the toggle is
                // on.
                val isSelected = dataSource.value?.firstOrNull { it.model.isSelected } != null
                if (!isSelected) {
                    // Turning the requirement off is a valid result, reported as a minimum of "0".
                    changeType =CouponOfferRequirementType.requirement(minAmount = "0")
                } else {
                    // form and changeType are the same value here, so the cast matches the branch.
                    if ((changeType as CouponOfferRequirementType.requirement).minAmount.let { it.isEmpty() || it.toFloat() <= 0 }) {
                        return loadingStatus.postValue(OutputProtocolType.Failure(Throwable(context.getString(R.string.TXT_Store_Payment_ExpiryDate_Vlidate_Error))))
                    }
                }

            }
        }
        // Reached only when no check returned early.
        loadingStatus.postValue(OutputProtocolType.SuccessResult(changeType))
    }

    // user behavior
    fun selectOption(section: Int) {
        // Only discount forms have radio options, so taps on a requirement form are ignored.
        if (formData is CouponOfferRequirementType.requirement) {
            return
        }
        // section must index into the current list, header included. An out-of-range index throws.
        val selectedOption = dataSource.value?.get(section)?.model
        val isAbsolute = selectedOption?.option == OfferRequirementFormOption.discountCopuon
        // Switching option resets the amount to "0", which verifyForm rejects until a new amount
        // is typed.
        val discountAmount = 0.toString()
        changeType = CouponOfferRequirementType.discount(isAbsolute = isAbsolute, discountAmount = discountAmount)
        // Compared with equals against the original, so switching back to the original option with
        // an amount of "0" reports no change only if formData was also "0".
        isNeedToSave = formData != changeType
        val newDataSource = composeDiscountData(isAbsolute, discountAmount)
        dataSource.onNext(newDataSource)
    }

    /**
     * Resets the amount to "0" and rebuilds the sections. Turning the toggle on therefore shows an
     * empty-valued field that must be filled before verifyForm passes.
     */
    fun toggleOption(isSelected: Boolean) {
        val amount = 0.toString()
        hasRequirement = isSelected
        changeType = CouponOfferRequirementType.requirement(minAmount = amount)
        val newDataSource = composeRequirementData(amount, isSelected)
        dataSource.onNext(newDataSource)
    }

    /**
     * Only changeType is updated. dataSource is not rebuilt, so the text field keeps its own
     * state, and the raw text is checked only in verifyForm.
     */
    fun updateAmount(text: String) {
        changeType = when(val form = changeType) {
            is CouponOfferRequirementType.discount -> CouponOfferRequirementType.discount(isAbsolute = form.isAbsolute, discountAmount = text)
            is CouponOfferRequirementType.requirement -> CouponOfferRequirementType.requirement(minAmount = text)
        }
        isNeedToSave = formData != changeType
    }
}
