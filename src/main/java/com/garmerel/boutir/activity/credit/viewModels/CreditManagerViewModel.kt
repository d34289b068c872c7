/*
 * Loads a customer's paged credit history and this month's spend total through Rx service calls
 * and exposes both as LiveData. getAccountCreditInfo is the entry point: it resets paging on
 * refresh, records the mode, then calls loadAccountCredit and, when asked, getSpendAmount.
 * loadAccountCredit builds query params from the page size, cursor, filter and tab. It parses the
 * response on the io scheduler through onParsingResult, onGroupHistoryData and onChildHistoryData
 * into day-grouped sections. On the main thread it publishes them and updates the app-wide credit
 * subject. The cursor and isRefresh fields carry state between calls: each response's cursor feeds
 * the next page request, and isRefresh decides whether earlier sections are replaced or appended
 * to.
 */
package com.garmerel.boutir.activity.credit.viewModels

import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.garmerel.boutir.activity.base.BaseViewModel
import com.garmerel.boutir.activity.credit.models.AccountCreditHistoryModel
import com.garmerel.boutir.activity.credit.models.AccountCreditHistoryResponse
import com.garmerel.boutir.activity.credit.models.AccountCreditModel
import com.garmerel.boutir.activity.credit.models.CreditHistoryFilterModel
import com.garmerel.boutir.activity.credit.models.CreditHistoryTab
import com.garmerel.boutir.activity.credit.models.CreditSectionHeader
import com.garmerel.boutir.activity.credit.models.RxAccountCreditModel
import com.garmerel.boutir.activity.credit.models.SectionHeaderType
import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.manager.pageLoadSize
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.getAccountCredit
import com.garmerel.boutir.manager.rx.getSpendAmount
import com.garmerel.boutir.model.OptionalModel
import com.garmerel.boutir.model.SectionModel
import com.garmerel.boutir.utils.AppUtils
import com.garmerel.boutir.utils.endOfCurrentMonth
import com.garmerel.boutir.utils.dateEndTime
import com.garmerel.boutir.utils.dateZeroTime
import com.garmerel.boutir.utils.toDate
import com.garmerel.boutir.utils.initDateByDay
import com.garmerel.boutir.utils.startOfCurrentMonth

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.kotlin.plusAssign
import io.reactivex.rxjava3.kotlin.subscribeBy
import io.reactivex.rxjava3.schedulers.Schedulers

class CreditManagerViewModel : BaseViewModel() {
    /**
     * Backing store for creditHistoryLiveData; each section holds one day of history, optionally
     * preceded by a filter header section.
     */
    private val _creditHistoryLiveData = MutableLiveData<List<SectionModel<CreditSectionHeader, AccountCreditHistoryModel>>>()
    /**
     * Paging cursor sent as the "cursor" param; cleared on refresh, then overwritten from each
     * response in onGroupHistoryData.
     */
    private var cursor = ""
    val creditHistoryLiveData: LiveData<List<SectionModel<CreditSectionHeader, AccountCreditHistoryModel>>>
        get() = _creditHistoryLiveData
    /**
     * Read by loadAccountCredit for the "category" param and by onGroupHistoryData to decide on a
     * filter header; null sends "all".
     */
    var currentFilterType: CreditHistoryFilterModel? = null
    /**
     * Supplies optional start and end times through getDayToTimeInterval; null sends no time
     * bounds at all.
     */
    var currentTabType: CreditHistoryTab? = null
    /**
     * Starts at 0.0 and changes only when the spend-amount call succeeds with no error part.
     */
    val loadSpendAmountLiveData = MutableLiveData(0.0)
    var isRefresh = true
        private set
    var hasMoreData = true
        private set

    /**
     * 獲取顧客消費 - API
     * @param   isRefresh                   - 加載狀態
     * @param   isUpdateSpendAmount         - 刷新月消費金額
     */
    fun getAccountCreditInfo(isRefresh: Boolean = true, isUpdateSpendAmount: Boolean = false) {
        onCleared()

        // Refresh restarts paging from the first page by clearing the cursor; load-more keeps the
        // cursor from the previous response.
        if (isRefresh) {
            cursor = ""
        }

        hasMoreData = false
        // Must be set before loadAccountCredit, because onGroupHistoryData reads it when the
        // response arrives to choose between replacing and appending.
        this.isRefresh = isRefresh

        // 加載消費記錄
        loadAccountCredit()

        // 加載本月消費金額
        if (isUpdateSpendAmount) getSpendAmount()
    }

    /**
     * 加載消費記錄 - API
     */
    private fun loadAccountCredit() {
        val params: HashMap<String, String> = hashMapOf()
        params["hits"] = pageLoadSize.toString()
        params["cursor"] = cursor
        params["category"] = currentFilterType?.category ?: "all"
        // Each bound of the tab's interval is sent only when non-null, so either side of the range
        // may be left open.
        currentTabType?.getDayToTimeInterval()?.let { timeInterval ->
            timeInterval.first?.let {
                params["start_time"] = it.toString()
            }

            timeInterval.second?.let {
                params["end_time"] = it.toString()
            }
        }
        // The map step runs on the io scheduler, so grouping happens off the main thread; a
        // throwable carried inside the response is rethrown there and reaches onError like a
        // network failure.
        disposables += RxServiceFactory.shared.getAccountCredit(params)

            .map { onParsingResult(it) }

            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

            .doOnSubscribe { loadingStatus.postValue(OutputProtocolType.Loading) }
            .subscribeBy(
                onError = { excep ->
                    loadingStatus.postValue(OutputProtocolType.Failure(excep))
                }, onNext = { (first, second) ->
                    // 更新賬戶里的Credit
                    second?.let { accountCreditModel ->
                        // 賬戶未有Credit
                        (App.me.rxAccountCreditModel.value as OptionalModel<RxAccountCreditModel>).value.let { rxAccountCreditModel ->
                            // 賬戶沒有Credit
                            if (rxAccountCreditModel == null) {
                                // First credit seen for the account: wrap it and publish it to the
                                // app-wide subject.
                                App.me.rxAccountCreditModel.onNext(OptionalModel(RxAccountCreditModel(accountCreditModel)))
                            } else {
                                val localCreditModel = rxAccountCreditModel.creditModel
                                val remoteCreditModel = rxAccountCreditModel.creditModel

                                // 1. Local Credit 與 獲取的Credit不一至
                                // 2. Local Credit 與 獲取的Credit不存在
                                if (localCreditModel?.amount != accountCreditModel.amount || remoteCreditModel?.reservedAmount != accountCreditModel.amount) {
                                    // When the condition holds, the held RxAccountCreditModel is
                                    // updated in place and republished to subscribers of the
                                    // app-wide subject.
                                    rxAccountCreditModel.creditModel = accountCreditModel
                                    App.me.rxAccountCreditModel.onNext(OptionalModel(rxAccountCreditModel))
                                }
                            }
                        }
                    }

                    _creditHistoryLiveData.value = first
                }
            )
    }

    /**
     * 加載本月消費金額 - API
     */
    private fun getSpendAmount() {
        val params: HashMap<String, String> = hashMapOf()
        // The bounds cover the whole current month, from the first day's zero time to the last
        // day's end time.
        params["start_time"] = startOfCurrentMonth().dateZeroTime.toString()
        params["end_time"] = endOfCurrentMonth().dateEndTime.toString()

        disposables += RxServiceFactory.shared.getSpendAmount(params)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { excep ->
                    val message = "加載Month Spend Amount 異常 -> $excep"
                    if (AppUtils.shared.isDebug())
                        Log.d(CreditManagerViewModel::class.java.simpleName, message)
                },
                onNext = { (first, second) ->
                    if (second != null) {
                        // A non-null second part is treated as an error: it is only logged in
                        // debug builds and loadSpendAmountLiveData keeps its previous value.
                        val message = "加載Month Spend Amount 異常 -> $second"
                        if (AppUtils.shared.isDebug())
                            Log.d(CreditManagerViewModel::class.java.simpleName, message)
                    } else {
                        loadSpendAmountLiveData.value = first
                    }

                }
            )
    }

    /**
     * ParsingResult
     * @param   result - AccountCreditHistoryResponse
     */
    private fun onParsingResult(result: DataRepository.SingleResponse<AccountCreditHistoryResponse>): Pair<List<SectionModel<CreditSectionHeader, AccountCreditHistoryModel>>, AccountCreditModel?> {
        // Rethrowing turns a failed response into an Rx error; past this point result is taken as
        // non-null by the !! below.
        result.throwable?.let { throw it }

        // Starts from a copy of the sections already shown so load-more can append to them;
        // refresh clears this copy in onGroupHistoryData.
        val groupArray = creditHistoryLiveData.value?.toMutableList() ?: mutableListOf()
        val creditModel = onGroupHistoryData(groupArray, result.result!!)

        return groupArray to creditModel
    }

    /**
     * 格式化分組
     * @param   groupArray - 分組數據
     * @param   response   - 更新數據
     */
    private fun onGroupHistoryData(groupArray: MutableList<SectionModel<CreditSectionHeader, AccountCreditHistoryModel>> = mutableListOf(), response: AccountCreditHistoryResponse): AccountCreditModel? {
        // Stores the next-page cursor before grouping, in both refresh and load-more mode.
        cursor = response.cursor

        // 下拉加載
        if (isRefresh) {
            // Refresh drops all earlier sections, so the result holds only this page, with the
            // filter header first when the filter is reserved.
            groupArray.clear()

            // 過濾器
            currentFilterType?.let { filterModel ->
                if (filterModel.isReserved()) {
                    // 添加Header
                    groupArray.add(
                        SectionModel(
                            CreditSectionHeader(headerType = SectionHeaderType.filter),
                            arrayListOf()
                        )
                    )
                }
            }

            // 有消費記錄
            if (response.changes.isNotEmpty()) {
                // 添加消費記錄
                onChildHistoryData(groupArray, response.changes)
            }
        }
        // 加載更多
        else {
            // 有消費記錄
            if (response.changes.isNotEmpty()) {
                // Load-more puts each item into an existing day section or adds new sections after
                // the earlier ones.
                onChildHistoryData(groupArray, response.changes)
            }
        }

        // Returned so the caller can update the app-wide credit; when null, the app-wide credit is
        // left unchanged.
        return response.credit
    }

    /**
     * 加載消費記錄
     * @param   groupArray  - 分組數據
     * @param   items       - 數據
     */
    private fun onChildHistoryData(groupArray: MutableList<SectionModel<CreditSectionHeader, AccountCreditHistoryModel>> = mutableListOf(), items: List<AccountCreditHistoryModel>) {
        // Groups items by calendar day in response order. Example: items on days D1, D1, D2 give
        // sections [D1: 2 items] and [D2: 1 item]; a next-page item on D1 then joins the existing
        // D1 section instead of starting a new one.
        items.forEach {
            // 目前為空
            if (groupArray.isEmpty()) {
                groupArray.add(
                    SectionModel(
                        CreditSectionHeader(executeTime = it.executeTime),
                        mutableListOf(it)
                    )
                )
            } else {
                // 日期是否一樣
                val canInsert = groupArray.indexOfFirst { e ->
                    val a = e.model.executeTime.toDate
                    val b = it.executeTime.toDate
                    // Sections match when initDateByDay gives equal values for both execute times;
                    // indexOfFirst returns the first matching section, or -1 when there is none.
                    initDateByDay(a) == initDateByDay(b)
                }

                // 在同一範圍內
                if (canInsert > -1) {
                    // Adds the item to the matched section's itemArray in place; the section keeps
                    // its original header.
                    groupArray[canInsert]
                        .apply { itemArray.add(it) }
                } else {
                    // 不同日期，新增分組
                    groupArray.add(
                        SectionModel(
                            CreditSectionHeader(executeTime = it.executeTime),
                            mutableListOf(it)
                        )
                    )
                }
            }
        }
    }
}
