/*
 * Shows a paged list of promotion campaigns filtered by three tabs: ongoing, scheduled and
 * finished. A tab switch, pull-to-refresh or a sticky EventBus refresh event each clear the
 * cursor, set isReloadData and call loadData. Load-more keeps the cursor so the next page is
 * appended. loadData sends the filter and cursor to DataRepository, stores the returned cursor and
 * hands the results to bindCellData, which clears the list only on reload and shows campaign cards
 * according to the subscription plan. Tapping a card opens its detail screen and sends a tracking
 * event named from the tab and the campaign kind.
 */
package com.garmerel.boutir.activity.promotion.Campaign

import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View

import androidx.appcompat.widget.AppCompatButton

import com.jaychang.srv.OnLoadMoreListener
import com.jaychang.srv.kae.SimpleCell
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.promotion.Cells.CampaignCartCell
import com.garmerel.boutir.activity.promotion.Cells.CampaignDescriptionCell
import com.garmerel.boutir.activity.promotion.Models.CampaignModel
import com.garmerel.boutir.activity.promotion.Models.CreateCampaignFormType
import com.garmerel.boutir.activity.promotion.Models.ViewCampaignType
import com.garmerel.boutir.activity.subscription.billing.SubscriptionWebActivity
import com.garmerel.boutir.app.App
import com.garmerel.boutir.app.EventConstantForStore
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.manager.getCampaignArray
import com.garmerel.boutir.manager.isShopPlanUp
import com.garmerel.boutir.utils.setTrackEvent
import com.garmerel.boutir.utils.showUpgradePlanDialog
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.setOnShakeProofClickListener

import kotlinx.android.synthetic.main.activity_campaigan_list.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivity

class CampaignListActivity : BasicActivity() {

    // for condition judge if update status
    private var isReloadData = false

    //button
    private var selectedTab: AppCompatButton? = null

    // data stuff
    private var cursor = ""

    /**
     * Starts as ongoing, may be replaced from the intent extra in initCommon and is rewritten on
     * every tab switch; loadData sends its identifier as the filter.
     */
    var campaignType: ViewCampaignType = ViewCampaignType.ongoing

    override fun setLayout(): Int? {
        return R.layout.activity_campaigan_list
    }

    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }

    /**
     * Registering here means a sticky refresh event posted while this screen was stopped is still
     * delivered when it becomes visible again.
     */
    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun hotRefreshData(event: EventConstantForStore.CampaignArrayRefresh) {
        // The sticky event is removed first so it is not delivered again after the next
        // onStop/onStart cycle; an event with refresh false is consumed without reloading.
        EventBus.getDefault().removeStickyEvent(event)
        if (event.refresh) {
            cursor = ""
            isReloadData = true
            loadData()
        }
    }

    private fun initCommon() {
        // When the extra is absent the default ongoing type is kept.
        intent.getStringExtra(SELECTEDCAMPAIGNTYPE)?.let {
            campaignType = ViewCampaignType.typeOf(it)
        }

        // 为 recyclerView 设置颜色
        val colorPrimary = ColorUtils.shared.queryThemePrimaryColor(this)
        recyclerRefreshLayout.setColorSchemeColors(colorPrimary)
        // The drawable clips horizontally from the left edge, so the loading bar fills in the
        // theme primary color.
        val progressDrawable = ClipDrawable(ColorDrawable(colorPrimary), Gravity.LEFT, ClipDrawable.HORIZONTAL)
        recyclerLoadingView.progressDrawable = progressDrawable
        recyclerLoadingView.visibility = View.GONE

        recyclerRefreshLayout.setOnRefreshListener {
            cursor = ""
            isReloadData = true
            loadData()
        }

        // An empty cursor stops further paging, including before the first response arrives.
        recyclerView.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore() {
                // With isReloadData false, bindCellData appends the next page instead of clearing
                // the list.
                isReloadData = false
                loadData()
            }

            override fun shouldLoadMore(): Boolean {
                return cursor.isNotEmpty()
            }
        })

        // selectedTab is still null here, so this call always passes the early return in
        // onChangeTabState and triggers the first load.
        when (campaignType) {
            ViewCampaignType.scheduled -> onChangeTabState(scheduledButton)
            ViewCampaignType.finished -> onChangeTabState(finishedButton)
            else -> onChangeTabState(onGoingButton)
        }
    }

    private fun initEvent() {
        // toolbar back
        toolbar.leftIconView.setOnShakeProofClickListener {
            finish()
        }.addTo()

        // 增加新的 campaign
        toolbar.rightTextView.setOnShakeProofClickListener {
            // Campaign creation is offered only when isShopPlanUp is true; otherwise the upgrade
            // dialog is shown.
            if (isShopPlanUp()) {
                startActivity<CreateCampaignMenuActivity>()
            } else {
                this@CampaignListActivity.upgradePlan()
            }
        }.addTo()

        //button handle
        onGoingButton.setOnShakeProofClickListener {
            onChangeTabState(onGoingButton)
        }.addTo()
        scheduledButton.setOnShakeProofClickListener {
            onChangeTabState(scheduledButton)
        }.addTo()
        finishedButton.setOnShakeProofClickListener {
            onChangeTabState(finishedButton)
        }.addTo()
    }

    private fun upgradePlan() {
        this.showUpgradePlanDialog(
            R.string.TXT_POMOTION_More_Coupon_Msg,
            R.string.TXT_APP_Later,
            R.string.TXT_SUBSCRIPTION_Upgrade_Now,
        ) { toUpgrade ->
            if (toUpgrade) this.startActivity<SubscriptionWebActivity>()
        }
    }

    private fun onChangeTabState(sender: AppCompatButton) {
        val originSelectButton = selectedTab

        // Ignore taps on the tab that is already selected
        if (sender == originSelectButton) return

        // All three tabs are deselected first, so exactly one stays selected afterwards.
        arrayOf(onGoingButton, scheduledButton, finishedButton).forEach {
            it.isSelected = false
        }

        sender.isSelected = true
        selectedTab = sender

        when (sender) {
            onGoingButton -> campaignType = ViewCampaignType.ongoing
            scheduledButton -> campaignType = ViewCampaignType.scheduled
            finishedButton -> campaignType = ViewCampaignType.finished
        }

        // Reload the list for the selected tab
        cursor = ""
        isReloadData = true
        loadData()
    }



    /**
     * For example, the first page of the finished tab sends filter set to the finished identifier
     * and an empty cursor.
     */
    private fun loadData() {
        this.showLoading()
        val parameters = HashMap<String, String>()
        parameters["filter"] = campaignType.identifier
        parameters["cursor"] = cursor

        DataRepository.shared.getCampaignArray(parameters) { response: DataRepository.ListResponse<CampaignModel> ->
            this.hideLoading()
            recyclerRefreshLayout.isRefreshing = false
            // On failure only a dialog is shown; the cursor and the current cells stay unchanged.
            when {
                response.throwable != null -> {
                    showMessageDialog(response.throwable!!.message)
                }
                else -> {
                    // The returned cursor drives the next load-more; an empty value ends paging.
                    cursor = response.cursor
                    bindCellData(response.results)
                }
            }
        }
    }

    /**
     * Shop and plus plans see cards in every tab; any other plan sees them only in the finished
     * tab.
     */
    private fun bindCellData(resultArray: List<CampaignModel>) {
        val itemList = mutableListOf<SimpleCell<*>>()
        if (App.me.currentSubscription?.isShopPlan() == true) {
            itemList.addAll(createCell(resultArray))
        } else if (App.me.currentSubscription?.isPlusPlan() == true) {
            itemList.addAll(createCell(resultArray))
        } else if (campaignType == ViewCampaignType.finished) {
            itemList.addAll(createCell(resultArray))
        } else {
            // With no cards added, forcing a reload clears any cells already shown.
            isReloadData = true
        }
        if (isReloadData) {
            recyclerView.removeAllCells(false)
            // The hint cell is added after the cards, and only on a reload of a non-empty ongoing
            // page, so appended pages never repeat it.
            if (resultArray.isNotEmpty() && campaignType == ViewCampaignType.ongoing) {
                val description = getString(R.string.TXT_Promotion_Campaign_Cart_Ongoing_Hint)
                itemList.add(CampaignDescriptionCell(description))
            }
        }
        recyclerView.addCells(itemList)
    }

    private fun createCell(resultArray: List<CampaignModel>): List<SimpleCell<*>> {
        val simpleCells = mutableListOf<SimpleCell<*>>()

        resultArray.forEach {
            val cell = CampaignCartCell(it)
            // campaignType is read when the card is tapped, not when the cell is built.
            cell.callBack = {
                startActivity<CampaignDetailActivity>("CAMPAIGNDETAILKEY" to cell.item)
                val name = when (campaignType) {
                    ViewCampaignType.ongoing -> "view_by_ongoing"
                    ViewCampaignType.scheduled -> "view_by_scheduled"
                    else -> "view_by_archived"
                }
                val ga = cell.item.onCreateGA(name)
                setTrackEvent(ga, "Campaign")
            }
            simpleCells.add(cell)
        }
        return simpleCells
    }

    /**
     * Appends a suffix for three campaign kinds, for example view_by_scheduled plus a seasonal
     * campaign gives view_by_scheduled_order_discount; any other kind returns the name unchanged.
     */
    fun CampaignModel.onCreateGA(name: String): String {
        var str = name
        when (getCampaignType()) {
            CreateCampaignFormType.firstTimePurchase -> str += "_first_time"
            CreateCampaignFormType.seasonal -> str += "_order_discount"
            CreateCampaignFormType.feeShipping -> str += "_free_shipping"
            else -> {}
        }
        return str
    }

    companion object {
        /**
         * Intent extra key whose string value is parsed by ViewCampaignType.typeOf to choose the
         * first selected tab.
         */
        const val SELECTEDCAMPAIGNTYPE = "SELECTEDCAMPAIGNTYPE"
    }
}
