/*
 * Shows the account's credit balances, this month's spend, and a paged credit history list with
 * period tabs, a filter screen and an export shortcut. The balances come from
 * App.me.rxAccountCreditModel. Spend, history sections and loading state arrive as LiveData from
 * CreditManagerViewModel, whose currentTabType, currentFilterType, isRefresh and hasMoreData shape
 * each getAccountCreditInfo call. The filter screen is opened with the current filter and
 * callBackResultKey and posts its choice back on that LiveEventBus key, which stores the filter
 * and reloads. Any screen posting true on topUpRefreshCreditKey triggers the same reload while
 * this activity is observing.
 */
package com.garmerel.boutir.activity.credit

import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.lifecycle.Observer
import com.google.android.material.tabs.TabLayout
import com.jakewharton.rxbinding4.material.selectionEvents
import com.jaychang.srv.OnLoadMoreListener
import com.jaychang.srv.SimpleCell
import com.jeremyliao.liveeventbus.LiveEventBus
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.credit.cells.CreditHistoryCell
import com.garmerel.boutir.activity.credit.cells.CreditHistoryFilterHeaderView
import com.garmerel.boutir.activity.credit.cells.CreditManagerHeaderView
import com.garmerel.boutir.activity.credit.models.AccountCreditHistoryModel
import com.garmerel.boutir.activity.credit.models.CreditHistoryFilterModel
import com.garmerel.boutir.activity.credit.models.CreditHistoryTab
import com.garmerel.boutir.activity.credit.models.CreditSectionHeader
import com.garmerel.boutir.activity.credit.models.SectionHeaderType
import com.garmerel.boutir.activity.credit.viewModels.CreditManagerViewModel
import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import com.garmerel.boutir.app.App
import com.garmerel.boutir.model.CurrencyType
import com.garmerel.boutir.model.SectionModel
import com.garmerel.boutir.utils.AppUtils
import com.garmerel.boutir.utils.LanguageUtil
import com.garmerel.boutir.utils.getFormattedPrice
import com.garmerel.boutir.utils.inject
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import io.reactivex.rxjava3.kotlin.subscribeBy
import kotlinx.android.synthetic.main.activity_credit_manager.*
import org.jetbrains.anko.startActivity
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Top-level key that other screens post on; a true value makes this activity reload credit info.
 */
val topUpRefreshCreditKey = "TopUpManagerRefreshCreditKey"

class CreditManagerActivity : BasicActivity() {

    private val managerViewModel by viewModel<CreditManagerViewModel>()
    /**
     * Handed to CreditHistoryFilterActivity as its CallBackResultKey extra; the chosen filter
     * model comes back on this key.
     */
    private val callBackResultKey = "CallBackResultKey"

    override fun setLayout(): Int {
        return R.layout.activity_credit_manager
    }

    override fun onBindView(savedInstanceState: Bundle?) {

        // -- 初始設定
        initCommon()

        // -- 初始Event
        initEvent()
    }

    override fun onResume() {
        super.onResume()
        AppUtils.shared.setStatusBarColor(this, R.color.COLOR_Plan_Nai)
        toolbar.setBackgroundResource(R.color.COLOR_Plan_Nai)
    }

    private fun initCommon() {

        refreshLayout.setEmptyString(R.string.TXT_Promotion_Credit_Topup_Not_History_Available)
        // Starts with the bottom loading indicator hidden; it is shown only while the view model
        // reports Loading during paging.
        refreshLayout.isHiddenLoadingStatus()

        // -- 初始Toolbar
        val currency = App.me.account?.currency ?: CurrencyType.HKD.currencyName

        // inject fills the Currency placeholder in the title, using the account's currency or
        // HKD's name when no account is loaded.
        toolbar.setTitle(
            getString(R.string.TXT_Promotion_Credit_Manager_Title).inject(
                hashMapOf(
                    "Currency" to currency
                )))

        // -- 初始 spendMonthLabel
        spendMonthLabel.text = "$0.00"

        // -- 初始 reservedCreditLabel
        reservedCreditLabel.text =
            "${getString(R.string.TXT_Promotion_Credit_Manager_Reserved_Creait_Amount)} $0.00"

        // -- 初始Tab
        tabLayout.addTab(getTab(CreditHistoryTab.all), 0)
        // Each tab carries its CreditHistoryTab as the tag, which the tab selection handler reads
        // back; tabs without one are ignored there.
        tabLayout.addTab(getTab(CreditHistoryTab.oneDay), 1)
        tabLayout.addTab(getTab(CreditHistoryTab.seven), 2)
        tabLayout.addTab(getTab(CreditHistoryTab.twentyEight), 3)
        // Tab 0 is selected here, before initEvent subscribes to selection events.
        tabLayout.selectTab(tabLayout.getTabAt(0))

        // -- 賬戶Credit資料異動
        App.me.rxAccountCreditModel.subscribe({

            // Falls back to "0.00" whenever the account value, credit model or amount is null;
            // both labels are rewritten on every emission.
            availableCreditLabel.text = "$${it.value?.creditModel?.usableAmount?.getFormattedPrice() ?: "0.00"}"
            reservedCreditLabel.text =
                "${getString(R.string.TXT_Promotion_Credit_Manager_Reserved_Creait_Amount)} $${it.value?.creditModel?.reservedAmount?.getFormattedPrice() ?: "0.00"}"

        }, {
            // Stream errors are only logged, and only in debug builds, so the labels keep their
            // last values.
            if (AppUtils.shared.isDebug()) Log.i(CreditManagerActivity::class.java.simpleName, "監聽數據異常 -> $it")
        }).addTo()

        // -- LiveEvent
        LiveEventBus.get(topUpRefreshCreditKey, Boolean::class.java).observe(this, Observer { isRefresh ->
            if (isRefresh) {
                managerViewModel.getAccountCreditInfo()
            }
        })

        // -- LiveEvent 監聽返回過濾條件
        LiveEventBus.get(callBackResultKey, CreditHistoryFilterModel::class.java).observe(this, Observer {

            // Uses the model's equality, so posting back the same filter does nothing.
            if (it == managerViewModel.currentFilterType) return@Observer

            // Stored before the reload so the request below uses the new filter.
            managerViewModel.currentFilterType = it

            managerViewModel.getAccountCreditInfo()

            // The export icon is hidden for the "all" filter and shown for any narrower one.
            toolbar.rightIcon2View.visibility = if (it.isFilterAll()) {
                View.GONE
            } else {
                View.VISIBLE
            }

        })

    }

    private fun initEvent() {

        // -- 關閉
        toolbar.leftIconView.setOnShakeProofClickListener {
            finish()
        }.addTo()

        // -- 充值
        topUpButton.setOnShakeProofClickListener {
            startActivity<TopUpCreditActivity>()
        }.addTo()

        // -- 篩選
        toolbar.rightIconView.setOnShakeProofClickListener {
            // Sends the current filter, or a default model when none is set yet, plus the key the
            // filter screen should post its result on.
            startActivity<CreditHistoryFilterActivity>(
                Pair("SelectedFilterTypeKey", managerViewModel.currentFilterType ?: CreditHistoryFilterModel()),
                Pair("CallBackResultKey", callBackResultKey),
            )
        }.addTo()

        // -- 匯出
        toolbar.rightIcon2View.setOnShakeProofClickListener {
            startActivity<CreditHistoryExportActivity>()
        }.addTo()

        // -- availableCreditInfoButton
        availableCreditInfoButton.setOnShakeProofClickListener {
            openInfoDialog()
        }.addTo()

        // -- SelectedListener
        tabLayout.selectionEvents()
            .compose(provider.bindToLifecycle())
            .subscribeBy(onError = {
                if (AppUtils.shared.isDebug()) Log.d(
                    CreditManagerActivity::class.java.simpleName, "選擇Tab失敗->$it"
                )
            }, onNext = {
                val tab = it.tab.tag as? CreditHistoryTab ?: return@subscribeBy
                if (tab == managerViewModel.currentTabType) return@subscribeBy
                val isClearLiveData: Boolean = managerViewModel.currentFilterType == null
                managerViewModel.currentTabType = tab
                managerViewModel.getAccountCreditInfo(isRefresh = isClearLiveData)
            }).addTo()

        // -- 下拉刷新
        refreshLayout.getSwipeRefreshView()?.setOnRefreshListener {
            // Pull-to-refresh always passes isRefresh true, so the view model restarts the history
            // from the beginning.
            managerViewModel.getAccountCreditInfo(isRefresh = true)
        }

        // -- 滑動到底部事件
        refreshLayout.recyclerView.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore() {
                // Paging passes isRefresh false; shouldLoadMore stops further calls once
                // hasMoreData is false.
                managerViewModel.getAccountCreditInfo(isRefresh = false)
            }

            override fun shouldLoadMore(): Boolean {
                return managerViewModel.hasMoreData
            }
        })

        // -- monitor loadSpendAmountLiveData
        managerViewModel.loadSpendAmountLiveData.observe(this, Observer {
            spendMonthLabel.text = "$${it.getFormattedPrice()}"
        })

        // -- monitor creditHistoryLiveData
        managerViewModel.creditHistoryLiveData.observe(this, Observer { sectionModelArray ->
            confirmCell(sectionModelArray)
        })

        // -- monitor loadingStatus
        managerViewModel.loadingStatus.observe(this, Observer {
            when (it) {
                is OutputProtocolType.Loading -> {
                    // The view model's isRefresh flag decides which indicator shows: the swipe
                    // spinner for a refresh, the bottom loader for a next page.
                    if (managerViewModel.isRefresh) {
                        refreshLayout.isHiddenSwipeRefresh(false)
                    } else {
                        refreshLayout.isHiddenLoadingStatus(false)
                    }
                }
                is OutputProtocolType.Success -> {
                    // Success and Failure both clear both indicators and re-check the empty view;
                    // Failure also shows the error text when it has one.
                    hideLoading()
                    refreshLayout.isHiddenSwipeRefresh()
                    refreshLayout.isHiddenLoadingStatus()
                    refreshLayout.checkAndShowEmptyView()
                }
                is OutputProtocolType.Failure -> {
                    hideLoading()
                    refreshLayout.isHiddenSwipeRefresh()
                    refreshLayout.isHiddenLoadingStatus()
                    refreshLayout.checkAndShowEmptyView()
                    it.throwable.localizedMessage?.let { it1 -> showMessageDialog(it1) }
                }
            }
        })

    }

    /**
     * Flattens the sections into one cell list: each section adds a header cell, then one
     * CreditHistoryCell per record. For example, two sections holding 3 and 2 records yield 2 + 3
     * + 2 = 7 cells.
     */
    private fun confirmCell(items: List<SectionModel<CreditSectionHeader, AccountCreditHistoryModel>>) {

        val cells = arrayListOf<SimpleCell<*, *>>()

        items.forEach { item ->

            // -- 加入Section Header
            if (item.model.headerType == SectionHeaderType.filter) {
                // Sections of the filter header type get a header cell with no data, and all
                // others show their section model.
                cells.add(CreditHistoryFilterHeaderView(Unit))
            } else {
                cells.add(CreditManagerHeaderView(item.model))
            }

            item.itemArray.forEach {
                // -- 加入歷史
                val cell = CreditHistoryCell(it).apply {
                    setOnCellClickListener(object : SimpleCell.OnCellClickListener<AccountCreditHistoryModel> {
                        // Tapping a record opens its detail screen with the record passed under
                        // HistoryDetailModelKey.
                        override fun onCellClicked(item: AccountCreditHistoryModel) {
                            // -- 查看歷史詳情
                            startActivity<CreditHistoryDetailActivity>(Pair("HistoryDetailModelKey", item))
                        }
                    })
                }
                cells.add(cell)
            }
        }

        // -- 設定
        refreshLayout.setCells(
            cells, managerViewModel.isRefresh
        )
        // The indicators are cleared here as well as on Success, since new history data can arrive
        // apart from a loading status change.
        refreshLayout.isHiddenSwipeRefresh()
        refreshLayout.isHiddenLoadingStatus()
        refreshLayout.checkAndShowEmptyView()
    }

    /**
     * The tag lets the tab selection handler map a tab back to its period.
     */
    private fun getTab(type: CreditHistoryTab): TabLayout.Tab {
        return tabLayout.newTab().setText(getTabTitle(type)).setTag(type)
    }

    private fun getTabTitle(type: CreditHistoryTab): String {
        return when (type) {
            CreditHistoryTab.all ->
                getString(R.string.TXT_Promotion_Facebook_Ad_Create_Select_Product_All_Text)
            CreditHistoryTab.oneDay ->
                "1 ${getString(R.string.TXT_Promotion_Credit_Manager_Day_Title)}"
            CreditHistoryTab.seven ->
                "7 ${getString(R.string.TXT_Promotion_Credit_Manager_Day_Title)}${if (!LanguageUtil.isChinese()) "s" else ""}"
            CreditHistoryTab.twentyEight ->
                "28 ${getString(R.string.TXT_Promotion_Credit_Manager_Day_Title)}${if (!LanguageUtil.isChinese()) "s" else ""}"
        }
    }

    /**
     * The dialog uses the reserved credit string as its title and the available credit description
     * as its body, both as string resources.
     */
    private fun openInfoDialog() {
        showMessageDialog(
            R.string.TXT_Promotion_Credit_Manager_Reserved_Creait_Amount,
            R.string.TXT_Promotion_Credit_Manager_Available_Credit_Desc
        )
    }

}
