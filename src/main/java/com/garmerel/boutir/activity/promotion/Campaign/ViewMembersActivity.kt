/*
 * Shows a campaign's members, either from a list passed in the launching intent or fetched page by
 * page from the repository with a cursor, and lets the user toggle each row's selection.
 * initCommon reads the intent extras, sets up the toolbar, pull-to-refresh and load-more, then
 * either binds the passed list or calls loadData. The loadData callback stores the next cursor and
 * hands the results to onBindData, which builds cells whose callback goes to updateSelected. While
 * started, the screen listens for a sticky refresh event, and on back it posts a sticky event
 * before finishing.
 */
package com.garmerel.boutir.activity.promotion.Campaign

import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View

import com.jaychang.srv.OnLoadMoreListener
import com.jaychang.srv.SimpleCell
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.people.models.StatusType
import com.garmerel.boutir.activity.promotion.Cells.CampaignMemberCell
import com.garmerel.boutir.activity.promotion.Models.CampaignModel
import com.garmerel.boutir.app.EventConstantForStore.CampaignDetailRefresh
import com.garmerel.boutir.app.EventConstantForStore.CampaignUpdateMemberList
import com.garmerel.boutir.app.EventConstantForStore.CampaignViewMemberRefresh
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.manager.getMemberWithFilter
import com.garmerel.boutir.model.SSMCustomer
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.setOnShakeProofClickListener

import kotlinx.android.synthetic.main.activity_view_members.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivity

class ViewMembersActivity : BasicActivity() {
    companion object {
        const val SELECTEDMEMBERARRAYKEY = "SELECTEDMEMBERARRAYKEY"
        const val ISCREATEKEY = "ISCREATEKEY"
        const val CAMPAIGNMODELKEY = "CAMPAIGNMODELKEY"
        const val ENTERFORDETAILKEY = "ENTERFORDETAILKEY"
    }

    /**
     * Members passed in by the caller. When this is non-empty, refresh rebinds it instead of
     * fetching, and updateSelected mirrors toggles into the entry that indexOf finds by equality.
     */
    private var selectedMemberArray: MutableList<SSMCustomer> = mutableListOf()
    private var isCreate: Boolean = true
    private var campaignModel: CampaignModel? = null
    /**
     * Only decides whether onBindData replaces the cells (1) or appends to them (above 1). The
     * request itself is driven by cursor.
     */
    private var indexPage = 1
    /**
     * Empty means the first page. It also makes shouldLoadMore return false, so load-more stops
     * once the server returns an empty cursor.
     */
    private var cursor: String = ""
    private var enterSelectedMemberType = SelectedMemberEnterType.createCampaign
    /**
     * Set on every refresh event, whatever isRefresh holds, and reported through
     * CampaignDetailRefresh when the screen was entered from campaign detail.
     */
    private var isRefreshDetail = false
    override fun setLayout(): Int? = R.layout.activity_view_members

    override fun onBindView(savedInstanceState: Bundle?) {
        this.initCommon()
        this.initEvent()
    }

    override fun onStart() {
        super.onStart()
        // Registering in onStart with a sticky subscriber means an event posted while another
        // screen was on top is still delivered when this one returns.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    // region --- Subscribe
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun updateDataWithAddedMember(event: CampaignViewMemberRefresh) {
        // Removing the sticky event stops it from being delivered again on the next onStart.
        EventBus.getDefault().removeStickyEvent(event)
        if (event.isRefresh) {
            this.loadData()
        }

        this.isRefreshDetail = true
    }

    // endregion

    // region --- private method

    private fun initCommon() {
        val intent = this.intent

        val selectedMemberArray = intent.getSerializableExtra(SELECTEDMEMBERARRAYKEY) as? List<SSMCustomer>
        selectedMemberArray?.let {
            this.selectedMemberArray.clear()
            this.selectedMemberArray.addAll(it)
        }
        this.isCreate = intent.getBooleanExtra(ISCREATEKEY, true)
        this.campaignModel = intent.getSerializableExtra(CAMPAIGNMODELKEY) as? CampaignModel
        // valueOf matches by constant name, so the extra, and the default identifier, must equal a
        // constant's name or it throws IllegalArgumentException.
        val enterSelectedMemberString = intent.getStringExtra(ENTERFORDETAILKEY) ?:SelectedMemberEnterType.createCampaign.identifier
        this.enterSelectedMemberType = SelectedMemberEnterType.valueOf(enterSelectedMemberString)

        this.toolbar.rightIconView.visibility = View.GONE
        if (this.isCreate) {
            this.toolbar.setTitle(R.string.TXT_Promotion_Campaign_Seasonal_Individuals_Item_Title)
        } else {
            this.toolbar.setTitle(R.string.TXT_Promotion_Campaign_Member_AddORView_Title)
            // The right icon opens member selection. It is shown only for an existing campaign
            // that was not entered from campaign detail.
            if (this.enterSelectedMemberType != SelectedMemberEnterType.campaignDetail) {
                this.toolbar.rightIconView.visibility = View.VISIBLE
            }
        }

        // refresh color
        val color = ColorUtils.shared.queryThemePrimaryColor(this)
        this.recyclerRefreshLayout.setColorSchemeColors(color)

        // loading color
        val colorDrawable = ColorDrawable(color)
        // A horizontal ClipDrawable filled from the left draws the progress in the theme color.
        val clip = ClipDrawable(colorDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL)
        this.recyclerLoadingView.progressDrawable = clip
        this.recyclerLoadingView.visibility = View.GONE

        this.recyclerRefreshLayout.setOnRefreshListener {
            // Resetting both values makes the next fetch start at the first page and makes
            // onBindData clear the old cells.
            this.cursor = ""
            this.indexPage = 1
            if (this.selectedMemberArray.isEmpty()) {
                this.loadData()
            } else {
                this.recyclerRefreshLayout.isRefreshing = false
                this.onBindData(this.selectedMemberArray)
            }
        }

        // loadmore
        this.recyclerView.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore() {
                // Incremented before fetching so onBindData appends. For example, after the first
                // page indexPage becomes 2 and the new cells are added below.
                this@ViewMembersActivity.indexPage += 1
                this@ViewMembersActivity.loadData()
            }

            override fun shouldLoadMore(): Boolean = this@ViewMembersActivity.cursor.isNotEmpty()

        })

        if (this.selectedMemberArray.isEmpty()) {
            this.loadData()
        } else {
            this.onBindData(this.selectedMemberArray)
        }
    }

    private fun initEvent() {
        this.toolbar.leftIconView.setOnShakeProofClickListener {
            if (this.isCreate) {
                // In create mode the caller gets the current selected list back, whichever entry
                // type was used.
                EventBus.getDefault().postSticky(CampaignUpdateMemberList(this.selectedMemberArray))
            } else {
                if (this.enterSelectedMemberType == SelectedMemberEnterType.campaignDetail) {
                    EventBus.getDefault().postSticky(CampaignDetailRefresh(this.isRefreshDetail))
                } else {
                    EventBus.getDefault().postSticky(CampaignUpdateMemberList(this.selectedMemberArray))
                }
            }

            this.finish()
        }.addTo()

        this.toolbar.rightIconView.setOnShakeProofClickListener {
            this.startActivity<CampaignSelectedMember>(
                ViewMembersActivity.ISCREATEKEY to isCreate,
                ViewMembersActivity.ENTERFORDETAILKEY to enterSelectedMemberType.identifier,
                ViewMembersActivity.CAMPAIGNMODELKEY to this.campaignModel!!
            )
        }.addTo()

    }

    private fun loadData() {
        this.recyclerLoadingView.visibility = View.VISIBLE

        DataRepository.shared.getMemberWithFilter(
            filterType = StatusType.campaign,
            tierLevelId = "ALL",
            cursor = this.cursor,
            campaignId = this.campaignModel?.campaignId
        ) { response ->
            this.recyclerRefreshLayout.isRefreshing = false
            this.recyclerLoadingView.visibility = View.GONE

            // On failure only a dialog is shown: cursor and cells keep their previous state.
            response.throwable?.let {
                val error = it.localizedMessage
                this.showMessageDialog(error)
            } ?: run {
                this.cursor = response.cursor
                this.onBindData(response.results)
            }
        }
    }

    private fun onBindData(memberArray: List<SSMCustomer>? = null) {
        val cells = mutableListOf<CampaignMemberCell>()

        memberArray?.let {
            it.forEach {
                val cell = CampaignMemberCell(it)
                // The callback receives the cell's position and model, so updateSelected can
                // refresh that exact row.
                cell.callBack = { index, itemModel ->
                    this.updateSelected(index, itemModel)
                }
                cells.add(cell)
            }
        }

        // On the first page any existing cells are removed; on later pages the new cells are
        // appended.
        if (this.indexPage == 1) {
            this.recyclerView.removeAllCells()
        }
        this.recyclerView.addCells(cells)
    }
    // endregion

    // region --- cell callback

    private fun updateSelected(index: Int, itemModel: SSMCustomer) {
        // Read-only members ignore taps entirely.
        if (itemModel.isReadOnly == true) {
            return
        }

        val selectedIndex = this.selectedMemberArray.indexOf(itemModel)
        // A member that is found in selectedMemberArray and already selected is cleared. In every
        // other case it is marked selected, and its list entry is marked too if one exists; an
        // unlisted member is not added.
        if (selectedIndex >= 0 && itemModel.isSelected) {
            itemModel.isSelected = false
            this.selectedMemberArray[selectedIndex].isSelected = false
        } else {
            itemModel.isSelected = true
            if (selectedIndex >= 0) {
                this.selectedMemberArray[selectedIndex].isSelected = true
            }
        }

        // update cell
        val cell = this.recyclerView.getAllCells()[index] as SimpleCell<SSMCustomer, *>
        cell.setItem(itemModel)
        this.recyclerView.adapter?.notifyItemChanged(index, 1)
    }

    // endregion
}
