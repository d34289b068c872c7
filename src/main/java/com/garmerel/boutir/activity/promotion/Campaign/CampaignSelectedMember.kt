/*
 * Shows a paged, filterable list of members so the user can pick members for a campaign or for a
 * tier change. The intent extras set the entry mode, the starting selection and the optional
 * campaign. initCommon then installs the default filter and requests the first page. loadData asks
 * DataRepository for one cursor page, and onBindData turns the result into cells, putting the
 * filter summary and selected-count cells at the top of page one. Sticky EventBus events, received
 * only between onStart and onStop, replace the filter or sync the selection. The done button
 * either opens the tier change screen, posts the selection back and finishes, or confirms and
 * sends member IDs to modifyCampaign.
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
import com.garmerel.boutir.activity.people.ChangeMemberTierActivity
import com.garmerel.boutir.activity.people.PeopleHomeFilterActivity
import com.garmerel.boutir.activity.people.cells.PeopleHomeFilterCell
import com.garmerel.boutir.activity.people.models.CommonFilterModel
import com.garmerel.boutir.activity.people.models.StatusType
import com.garmerel.boutir.activity.promotion.Cells.CampaignMemberCell
import com.garmerel.boutir.activity.promotion.Cells.CampaignMemberViewCell
import com.garmerel.boutir.activity.promotion.Dialog.ConfirmStopCampaignDialog
import com.garmerel.boutir.activity.promotion.Models.CampaignModel
import com.garmerel.boutir.app.App
import com.garmerel.boutir.app.EventConstantForPeople
import com.garmerel.boutir.app.EventConstantForStore
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.manager.getMemberWithFilter
import com.garmerel.boutir.manager.modifyCampaign
import com.garmerel.boutir.model.SSMCustomer
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.inject
import com.garmerel.boutir.utils.setOnShakeProofClickListener

import kotlinx.android.synthetic.main.activity_campaign_selected_member.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivity

class CampaignSelectedMember : BasicActivity() {

    /**
     * Intent extra keys read by initCommon and also passed on to ViewMembersActivity and
     * ChangeMemberTierActivity.
     */
    companion object {
        const val ENTERFORDETAILKEY = "ENTERFORDETAILKEY"
        const val ISCREATEKEY = "ISCREATEKEY"
        const val CAMPAIGNMODELKEY = "CAMPAIGNMODELKEY"
        const val SELECTEDMEMBERARRAYKEY = "SELECTEDMEMBERARRAYKEY"
    }

    override fun setLayout(): Int {
        return R.layout.activity_campaign_selected_member
    }

    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }

    /**
     * The subscription is live only while started; because both handlers are sticky, an event
     * posted while this screen was stopped is delivered when it registers again.
     */
    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    /**
     * It must be set by onSettingDefaultFilter before the first loadData, which reads it;
     * initCommon keeps that order.
     */
    private lateinit var selectedFilterModel: CommonFilterModel

    /**
     * Members are matched by id everywhere in this class, not by object identity.
     */
    private var selectedMemberArray = mutableListOf<SSMCustomer>()
    private var campaignModel: CampaignModel? = null
    /**
     * An empty cursor marks a fresh load, and onBindData then clears the existing cells before
     * adding new ones.
     */
    private var cursor: String = ""
    private var isCreate = true
    /**
     * The load-more listener reads this value; it is false while a request is in flight, so
     * scrolling cannot start a second request.
     */
    private var hasNextPage = true
    private var enterSelectedMemberType: SelectedMemberEnterType = SelectedMemberEnterType.createCampaign

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun didSelectedFilterUpdate(event: EventConstantForPeople.UpdateDataWithFilter) {
        // Removing the sticky event stops it from being delivered again at the next onStart, which
        // would reload the list.
        EventBus.getDefault().removeStickyEvent(event)
        selectedFilterModel = event.filterModel
        cursor = ""
        loadData(1)
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun udateSelectedMemberState(event: EventConstantForStore.CampaignUpdateMemberList) {
        EventBus.getDefault().removeStickyEvent(event)
        val selectedMembers = event.selectedMembers
        val currentSelectedMembers = selectedMembers.filter { it.isSelected }
        // Only the number of selected entries is compared. For example, with 3 members selected
        // here and 2 flagged in the event, the selection becomes those 2 and the visible cells are
        // resynced.
        if (currentSelectedMembers.size != selectedMemberArray.size) {
            selectedMemberArray.clear()
            selectedMemberArray.addAll(currentSelectedMembers)
            onHandleRefreshData(selectedMembers)
        }
    }

    private fun initCommon() {
        (intent.getSerializableExtra(SELECTEDMEMBERARRAYKEY) as? List<SSMCustomer>)?.let {
            selectedMemberArray.clear()
            selectedMemberArray.addAll(it)
        }
        isCreate = intent.getBooleanExtra(ISCREATEKEY, true)
        campaignModel = intent.getSerializableExtra(CAMPAIGNMODELKEY) as? CampaignModel
        // valueOf throws IllegalArgumentException unless the string exactly matches an enum
        // constant name.
        val selectedMemberTypeRaw = intent.getStringExtra(ENTERFORDETAILKEY) ?: SelectedMemberEnterType.createCampaign.identifier
        enterSelectedMemberType = SelectedMemberEnterType.valueOf(selectedMemberTypeRaw)

        onSettingDefaultFilter()
        // The peopleTab check comes first, so in that mode isCreate has no effect on the label.
        if (enterSelectedMemberType == SelectedMemberEnterType.peopleTab) {
            doneButton.setText(R.string.TXT_SSM_Member_Change_Tier_Level)
        } else if (isCreate) {
            doneButton.setText(R.string.TXT_APP_Done)
        } else {
            doneButton.setText(R.string.TXT_Promotion_Campaign_Member_AddOrView_Confirm)
        }

        val viewColor = ColorUtils.shared.queryThemePrimaryColor(this)
        recyclerRefreshLayout.setColorSchemeColors(viewColor)

        // Loading bar tinted with the theme colour, filling from the left
        val progress = ClipDrawable(ColorDrawable(viewColor), Gravity.LEFT, ClipDrawable.HORIZONTAL)
        recyclerLoadingView.progressDrawable = progress
        recyclerLoadingView.visibility = View.GONE

        // Clearing the cursor makes onBindData replace the list instead of appending to it.
        recyclerRefreshLayout.setOnRefreshListener {
            cursor = ""
            loadData(1)
        }
        recyclerView.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore() {
                // Page numbers only tell the first page, which gets the header cells, from every
                // later page; paging itself follows the cursor.
                this@CampaignSelectedMember.loadData(2)
            }

            override fun shouldLoadMore(): Boolean {
                return hasNextPage
            }
        })

        loadData(1)
    }

    private fun onSettingDefaultFilter() {
        selectedFilterModel = CommonFilterModel.defaultFilter()
        val currentAccount = App.me.currentSubscription
        // A non-plus subscription drops all tiers from the filter. Otherwise the first tier and
        // the first status are relabelled, and first() throws if the default filter has none.
        if (currentAccount != null && !currentAccount.isPlusPlan()) {
            selectedFilterModel.tiers.clear()
        } else {
            selectedFilterModel.tiers.first().tierName = getString(R.string.TXT_Common_Filter_All_Title)
        }
        selectedFilterModel.status.first().type = StatusType.all.identifier
        selectedFilterModel.status.first().displayName = getString(R.string.TXT_SSM_People_Filter_All_Members)
    }

    private fun initEvent() {
        toolbar.leftIconView.setOnShakeProofClickListener {
            finish()
        }.addTo()

        doneButton.setOnShakeProofClickListener {
            if (enterSelectedMemberType == SelectedMemberEnterType.peopleTab) {
                if (selectedMemberArray.isEmpty()) {
                    showMessageDialog(R.string.TXT_SSM_Member_Change_Tier_Hint)
                } else {
                    startActivity<ChangeMemberTierActivity>(SELECTEDMEMBERARRAYKEY to selectedMemberArray)
                }
            } else {
                if (isCreate) {
                    // It is posted sticky so the target member page receives it even if it
                    // registers after this screen finishes.
                    EventBus.getDefault().postSticky(EventConstantForStore.CampaignDidSelectedUpdateForTargetMemberPage(selectedMemberArray))
                    finish()
                } else {
                    openConfirmAddedDialog()
                }
            }
        }.addTo()
    }

    private fun loadData(page: Int) {
        recyclerLoadingView.visibility = View.VISIBLE

        // A missing status filter falls back to all, and a missing tier sends an empty tier id.
        val currentStatusType = selectedFilterModel.statusFilter?.statusType ?: StatusType.all
        val currentTireID = selectedFilterModel.selectedTier?.id.orEmpty()
        hasNextPage = false
        DataRepository.shared.getMemberWithFilter(
            currentStatusType,
            currentTireID,
            selectedFilterModel.totalSpending,
            cursor,
            campaignId = campaignModel?.campaignId
                ) { result ->
                    recyclerLoadingView.visibility = View.GONE
                    recyclerRefreshLayout.isRefreshing = false
                    // On an error, binding is skipped and hasNextPage stays false, so load-more
                    // stops until a pull-to-refresh or a filter change.
                    result.throwable?.localizedMessage?.let { showMessageDialog(it); return@getMemberWithFilter }
                    onBindData(result, page)
                }

    }

    private fun onBindData(result: DataRepository.ListResponse<SSMCustomer>, page: Int) {
        val cellModelArray = mutableListOf<SimpleCell<*, *>>()
        // The first page starts with the filter summary and the selected-count cells
        if (page == 1) {
            // The tier name appears in the summary only for an activated-tier account on a plus
            // plan whose filter still has tiers; with no tier chosen it reads as the "All" title.
            val currentSubscription = if (App.me.account?.isActivatedTier == true) {
                val subscription = App.me.currentSubscription
                if (subscription?.isPlusPlan() == true) {
                    if (selectedFilterModel.tiers.isNotEmpty()) {
                        selectedFilterModel.selectedTier?.tierName ?: getString(R.string.TXT_Common_Filter_All_Title)
                    } else {
                        ""
                    }
                } else {
                    ""
                }
            } else {
                ""
            }

            var tplString = StatusType.all.identifier
            selectedFilterModel.statusFilter?.let {
                tplString = it.displayName
            }
            // For example, tier "Gold" and status "All Members" with a spending value give "Gold,
            // All Members, " followed by the spending template with that value injected under
            // "currency".
            if (currentSubscription.isNotEmpty()) {
                tplString = currentSubscription + ", " + tplString
            }
            val securityDepositPrefix = selectedFilterModel.totalSpending
            if (securityDepositPrefix != null && securityDepositPrefix.isNotEmpty()) {
                val depositTplString = getString(R.string.TXT_Store_Tier_Card_Spending_Title)
                val depositData = hashMapOf<String, String>()
                depositData["currency"] = securityDepositPrefix
                val deposit = depositTplString.inject(depositData)
                tplString = tplString + ", " + deposit
            }
            cellModelArray.add(PeopleHomeFilterCell(tplString).apply {
                setOnCellClickListener {
                    startActivity<PeopleHomeFilterActivity>("SELECTEDFILTERMODELKEY" to selectedFilterModel)
                }
            })
            // The count cell sits at position 1, right after the filter cell at 0, and holds an
            // Int; updateSelectedCount and onHandleRefreshData depend on that position and type.
            cellModelArray.add(CampaignMemberViewCell(selectedMemberArray.size).apply {
                callBack = {
                    if (selectedMemberArray.isNotEmpty()) {
                        // Campaign details are passed only when a campaign exists; the
                        // ENTERFORDETAILKEY flag tells the two cases apart.
                        if (campaignModel == null) {
                            startActivity<ViewMembersActivity>(
                                ISCREATEKEY to isCreate,
                                SELECTEDMEMBERARRAYKEY to selectedMemberArray,
                                ENTERFORDETAILKEY to false
                            )
                        } else {
                            startActivity<ViewMembersActivity>(
                                ISCREATEKEY to isCreate,
                                SELECTEDMEMBERARRAYKEY to selectedMemberArray,
                                ENTERFORDETAILKEY to true,
                                CAMPAIGNMODELKEY to (campaignModel!!)
                            )
                        }
                    }
                }
            })
        }
        result.results.forEach {
            // In create mode, fetched members already in the selection are marked selected by id;
            // in edit mode the flags stay as returned.
            if (isCreate) {
                val isContant = selectedMemberArray.any { item ->
                    item.id == it.id
                }
                if (isContant) {
                    it.isSelected = true
                }
            }
            cellModelArray.add(CampaignMemberCell(it).apply {
                callBack =  {i, j ->
                    this@CampaignSelectedMember.updateSelected(i, j)
                }
            })
        }
        // An empty cursor means a fresh load, so the old cells are replaced
        if (cursor.isEmpty()) {
            recyclerView.removeAllCells(false)
        }
        cursor = result.cursor
        // An empty cursor from the server ends paging.
        hasNextPage = result.cursor.isNotEmpty()
        recyclerView.addCells(cellModelArray)
    }

    /**
     * It copies each displayed member's isSelected from the event list, matching by id, and
     * rewrites the count cell. That cell is not notified by itself because the whole adapter is
     * refreshed right after.
     */
    private fun onHandleRefreshData(memberArray: List<SSMCustomer>) {
        recyclerView.allCells.forEach {
            if (it.item is SSMCustomer) {
                val model = it.item as? SSMCustomer
                model?.let {currentModel ->
                    memberArray.firstOrNull { item ->
                        item.id == currentModel.id
                    }?.let { selectedModel ->
                        currentModel.isSelected = selectedModel.isSelected
                        it.item = currentModel
                    }
                }
            } else if (it.item is Int) {
                this.updateSelectedCount(1, false)
            }
        }
        recyclerView.adapter?.notifyDataSetChanged()
    }

    private fun updateSelected(index: Int, itemModel: SSMCustomer) {
        // Read-only members cannot be toggled.
        if (itemModel.isReadOnly) { return }
        val selectedModel = selectedMemberArray.firstOrNull {
            it.id == itemModel.id
        }
        // If the member is already selected it is removed and cleared, otherwise it is added and
        // flagged; the count cell then shows the new size.
        selectedModel?.let {
            itemModel.isSelected = false
            selectedMemberArray.remove(selectedModel)
        } ?: kotlin.run {
            itemModel.isSelected = true
            selectedMemberArray.add(itemModel)
        }
        // The index is used as the member's position in allCells, and the payload 1 asks the
        // adapter for a partial rebind.
        recyclerView.allCells[index].item = itemModel
        recyclerView.adapter?.notifyItemChanged(index, 1)
        updateSelectedCount(1)
    }

    private fun updateSelectedCount(index: Int, isReload: Boolean = true) {
        // It assumes a count cell exists at the index, so it is called only after the first page
        // has been bound.
        recyclerView.allCells[index].item = selectedMemberArray.size
        if (isReload) {
            recyclerView.adapter?.notifyItemChanged(index, 1)
        }
    }

    private fun openConfirmAddedDialog() {
        ConfirmStopCampaignDialog.create(this,R.string.TXT_Promotion_Campaign_Member_Add_Confirm_Title,
            R.string.TXT_Promotion_Campaign_Member_Add_Confirm_Desc)  {
            callServiceAddMember()
        }.show()
    }

    private fun callServiceAddMember() {
        // Without a campaign nothing is sent and the screen stays open. With one, the ids of the
        // whole current selection go under "member_ids".
        campaignModel?.let {
            showLoading()
            val params: MutableMap<String, Any> = HashMap()
            val memberIDs = selectedMemberArray.map { it.id }
            params["member_ids"] = memberIDs
            DataRepository.shared.modifyCampaign(it.campaignId, params) { result ->
                hideLoading()
                result.throwable?.localizedMessage?.let { message -> this@CampaignSelectedMember.showMessageDialog(message); return@modifyCampaign }
                // A sticky refresh event is posted before finish so that screens registering later
                // still see that members changed.
                EventBus.getDefault().postSticky(EventConstantForStore.CampaignViewMemberRefresh(true))
                finish()
            }
        }
    }
}
