/*
 * Builds a four-row settings form (budget, bid strategy, ad name, product group) from the shared
 * GoogleAdCreateRepository and exposes it as LiveData. Edits write to both the form rows and the
 * repository. Budget display text is fetched from RxServiceFactory and merged into the budget row.
 * onCreateAd validates the repository state, converts it into a request map and reports the
 * outcome through createAdLiveDate. getAdDetailData must run first, because the other methods read
 * the lateinit form LiveData directly.
 */
package com.garmerel.boutir.activity.google.viewModels

import android.util.Log

import androidx.lifecycle.MutableLiveData

import com.garmerel.boutir.activity.base.BaseViewModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.BudgetModel
import com.garmerel.boutir.activity.google.models.BidStrategyModel
import com.garmerel.boutir.activity.google.tools.GoogleAdCreateRepository
import com.garmerel.boutir.activity.google.tools.SettingAdType
import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.getGoogleBudgetDetail
import com.garmerel.boutir.manager.rx.onChangeSmartShoppingAd
import com.garmerel.boutir.utils.AppUtils
import com.garmerel.boutir.utils.BTThrowable

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.kotlin.plusAssign
import io.reactivex.rxjava3.kotlin.subscribeBy
import io.reactivex.rxjava3.schedulers.Schedulers

class SettingAdDetailViewModel : BaseViewModel() {

    /**
     * Events posted to createAdLiveDate: Loading when the request subscribes, success or error
     * from the server, and three validation failures that onVerifyData posts just before it
     * throws.
     */
    sealed class CreateAdAction {
        class CreateError(val error: Throwable) : CreateAdAction()
        object CreateSuccess : CreateAdAction()
        object Loading : CreateAdAction()
        object ShowBudgetError : CreateAdAction()
        object ShowBidStrategyError : CreateAdAction()
        object ShowBidStrategyTargetError : CreateAdAction()
    }

    /**
     * Assigned only in getAdDetailData. onCalculationBudget's result handler, onUpdateBidStrategy
     * and onUpdateAdName read it without a check, so they throw if getAdDetailData has not been
     * called.
     */
    lateinit var updateFormModelLiveDate: MutableLiveData<List<AdDetailFormModel>>
        private set
    val createAdLiveDate = MutableLiveData<CreateAdAction>()
    /**
     * The repository is what onVerifyData submits from; the form list is only the displayed copy.
     */
    val temCreateAdRepository by lazy { GoogleAdCreateRepository.shared }

    fun getAdDetailData() : MutableLiveData<List<AdDetailFormModel>> {

        // Only the first call builds the list and may start a budget request; later calls return
        // the same LiveData, so observers share one source.
        if (this::updateFormModelLiveDate.isInitialized.not()) {
            updateFormModelLiveDate = MutableLiveData<List<AdDetailFormModel>>(initFormData())

            // Together the two branches fetch display text whenever a budget exists but lacks
            // budgetDisplay, or has budgetDisplay but no remarkDisplay; a budget with both set
            // triggers no request.
            if(temCreateAdRepository.budget != null && temCreateAdRepository.budget?.budgetDisplay != null && temCreateAdRepository.budget?.remarkDisplay == null) {
                onCalculationBudget()
            } else if (temCreateAdRepository.budget != null && temCreateAdRepository.budget?.budgetDisplay == null) {
                onCalculationBudget()
            }
        }

        return updateFormModelLiveDate
    }

    fun onCalculationBudget(budgetModel: BudgetModel? = null) {

        // An explicit argument takes priority over the repository budget; with neither there is no
        // request and no loading status.
        val tem = budgetModel ?: temCreateAdRepository.budget ?: return

        disposables += RxServiceFactory.shared.getGoogleBudgetDetail(tem)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { loadingStatus.postValue( OutputProtocolType.Loading )}
            .subscribeBy(
                onError = {
                    loadingStatus.postValue(OutputProtocolType.Failure(it))
                },
                onNext = {

                    if (it.third == null && it.first.isNotEmpty() && it.second.isNotEmpty()) {

                        loadingStatus.postValue(OutputProtocolType.Success)

                        val budgetDisplay = it.first
                        val remarkDisplay = it.second

                        updateFormModelLiveDate.value?.let { list ->

                            val newList = list.toMutableList()
                            val index = list.indexOfFirst {
                                it.cellType == SettingCellType.budget
                            }

                            // tem may be the repository's own budget object, so these writes can
                            // show there even before the assignment below.
                            tem.budgetDisplay = budgetDisplay
                            tem.remarkDisplay = remarkDisplay

                            // An existing budget row has its model swapped in place, which also
                            // changes that row inside the current list; without one, a budget row
                            // is inserted at the top.
                            if (index != -1) {
                                newList[index].budgetModel = tem
                            } else {
                                newList.add(0, AdDetailFormModel(budgetModel = tem, cellType = SettingCellType.budget))
                            }

                            updateFormModelLiveDate.postValue(newList)
                            temCreateAdRepository.budget = tem
                        }

                    } else {
                        loadingStatus.postValue( OutputProtocolType.Failure(it.third ?: BTThrowable("")) )
                    }
                }
            )
    }

    fun onResetBudget() {
        temCreateAdRepository.budget = null
    }

    fun onUpdateBidStrategy(strategyModel: BidStrategyModel) {
        updateFormModelLiveDate.value?.let { list ->
            val item = list.firstOrNull { it.cellType == SettingCellType.strategy }
            // The row is changed in place and the same list is reposted; with no strategy row, the
            // list is reposted unchanged. The repository is updated even when the LiveData holds
            // no value.
            item?.bidStrategyModel = strategyModel
            updateFormModelLiveDate.postValue(list)
        }
        temCreateAdRepository.bidStrategy = strategyModel
    }

    fun onUpdateAdName(source: String) {
        updateFormModelLiveDate.value?.let { list ->
            val item = list.firstOrNull { it.cellType == SettingCellType.adName}
            item?.adName = source
            updateFormModelLiveDate.postValue(list)
        }
        temCreateAdRepository.campaignName = source
    }

    fun onCreateAd() {

        try {
            // onVerifyData throws BTThrowable before any request is built. A failed check
            // therefore posts only its specific error action, and the catch below swallows the
            // exception, logging it only in debug builds.
            disposables += onVerifyData()
                .let {
                    RxServiceFactory.shared.onChangeSmartShoppingAd(temCreateAdRepository.adKey, it)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe { createAdLiveDate.postValue(CreateAdAction.Loading) }
                }.subscribeBy (
                    onError = {
                        createAdLiveDate.postValue(CreateAdAction.CreateError(it))
                    },
                    onNext = {

                        when(it.second) {
                            null -> createAdLiveDate.postValue(CreateAdAction.CreateSuccess)
                            else -> createAdLiveDate.postValue(CreateAdAction.CreateError(it.second!!))
                        }
                    }
                )
        } catch (e: BTThrowable) {
            if (AppUtils.shared.isDebug()) Log.i(this::class.java.simpleName, "驗證數據錯誤 -> $e")
        }
    }

    //region private functions
    private fun initFormData(): List<AdDetailFormModel> {

        val list = mutableListOf<AdDetailFormModel>()

        // budget item
        list.add(
            AdDetailFormModel().apply {
                this.cellType = SettingCellType.budget
                this.budgetModel = temCreateAdRepository.budget
                // isEdit is true only when the repository's setting type is creation; a null
                // budget leaves nothing to mark.
                this.budgetModel?.isEdit = temCreateAdRepository.settingAdType == SettingAdType.creation
            }
        )

        // strategy item
        list.add(
            AdDetailFormModel().apply {
                this.cellType = SettingCellType.strategy
                this.bidStrategyModel = temCreateAdRepository.bidStrategy
            }
        )

        // ad name
        list.add(
            AdDetailFormModel().apply {
                this.cellType = SettingCellType.adName
                this.adName = temCreateAdRepository.campaignName
            }
        )

        // product group
        list.add(
            AdDetailFormModel().apply {
                this.cellType = SettingCellType.productGroup
                this.selectedItems = temCreateAdRepository.selectedProducts
            }
        )

        return list
    }

    private fun onVerifyData(): HashMap<String, Any> {
        val dict = hashMapOf<String, Any>()

        if (temCreateAdRepository.budget == null) {
            createAdLiveDate.postValue(CreateAdAction.ShowBudgetError)
            throw BTThrowable(-1111)
        }

        // This check runs before the null check below. With ROAS selected, a target under 100 (for
        // example 80) fails, and a null target counts as 0 and fails too. A null strategy skips
        // this check and is caught at the next one.
        if (temCreateAdRepository.bidStrategy != null && temCreateAdRepository.bidStrategy?.isSelectROAS == true && (temCreateAdRepository.bidStrategy?.targetROA ?: 0) < 100 ) {
            createAdLiveDate.postValue(CreateAdAction.ShowBidStrategyTargetError)
            throw BTThrowable(-1111)
        }

        if (temCreateAdRepository.bidStrategy == null) {
            createAdLiveDate.postValue(CreateAdAction.ShowBidStrategyError)
            throw BTThrowable(-1111)
        }

        dict.put("name", temCreateAdRepository.campaignName)
        temCreateAdRepository.budget?.let { budget ->
            dict.put("start_datetime", budget.startDatetime)

            // An end time of -1 or lower leaves end_datetime out of the request.
            if (budget.endDatetime > -1) {
                dict.put("end_datetime", budget.endDatetime)
            }

            dict.put("budget", budget.budget)
        }

        temCreateAdRepository.bidStrategy?.let { bidStrategy ->
            if (bidStrategy.isSelectROAS) {
                // target_roas is sent only when ROAS is selected; otherwise the strategy adds no
                // key.
                dict.put("target_roas", bidStrategy.targetROA)
            }
        }

        // Each selected product becomes a map whose only entry is its itemId under "id".
        dict.put("products", temCreateAdRepository.selectedProducts.map {
            hashMapOf(
                "id" to it.itemId
            )
        })

        return dict
    }
    //endregion
}
