/*
 * Lets the user choose who a campaign targets (all members, customers, chosen tiers or chosen
 * individual members) and hands the choice back through a sticky EventBus event. initCommon reads
 * the form type and any earlier target from the intent, decides which switches and tier rows
 * appear, and builds the tier list. Radio changes and tier-cell clicks change selectedTarget in
 * place, and onBindData then syncs the switches and expands or collapses the tier and individual
 * panels to match its targetType. While the screen is started, a sticky member-update event
 * replaces the chosen member list, and the toolbar's right button checks the choice before posting
 * it.
 */
package com.garmerel.boutir.activity.promotion.Campaign

import android.os.Bundle
import android.view.View

import com.jakewharton.rxbinding4.widget.checkedChanges
import com.jaychang.srv.SimpleCell
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.people.cells.CommonFilterCell
import com.garmerel.boutir.activity.promotion.Models.CreateCampaignFormType
import com.garmerel.boutir.activity.promotion.Models.TargetMemberType
import com.garmerel.boutir.activity.promotion.Models.TargetType
import com.garmerel.boutir.activity.store.models.TierModel
import com.garmerel.boutir.app.App
import com.garmerel.boutir.app.EventConstantForStore
import com.garmerel.boutir.manager.isShopPlanDown
import com.garmerel.boutir.utils.setTrackEvent
import com.garmerel.boutir.utils.inject
import com.garmerel.boutir.utils.ViewAnimationUtils
import com.garmerel.boutir.utils.setOnShakeProofClickListener

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

import kotlinx.android.synthetic.main.activity_campaign_target_menu.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivity

class CampaignTargetMenuActivity : BasicActivity() {

    companion object {
        /**
         * Intent extra keys: the form type is required, and the earlier target is optional.
         */
        const val SELECTCAMPAIGNFORMTYPEKEY = "SELECTCAMPAIGNFORMTYPEKEY"
        const val SELECTEDTARGETTYPEKEY = "SELECTEDTARGETTYPEKEY"
    }

    /**
     * Set only from the intent extra, so starting the screen without a CreateCampaignFormType
     * extra fails at the when in initCommon.
     */
    private lateinit var selectedCampaignFormType: CreateCampaignFormType
    private lateinit var selectedTarget: TargetMemberType
    /**
     * Account tier models backing the tier cells; it is filled only on the seasonal, free-gift and
     * product-discount paths, and only when tiers are allowed.
     */
    private lateinit var dataSource: MutableList<TierModel>

    override fun setLayout(): Int? {
        return R.layout.activity_campaign_target_menu
    }

    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }

    override fun onStart() {
        super.onStart()
        // Registering in onStart means a sticky member update posted while this screen was stopped
        // is delivered as soon as it comes back.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun udateSelectedMemberState(event: EventConstantForStore.CampaignDidSelectedUpdateForTargetMemberPage) {
        // Removing the sticky event stops it from being delivered again on the next onStart, where
        // it would overwrite later edits.
        EventBus.getDefault().removeStickyEvent(event)

        selectedTarget.selectedMember.clear()
        selectedTarget.selectedMember.addAll(event.selectedMembers)
        // Passing false collapses only panels that are currently open, so closed panels are not
        // animated again.
        onBindData(false)
    }

    private fun initCommon() {
        (intent.getSerializableExtra(SELECTCAMPAIGNFORMTYPEKEY) as? CreateCampaignFormType)?.let {
            selectedCampaignFormType = it
            selectedTarget = TargetMemberType.defaultType(selectedCampaignFormType)
        }
        (intent.getSerializableExtra(SELECTEDTARGETTYPEKEY) as? TargetMemberType)?.let {
            selectedTarget = it
        }

        dataSource = mutableListOf()
        // Seasonal hides the customer category options; free shipping hides the tier and
        // individual switches; free gift and product discount keep them all unless tiers are
        // unavailable.
        when (selectedCampaignFormType) {
            CreateCampaignFormType.seasonal -> {
                bindSeasonalData()
            }

            CreateCampaignFormType.feeShipping -> {
                bindFreeShippingData()
            }

            CreateCampaignFormType.freeGift,
            CreateCampaignFormType.productDiscount -> {
                bindFreeGiftData()
            }

            else -> {
            }
        }
        // The default dataChanged true runs the collapse animations no matter the panel height,
        // which sets the initial layout.
        onBindData()
    }

    private fun bindSeasonalData() {
        // Only an explicit false hides the tier switch, so a null account or subscription leaves
        // tier targeting shown and builds the tier list.
        if (App.me.account?.isActivatedTier == false || App.me.currentSubscription?.isPlusPlan() == false) {
            // tier targeting needs activated tiers and a plus plan
            tierSwitchView.visibility = View.GONE
        } else {
            App.me.account?.tierModels?.let {
                dataSource.addAll(it)
            }
            onCreateTierData()
        }
        customerCategorySwitchView.visibility = View.GONE
        customerCategoryView.visibility = View.GONE
    }

    private fun bindFreeShippingData() {
        tierSwitchView.visibility = View.GONE
        individualSwitchView.visibility = View.GONE
        toolbar.setTitle(getString(R.string.TXT_Promotion_Campaign_Edit_Audience))
    }

    private fun bindFreeGiftData() {
        // Here a null account also counts as activated, because only an explicit false fails the
        // != false check.
        if (App.me.account?.isActivatedTier != false && !isShopPlanDown()) {
            App.me.account?.tierModels?.let {
                dataSource.addAll(it)
            }
            onCreateTierData()
        } else {
            tierSwitchView.visibility = View.GONE
        }
        toolbar.setTitle(getString(R.string.TXT_Promotion_Campaign_Edit_Audience))
    }

    private fun initEvent() {
        toolbar.leftIconView.setOnShakeProofClickListener {
            finish()
        }.addTo()
        toolbar.rightTextView.setOnShakeProofClickListener {
            // An individual target needs at least one member and a tier target at least one tier;
            // otherwise a dialog is shown and the screen stays open.
            if (selectedTarget.targetType == TargetType.individual && selectedTarget.selectedMember.isEmpty()) {
                showMessageDialog(R.string.TXT_Promotion_Campaign_Member_Target_Caveat_Title)
                return@setOnShakeProofClickListener
            }
            if (selectedTarget.targetType == TargetType.tier && selectedTarget.tierArray.isEmpty()) {
                showMessageDialog(R.string.TXT_SSM_Campaign_Target_Change_Tier_Title)
                return@setOnShakeProofClickListener
            }
            // Every target type other than individual is tracked under the category event name.
            val event = if (selectedTarget.targetType == TargetType.individual) {
                "order_discount_create_target_member_by_individual"
            } else {
                "order_discount_create_target_member_by_category"
            }
            setTrackEvent(event, "Campaign")

            // Posted as sticky so a subscriber that registers after this finish still receives the
            // choice.
            EventBus.getDefault()
                .postSticky(EventConstantForStore.CampaignDidSelectedUpdate(selectedTarget))
            finish()
        }.addTo()
        individualMemberView.setOnShakeProofClickListener {
            // Passes the current member list so the picker can open with it pre-selected.
            startActivity<CampaignSelectedMember>(
                "SELECTEDMEMBERARRAYKEY" to selectedTarget.selectedMember
            )
        }.addTo()
        // onBindData sets isChecked, which emits here again; the early returns below then ignore
        // that echo and keep the selections intact.
        radioGroup.checkedChanges()
                // skip the initial emission of the current selection
                .skip(1)
                .observeOn(AndroidSchedulers.mainThread())
                .compose(provider.bindToLifecycle())
                .subscribe {
                    when (it) {
                        R.id.customerCategorySwitchView -> {
                            if (selectedTarget.targetType == TargetType.customers) return@subscribe
                            selectedTarget.targetType = TargetType.customers
                        }
                        R.id.memberCategorySwitchView -> {
                            if (selectedTarget.targetType == TargetType.all) return@subscribe
                            selectedTarget.targetType = TargetType.all
                            // Switching to all members drops both tier and member choices and
                            // unmarks every tier cell; the customers branch clears nothing.
                            selectedTarget.tierArray.clear()
                            selectedTarget.selectedMember.clear()
                            updateTierCellData()

                        }

                        R.id.tierSwitchView -> {
                            if (selectedTarget.targetType == TargetType.tier) return@subscribe
                            selectedTarget.targetType = TargetType.tier
                            // Tier choices are kept here and only the member list is cleared.
                            selectedTarget.selectedMember.clear()

                        }

                        R.id.individualSwitchView -> {
                            if (selectedTarget.targetType == TargetType.individual) return@subscribe
                            selectedTarget.targetType = TargetType.individual
                            selectedTarget.tierArray.clear()
                            updateTierCellData()

                        }
                    }
                    // Passing false collapses only the panels that are still open.
                    onBindData(false)
                }.addTo()
    }

    private fun onCreateTierData() {
        val cells = mutableListOf<CommonFilterCell>()
        recyclerView.removeAllCells()
        // isSelected is set on copiedValue, not on the dataSource entry itself.
        dataSource.forEachIndexed { index, model ->
            val copiedValue = model.copy()
            // Pre-marks tiers already in tierArray by id; for example, a tierArray holding id 3
            // marks the cell built for id 3.
            if (selectedTarget.tierArray.isNotEmpty() && selectedTarget.tierArray.any { it.id == copiedValue.id }) {
                copiedValue.isSelected = true
            }
            // The Triple holds a flag, the model and the row index; updateSelected uses that index
            // to find the cell in recyclerView.allCells, so cell order must follow dataSource
            // order.
            val cell = CommonFilterCell(
                Triple(false, copiedValue, index),
                R.color.COLOR_Main_Grey_F8
            )
            cell.setOnCellClickListener(object : SimpleCell.OnCellClickListener<Triple<Boolean, Any, Int>> {
                override fun onCellClicked(dataTuple: Triple<Boolean, Any, Int>) {
                    updateSelected(dataTuple)
                }
            })
            cells.add(cell)
        }
        recyclerView.addCells(cells)
    }

    private fun updateTierCellData() {
        // Resets isSelected on every tier cell's model and redraws the whole list; the caller has
        // already cleared tierArray.
        recyclerView.allCells.forEach { cell ->
            val dataTuple = cell.item
            if (dataTuple is Triple<*, *, *>) {
                val model = dataTuple.second as TierModel
                model.isSelected = false
                cell.setItem(Triple(dataTuple.first, model, dataTuple.third))
            }
        }
        recyclerView.adapter?.notifyDataSetChanged()
    }

    private fun updateSelected(dataTuple: Triple<Boolean, Any, Int>) {
        val model = dataTuple.second as TierModel
        // Membership is checked by id, so a click adds a tier that is not yet chosen and removes
        // one that is.
        val isContained = selectedTarget.tierArray.any { it.id == model.id }
        if (!isContained) {
            model.isSelected = true
            selectedTarget.tierArray.add(model)
        } else {
            model.isSelected = false
            selectedTarget.tierArray.remove(model)
        }
        // The payload 1 passed to notifyItemChanged asks the adapter for a partial rebind of that
        // one row.
        recyclerView.allCells[dataTuple.third].setItem(Triple(dataTuple.first, model, dataTuple.third))
        recyclerView.adapter?.notifyItemChanged(dataTuple.third, 1)
    }

    /**
     * Always expands the panel for the active type. With dataChanged false, a panel is collapsed
     * only when its height is above zero, so panels that are already closed are left alone.
     */
    private fun onBindData(dataChanged: Boolean = true) {
        when (selectedTarget.targetType) {
            TargetType.all -> {
                memberCategorySwitchView.isChecked = true
                tierSwitchView.isChecked = false
                individualSwitchView.isChecked = false

                if (tierContainerViewView.height>0 || dataChanged){
                    ViewAnimationUtils.collapseVertically(tierContainerViewView)
                }
                if (individualView.height>0 || dataChanged){
                    ViewAnimationUtils.collapseVertically(individualView)
                }
            }

            TargetType.tier -> {
                memberCategorySwitchView.isChecked = false
                tierSwitchView.isChecked = true
                individualSwitchView.isChecked = false

                ViewAnimationUtils.expandVertically(tierContainerViewView)
                if (individualView.height>0 || dataChanged) {
                    ViewAnimationUtils.collapseVertically(individualView)
                }
            }

            TargetType.individual -> {
                memberCategorySwitchView.isChecked = false
                tierSwitchView.isChecked = false
                individualSwitchView.isChecked = true

                if (tierContainerViewView.height>0 || dataChanged) {
                    ViewAnimationUtils.collapseVertically(tierContainerViewView)
                }
                ViewAnimationUtils.expandVertically(individualView)
                // With no members chosen the default title shows; otherwise the count, for example
                // 3 members, is passed as the "count" entry to the title template.
                if (selectedTarget.selectedMember.isEmpty()) {
                    individualMemberView.setTitle(
                        getString(R.string.TXT_Promotion_Campaign_Seasonal_Individuals_Item_Title),
                    )
                } else {
                    individualMemberView.setTitle(
                        getString(R.string.TXT_Promotion_Campaign_Create_Selected_Member_Title).inject(
                            hashMapOf("count" to selectedTarget.selectedMember.size.toString()),
                        ),
                    )
                }
            }

            // The customers type is reached only from the customers switch and collapses both
            // panels, like the all-members type.
            TargetType.customers -> {
                customerCategorySwitchView.isChecked = true
                tierSwitchView.isChecked = false
                individualSwitchView.isChecked = false

                if (tierContainerViewView.height>0 || dataChanged) {
                    ViewAnimationUtils.collapseVertically(tierContainerViewView)
                }
                if (individualView.height>0 || dataChanged) {
                    ViewAnimationUtils.collapseVertically(individualView)
                }
            }
        }
    }
}
