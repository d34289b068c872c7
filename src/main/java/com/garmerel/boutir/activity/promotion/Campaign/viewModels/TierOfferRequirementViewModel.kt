/*
 * Builds a single-section list of tier rows for a tier offer requirement form and exposes it as
 * LiveData, rebuilding it whenever a tier's model is replaced. Each row pairs a tier heading with
 * a summary of that tier's chosen option: either a count of selected products, or a description
 * filled in with currency and value. updateModel writes into the shared tierModels list, flags
 * unsaved changes and re-runs bindData. validateForm reports through the inherited loadingStatus
 * whether every tier has an option.
 */
package com.garmerel.boutir.activity.promotion.Campaign.viewModels

import android.content.Context

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BaseViewModel
import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import com.garmerel.boutir.activity.promotion.Models.OfferRequirementFormOption
import com.garmerel.boutir.activity.promotion.Models.TierOfferRequirementModel
import com.garmerel.boutir.app.App
import com.garmerel.boutir.model.CurrencyType
import com.garmerel.boutir.model.SectionModel
import com.garmerel.boutir.utils.BTThrowable
import com.garmerel.boutir.utils.injects

class TierOfferRequirementViewModel(
    val context: Context,
    val tierModels: MutableList<TierOfferRequirementModel>,
    val title: String
) :
    BaseViewModel() {

    private val _dataSource = MutableLiveData<List<SectionModel<String, Pair<String, String>>>>(listOf())
    val dataSource: LiveData<List<SectionModel<String, Pair<String, String>>>>
        get() = _dataSource

    private val _isNeedToSave = MutableLiveData<Boolean>(false)
    val isNeedToSave: LiveData<Boolean>
        get() = _isNeedToSave

    /**
     * Builds the rows once at construction, so observers of dataSource get content without any
     * further call.
     */
    init {
        bindData()
    }

    private fun bindData() {
        val section: MutableList<Pair<String, String>> = mutableListOf()

        tierModels.forEach {
            // This local title shadows the constructor's title; the section heading built after
            // the loop uses the constructor value instead.
            var title = context.getString(R.string.TXT_SSM_Member_Filter_Section_Tier)
            title += ": " + it.tier.tierName
            val formatOption = it.option

            val item = if (formatOption != null) {
                val formCode = formatOption.formOption
                if (formCode != null) {
                    val value = formatOption.value.toString()
                    val productCount = formatOption.selectedProducts.size.toString()

                    val account = App.me.account
                    // Falls back to HKD's currency name when there is no account or the account
                    // has no currency.
                    val currencyName = account?.currency ?: CurrencyType.HKD.currencyName

                    // Offer and required-product options are summarised by product count, e.g.
                    // three selected products put "3" under the "count" key. Every other option
                    // uses its own description resource with currency and value supplied.
                    val item = when (formCode) {
                        OfferRequirementFormOption.offer,
                        OfferRequirementFormOption.requireProduct -> {
                            title to injects(
                                context.getString(R.string.TXT_Promotion_Code_Selected_Product_Count),
                                hashMapOf("count" to productCount)
                            )
                        }
                        else -> {
                            title to injects(
                                context.getString(formCode.getDescription()),
                                hashMapOf(
                                    "currency" to currencyName,
                                    "value" to value
                                )
                            )
                        }
                    }
                    item
                } else {
                    // A tier with no option, or with an option lacking a form code, gets an empty
                    // summary.
                    title to ""
                }

            } else {
                title to ""
            }
            section.add(item)
        }


        val dataSource = listOf(
            SectionModel(
                model = title,
                itemArray = section.toMutableList()
            )
        )
        // postValue hands the list to the main thread, so a quick second rebuild may replace this
        // one before observers see it.
        _dataSource.postValue(dataSource)
    }

    fun validateForm() {
        // An empty tier list has no null option and therefore validates as success.
        val isInValid = tierModels.any {
            it.option == null
        }

        if (isInValid) {
            loadingStatus.postValue(
                OutputProtocolType.Failure(
                    throwable = BTThrowable(
                        messageId = R.string.TXT_Promotion_Campaign_Tier_Validation
                    )
                )
            )
        } else {
            loadingStatus.postValue(
                OutputProtocolType.SuccessResult(
                    data = tierModels
                )
            )
        }
    }

    /**
     * index must lie within tierModels or the assignment throws IndexOutOfBoundsException. The
     * change is flagged unsaved before the rows are rebuilt.
     */
    fun updateModel(model: TierOfferRequirementModel, index: Int) {
        tierModels[index] = model
        _isNeedToSave.postValue(true)
        bindData()
    }


}
