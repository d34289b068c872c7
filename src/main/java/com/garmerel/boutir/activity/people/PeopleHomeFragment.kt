/*
 * Shows the People tab: a paged list of store members with a filter summary, an optional
 * member-count header and an upsell panel for plans below the shop tier. Loading starts from
 * PeopleHomeViewModel.loadData, and results come back through peopleLiveData into bindCustomers,
 * which builds the cells and passes them to the RefreshRecycleView. The view model's
 * selectedFilterModel is the state that all the parts share. onSettingDefaultFilter resets it,
 * sticky EventBus events replace it, and getFilterValue and updateFilterCounter render it.
 * EventBus registration lasts from onStart to onStop, so events posted while the fragment is
 * stopped arrive as sticky events when it registers again.
 */
package com.garmerel.boutir.activity.people

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.view.isVisible
import androidx.lifecycle.Observer
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.jaychang.srv.OnLoadMoreListener
import com.jaychang.srv.SimpleCell
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicFragment
import com.garmerel.boutir.activity.people.cells.PeopleEmptyCell
import com.garmerel.boutir.activity.people.cells.PeopleHomeFilterCell
import com.garmerel.boutir.activity.people.cells.PeopleMemberCell
import com.garmerel.boutir.activity.people.cells.PeopleMemberCountCell
import com.garmerel.boutir.activity.people.cells.PeopleMemberWithCartCell
import com.garmerel.boutir.activity.people.models.CommonFilterModel
import com.garmerel.boutir.activity.people.models.StatusType
import com.garmerel.boutir.activity.people.viewModels.PeopleHomeViewModel
import com.garmerel.boutir.activity.product.category.models.Resource
import com.garmerel.boutir.activity.promotion.Campaign.CampaignSelectedMember
import com.garmerel.boutir.activity.promotion.Campaign.SelectedMemberEnterType
import com.garmerel.boutir.activity.store.models.TierModel
import com.garmerel.boutir.activity.subscription.billing.SubscriptionWebActivity
import com.garmerel.boutir.app.App
import com.garmerel.boutir.app.EventConstantForPeople
import com.garmerel.boutir.manager.isEnterPeopleWithHomePage
import com.garmerel.boutir.manager.isFreePlan
import com.garmerel.boutir.manager.isPlusPlan
import com.garmerel.boutir.manager.isShopPlanUp
import com.garmerel.boutir.manager.setEnterPeopleWithHomePage
import com.garmerel.boutir.model.SSMCustomer
import com.garmerel.boutir.utils.AppLanguageType
import com.garmerel.boutir.utils.LanguageUtil
import com.garmerel.boutir.utils.OpenUrlUtils
import com.garmerel.boutir.utils.equalsIgnoreCase
import com.garmerel.boutir.utils.inject
import com.garmerel.boutir.utils.setHidden
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.utils.setTrackEvent
import com.garmerel.boutir.widget.NToolbar
import com.garmerel.boutir.widget.RefreshRecycleView
import com.garmerel.boutir.widget.theme.ThemeLinearLayout
import com.garmerel.boutir.widget.theme.ThemeTextView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivity
import org.koin.androidx.viewmodel.ext.android.viewModel
import com.garmerel.boutir.widget.BottomTabManager

/**
 * The Reloadable callback does nothing here; data loads from onPageShown, the swipe-refresh
 * listener, paging and the sticky event handlers.
 */
class PeopleHomeFragment : BasicFragment(), BottomTabManager.Reloadable, BottomTabManager.TabFragment {
    override fun reload() {}
    /**
     * Koin supplies a view model scoped to this fragment, so selectedFilterModel and the paging
     * state survive view recreation for as long as the fragment lives.
     */
    private val peopleHomeViewModel : PeopleHomeViewModel by viewModel()
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_people_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The wrapper and its inner RecyclerView each get a white background.
        requireView().findViewById<RefreshRecycleView>(R.id.recyclerBaseView).setBackgroundResource(R.color.white)
        requireView().findViewById<RefreshRecycleView>(R.id.recyclerBaseView).recyclerView.setBackgroundResource(R.color.white)

        // The default filter is set before any load, so the filter cell and the first request both
        // start from a known model.
        onSettingDefaultFilter()
        requireView().findViewById<RefreshRecycleView>(R.id.recyclerBaseView).isHiddenLoadingStatus()

        // The INA language gets its own intro image; every other language uses the default one.
        requireView().findViewById<ImageView>(R.id.sellingImageView).setImageResource(
            when (LanguageUtil.appLanguageType) {
                AppLanguageType.INA -> R.drawable.starter_membership_intro_customer_details_id
                else -> R.drawable.starter_membership_intro_customer_details
            }
        )
        initEvent()
    }

    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Returns early if the host activity is missing, finishing or destroyed, because the checks
     * below use requireView and the activity.
     */
    override fun onPageShown() {
        if (mActivity == null || mActivity?.isDestroyed == true || mActivity?.isFinishing == true) {
            return
        }

        // 已经有内容时 不再reload
        if (requireView().findViewById<RefreshRecycleView>(R.id.recyclerBaseView).isEmpty()) {
            // On the free plan the toolbar's right icon, which opens the Import/Convert sheet, is
            // hidden.
            requireView().findViewById<NToolbar>(R.id.toolbar).getRightIconView().setHidden(isFreePlan())
            onSettingDefaultFilter()

            // Tap on 'People'
            App.me.trackingEventGA("SSM", "Home_tap_people_tab")

            // Only shop-tier plans and above load members; lower plans see the upsell panel, and
            // no request is made.
            if (isShopPlanUp()) {
                requireView().findViewById<ThemeLinearLayout>(R.id.upsellBaseView).setHidden(true)
                peopleHomeViewModel.loadData()
            } else {
                requireView().findViewById<ThemeLinearLayout>(R.id.upsellBaseView).setHidden(false)
            }
        }
    }

    /**
     * Applies a filter model delivered as a sticky event, and removes the event right away so it
     * is not delivered again on the next register in onStart.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onUpdateDataWithFilter(event: EventConstantForPeople.UpdateDataWithFilter) {
        EventBus.getDefault().removeStickyEvent(event)
        var shouldRefresh = false
        val newModel = event.filterModel
        val currentModel = peopleHomeViewModel.selectedFilterModel
        // Only the first selected tier and status are compared; when nothing is selected both
        // sides are null and count as unchanged.
        val newTierId = newModel.tiers.filter { it.isSelected }.firstOrNull()?.id
        val currentTierId = currentModel.tiers.filter { it.isSelected }.firstOrNull()?.id

        val newStatusType = newModel.status.filter { it.isSelected }.firstOrNull()?.type
        val currentStatusType = currentModel.status.filter { it.isSelected }.firstOrNull()?.type


        // Without activated tiers a tier-only change is ignored and does not replace the stored
        // model. For example, status "all" to "all" with spending going from null to "500" still
        // triggers a refresh.
        if (App.me.account?.isActivatedTier == true) {
            if ( newTierId != currentTierId || newStatusType != currentStatusType || newModel.totalSpending != currentModel.totalSpending) {
                shouldRefresh = true
                peopleHomeViewModel.selectedFilterModel = newModel
                updateFilterCounter(newModel)
                onUpdateFilterCell()
            }

        } else {
            if ( newStatusType != currentStatusType || newModel.totalSpending != currentModel.totalSpending) {
                shouldRefresh = true
                peopleHomeViewModel.selectedFilterModel = newModel
                updateFilterCounter(newModel)
                onUpdateFilterCell()
            }
        }

        // One reload after the model, the badge counter and the filter cell have been updated, so
        // the request uses the new model.
        if (shouldRefresh) {
            peopleHomeViewModel.loadData()
        }
    }

    /**
     * Re-runs onPageShown, which reloads only when the list is still empty.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onUpdateDataWithChangeTier(event: EventConstantForPeople.onUpdateDataWithChangeTier) {
        EventBus.getDefault().removeStickyEvent(event)
        if (event.isRefresh) {
            onPageShown()
        }
    }

    /**
     * Unlike the tier-change handler, this one refreshes the filter cell text and reloads even
     * when the list already has content.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun UpdatePeopleTabDataWithModifyTier(event: EventConstantForPeople.UpdatePeopleTabDataWithModifyTier) {
        EventBus.getDefault().removeStickyEvent(event)
        if (event.isRefresh) {
            onUpdateFilterCell()
            peopleHomeViewModel.loadData()
        }
    }

    /**
     * Called once per view from onViewCreated, so each listener and the LiveData observer are
     * attached once per view.
     */
    private fun initEvent() {
        requireView().findViewById<ThemeTextView>(R.id.upgradeButton).setOnClickListener {
            actionUpgradePlan()
        }

        setUpMenuItemClick()

        requireView().findViewById<ThemeTextView>(R.id.searchButton).setOnClickListener {
            mActivity?.startActivity<MemberSearchActivity>()
        }

        requireView().findViewById<AppCompatImageButton>(R.id.filterButton).setOnClickListener {
            // Opens the filter screen with the current model under the key it reads; the selection
            // is applied back here only through onUpdateDataWithFilter.
            mActivity?.startActivity<PeopleHomeFilterActivity>("SELECTEDFILTERMODELKEY" to peopleHomeViewModel.selectedFilterModel)
        }

        requireView().findViewById<RefreshRecycleView>(R.id.recyclerBaseView).getSwipeRefreshView()?.setOnRefreshListener {
            peopleHomeViewModel.loadData()
        }

        // Load-more calls loadData(false) to fetch the next page. shouldLoadMore follows
        // hasNextPage, so no request is made past the last page.
        requireView().findViewById<RefreshRecycleView>(R.id.recyclerBaseView).recyclerView.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore() {
                peopleHomeViewModel.loadData(false)
            }

            override fun shouldLoadMore(): Boolean {
                return peopleHomeViewModel.hasNextPage
            }
        })

        // Observing with viewLifecycleOwner removes the observer when the view is destroyed, so a
        // recreated view does not get duplicate callbacks.
        peopleHomeViewModel.peopleLiveData.observe(this.viewLifecycleOwner, Observer {
            when(it) {
                is Resource.Loading -> {
                    // isRefresh picks which indicator is in use, the pull-to-refresh spinner or
                    // the bottom loading status; the Failure branch hides that same one.
                    if (peopleHomeViewModel.isRefresh) {
                        requireView().findViewById<RefreshRecycleView>(R.id.recyclerBaseView).isHiddenSwipeRefresh(isHidden = false)

                    } else {
                        requireView().findViewById<RefreshRecycleView>(R.id.recyclerBaseView).isHiddenLoadingStatus(isHidden = false)
                    }
                }

                is Resource.Success -> {
                    // A Success is expected to carry non-null data; the !! throws otherwise.
                    bindCustomers(it.data!!)
                }

                is Resource.Failure -> {
                    if (peopleHomeViewModel.isRefresh) {
                        requireView().findViewById<RefreshRecycleView>(R.id.recyclerBaseView).isHiddenSwipeRefresh()

                    } else {
                        requireView().findViewById<RefreshRecycleView>(R.id.recyclerBaseView).isHiddenLoadingStatus()
                    }
                    // A dialog is shown only when the failure has a message.
                    it.throwable.message?.let {
                        showMessageDialog(it)
                    }
                }
            }
        })
    }

    /**
     * Builds a new default model on each call, which drops any filter the user chose earlier.
     */
    private fun onSettingDefaultFilter() {
        peopleHomeViewModel.selectedFilterModel = CommonFilterModel.defaultFilter()

        // Below Plus the tier list is emptied, so getFilterValue shows no tier part and
        // updateFilterCounter finds no selected tier. Plus relabels the first tier entry with the
        // "All" title; first() requires the default model to hold at least one tier and one
        // status.
        if (!isPlusPlan()) {
            peopleHomeViewModel.selectedFilterModel.tiers.clear()
        } else {
            mActivity?.let {
                peopleHomeViewModel.selectedFilterModel.tiers.first().tierName = it.getString(R.string.TXT_Common_Filter_All_Title)
            }
        }

        // The home-page flag is cleared as soon as it is read, so only this entry opens on the
        // new-members-in-7-days filter. Its label is English for every language except ZhHant.
        if ( isEnterPeopleWithHomePage() ) {
            // 是从HomeTab 点击总注册会员进入的
            setEnterPeopleWithHomePage(false)
            peopleHomeViewModel.selectedFilterModel.status.first().displayName = if(LanguageUtil.appLanguageType != AppLanguageType.ZhHant) "New members in last 7 days" else "新註冊會員（最新7天內）"
            peopleHomeViewModel.selectedFilterModel.status.first().type = StatusType.newMember7Days.identifier
        } else {
            peopleHomeViewModel.selectedFilterModel.status.first().type = StatusType.all.identifier
            mActivity?.let {
                peopleHomeViewModel.selectedFilterModel.status.first().displayName = it.getString(R.string.TXT_SSM_People_Filter_All_Members)
            }

        }
        // Refreshes the summary cell only; the badge counter is not touched here.
        onUpdateFilterCell()
    }

    private fun setUpMenuItemClick() {
        addTo(
            requireView().findViewById<NToolbar>(R.id.toolbar).getRightIconView().setOnShakeProofClickListener {
                actionMore()
            }
        )
    }

    /**
     * Counts active filter dimensions, one each for a selected tier whose id is not "ALL" (any
     * case), a selected status other than all, and a spending value other than null or "-1".
     * Example: tier "g1" selected, status all, spending "500" gives 2.
     */
    private fun updateFilterCounter(model: CommonFilterModel) {
        val tierSelected: TierModel? = model.tiers.find { it.isSelected && !(it.id.equalsIgnoreCase("ALL")) }
        var count: Int = if (tierSelected != null) 1 else 0

        val statusSelected = model.status.find { it.isSelected && it.type != StatusType.all.identifier}
        count += if (statusSelected != null) 1 else 0

        if ( model.totalSpending != null && model.totalSpending != "-1" ) {
            count += 1
        }

        // The badge is hidden at zero and shows the count otherwise.
        requireView().findViewById<TextView>(R.id.filterCountView).isVisible = count != 0

        requireView().findViewById<TextView>(R.id.filterCountView).text = count.toString()
    }

    private fun onUpdateFilterCell() {
        // Updates only when the first cell is the filter cell; if it is not, nothing changes.
        if (requireView().findViewById<RefreshRecycleView>(R.id.recyclerBaseView).recyclerView.allCells.firstOrNull() is PeopleHomeFilterCell) {
            requireView().findViewById<RefreshRecycleView>(R.id.recyclerBaseView).recyclerView.allCells?.firstOrNull()?.setItem(getFilterValue())
            requireView().findViewById<RefreshRecycleView>(R.id.recyclerBaseView).notifyItemChanged(0)
        }
    }

    /**
     * Joins the parts with commas in the order tier, status, spending. Example: tier "Gold",
     * status "All members", spending "500" gives "Gold, All members, " plus the spending title
     * filled with 500.
     */
    private fun getFilterValue(): String {
        var tierName = ""
        // The tier part needs activated tiers, the Plus plan and a non-empty tier list. If no tier
        // is selected it falls back to the "All" title string.
        if (App.me.account?.isActivatedTier == true) {
            if (isPlusPlan() && peopleHomeViewModel.selectedFilterModel.tiers.isNotEmpty()) {
                val tierSelected = peopleHomeViewModel.selectedFilterModel.selectedTier
                tierName = tierSelected?.tierName ?: mActivity!!.getString(R.string.TXT_Common_Filter_All_Title)
            }
        }

        // When the model has no status filter, the status part is the identifier of StatusType.all
        // rather than a display name.
        var statusName = StatusType.all.identifier
        peopleHomeViewModel.selectedFilterModel.statusFilter?.let {
            statusName = it.displayName
        }

        var filterValue = statusName
        if (tierName.isNotEmpty()) {
            filterValue = "$tierName, $statusName"
        }

        // Any non-empty spending string is added, with its value put under the "currency" key of
        // the spending title.
        peopleHomeViewModel.selectedFilterModel.totalSpending?.let {
            if (it.isNotEmpty()) {
                val spendingName = mActivity!!.getString(R.string.TXT_Store_Tier_Card_Spending_Title)
                filterValue += ", ${spendingName.inject(hashMapOf("currency" to it))}"
            }
        }

        return filterValue
    }

    /**
     * Turns one page of members into cells. On a reload it replaces the list and may add a count
     * header or an empty-state cell; on a later page it only appends member cells.
     */
    private fun bindCustomers(formViewModel: PeopleHomeViewModel.FormViewModel) {
        val list = ArrayList<SimpleCell<*, *>>()
        // 总数
        if ( formViewModel.isReload && formViewModel.members.isNotEmpty() ) {
            // The count header appears only on a reload that returned members, and only for the
            // all and newMember7Days status filters.
            if ( peopleHomeViewModel.selectedFilterModel.statusFilterType == StatusType.all ||
                peopleHomeViewModel.selectedFilterModel.statusFilterType == StatusType.newMember7Days ) {
                var isShowSelectedButton = false
                // The flag is true only when a subscription exists and is not Plus. In that case
                // tapping the header does nothing; otherwise it opens campaign member selection.
                App.me.currentSubscription?.let {
                    if (!it.isPlusPlan()) {
                        isShowSelectedButton = true
                    }
                }
                val memberCountCell = PeopleMemberCountCell(Pair(formViewModel.totalMemberCount.toString(), isShowSelectedButton))
                memberCountCell.setOnCellClickListener(object : SimpleCell.OnCellClickListener<Pair<String, Boolean>> {
                    override fun onCellClicked(it: Pair<String, Boolean>) {
                        if (!isShowSelectedButton) {
                            (mActivity as? AppCompatActivity)?.setTrackEvent("select", "SSM")
                            mActivity?.startActivity<CampaignSelectedMember>("ENTERFORDETAILKEY" to SelectedMemberEnterType.peopleTab.identifier)
                        }
                    }
                })
                list.add(memberCountCell)
            }
        }

        // member列表
        formViewModel.members.forEach { memberModel ->
            if (memberModel.cart != null) {
                val memberCell = PeopleMemberWithCartCell(memberModel)
                memberCell.setOnCellClickListener(object : SimpleCell.OnCellClickListener<SSMCustomer> {
                    override fun onCellClicked(it: SSMCustomer) {

                        App.me.trackingEventGA("SSM", "People_member_info")
                        mActivity?.startActivity<PeopleMemberDetailsActivity>("id" to it.id, "ISLOADORDERHISTORYKEY" to true)
                    }
                })
                list.add(memberCell)
            } else {
                val memberCell = PeopleMemberCell(memberModel)
                memberCell.setOnCellClickListener(object : SimpleCell.OnCellClickListener<SSMCustomer> {
                    override fun onCellClicked(it: SSMCustomer) {
                        App.me.trackingEventGA("SSM", "People_member_info")
                        mActivity?.startActivity<PeopleMemberDetailsActivity>("id" to it.id, "ISLOADORDERHISTORYKEY" to true)
                    }
                })
                list.add(memberCell)
            }
        }

        //  empty member cell
        if (formViewModel.members.isEmpty() && formViewModel.isReload) {
            val emptyCell = PeopleEmptyCell(-1)
            emptyCell.didTapCallBack = {
                OpenUrlUtils.shared.openBrowser(if (LanguageUtil.isChinese())  "http://bit.ly/appmemcn" else "http://bit.ly/appmemen")
            }
            list.add(emptyCell)
        }

        // isClean follows isReload, so a refresh replaces the cells and a later page appends to
        // them.
        requireView().findViewById<RefreshRecycleView>(R.id.recyclerBaseView).setCells(cells = list, isClean = formViewModel.isReload)
        // Hides the indicator that matches the kind of load that just finished.
        if (formViewModel.isReload) {
            requireView().findViewById<RefreshRecycleView>(R.id.recyclerBaseView).isHiddenSwipeRefresh()
        } else {
            requireView().findViewById<RefreshRecycleView>(R.id.recyclerBaseView).isHiddenLoadingStatus()
        }
    }

    private fun actionUpgradePlan() {
        mActivity?.startActivity<SubscriptionWebActivity>()
    }

    /**
     * Opens a bottom sheet with Import, Convert and Cancel. Each button dismisses the sheet before
     * it acts, and the !! calls require the layout to contain all three ids.
     */
    private fun actionMore() {
        mActivity?.let { activity ->
            val dialog = BottomSheetDialog(activity)
            dialog.setContentView(R.layout.bottom_sheet_people_home_more)

            dialog.findViewById<View>(R.id.importButton)!!.setOnClickListener {
                dialog.dismiss()
                /**
                 * Tap on 'Import'
                 */
                activity.startActivity<PeopleHomeConversionActivity>("page" to PeopleHomeConversionActivity.StaringPage.Import)
            }

            dialog.findViewById<View>(R.id.convertButton)!!.setOnClickListener {
                dialog.dismiss()
                /**
                 * Tap on 'Convert'
                 */
                App.me.trackingEventGA("SSM", "People_convert")
                activity.startActivity<PeopleHomeConversionActivity>("page" to PeopleHomeConversionActivity.StaringPage.Convert)
            }

            dialog.findViewById<View>(R.id.cancelButton)!!.setOnClickListener {
                dialog.dismiss()
            }

            // Back press and outside taps cannot close the sheet, so one of its three buttons must
            // be used.
            dialog.setCancelable(false)
            dialog.setCanceledOnTouchOutside(false)
            dialog.show()
        }
    }


}
