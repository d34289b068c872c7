/*
 * Lets the user mark members handed over in the intent, then pick a tier card to move the marked
 * members to that tier. onBindView runs three steps in order: initCommon copies the members into
 * selectedMemberArray and shows a count, loadData builds one row cell per member in the same
 * order, and addTierCartView inflates the tier cards. Row taps come back through updateSelected,
 * which toggles the member's isSelected flag, refreshes that row and recounts. A tier tap calls
 * onChangeTier, which forwards only the marked members and the chosen tier to
 * ChangeTierSummaryActivity.
 */
package com.garmerel.boutir.activity.people

import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import com.jaychang.srv.SimpleCell
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.promotion.Cells.CampaignMemberCell
import com.garmerel.boutir.activity.store.models.TierModel
import com.garmerel.boutir.app.App
import com.garmerel.boutir.model.SSMCustomer
import com.garmerel.boutir.utils.ImageUtils
import com.garmerel.boutir.utils.inject
import com.garmerel.boutir.utils.setTrackEvent
import com.garmerel.boutir.widget.theme.ThemeLinearLayout
import com.garmerel.boutir.widget.theme.ThemeTextView
import kotlinx.android.synthetic.main.activity_change_member_tier.*
import org.jetbrains.anko.startActivity
import android.os.Bundle

class ChangeMemberTierActivity : BasicActivity() {

    companion object {
        const val SELECTEDMEMBERARRAY = "SELECTEDMEMBERARRAYKEY"
    }

    private val selectedMemberArray = mutableListOf<SSMCustomer>()

    override fun setLayout() = R.layout.activity_change_member_tier

    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        loadData()
        addTierCartView()
    }

    private fun initCommon() {
        needBackButton = true
        (intent.getSerializableExtra(SELECTEDMEMBERARRAY) as? List<*>)?.let {
            selectedMemberArray.clear()
            for (customer in it) {
                selectedMemberArray.add(customer as SSMCustomer)
            }
        }

        // This shows the total number of members passed in, not how many are selected;
        // updateSelected later replaces it with the selected count.
        selectedCountView.text =
            getString(R.string.TXT_Promotion_Campaign_Seasonal_Member_Count).inject(hashMapOf("count" to selectedMemberArray.size.toString()))
    }

    private fun loadData() {
        val cellArray = mutableListOf<SimpleCell<*, *>>()
        recyclerView.removeAllCells()

        for (member in selectedMemberArray) {
            val cell = CampaignMemberCell(member)
            cell.callBack = { index, itemModel ->
                updateSelected(index, itemModel)
            }
            cellArray.add(cell)
        }

        recyclerView.addCells(cellArray)
    }

    private fun addTierCartView() {
        // Each item from onSortOutTierData fills one card with two slots, first() on the left and
        // last() on the right; a null account or a null result adds no cards.
        App.me.account?.onSortOutTierData()?.let { tierArray ->
            for (tierArrayItem in tierArray) {
                val inflater = LayoutInflater.from(this)
                val cardView = inflater.inflate(
                    R.layout.widget_tier_card,
                    tierInfoLayout.findViewById<ThemeLinearLayout>(R.id.tierContainerView),
                    false
                )

                val tierView1 = cardView.findViewById<ThemeTextView>(R.id.leftTextView)
                val tierView2 = cardView.findViewById<ThemeTextView>(R.id.rightTextView)
                tierView1.text = tierArrayItem.first().tierName

                tierArrayItem.first().displayIcon?.let {
                    ImageUtils.loadSVG(it, cardView.findViewById<AppCompatImageView>(R.id.leftIconView), true)
                }

                // The tier is stored as the view's tag so the click handlers below can read it
                // back.
                cardView.findViewById<ThemeLinearLayout>(R.id.leftLayout).tag = tierArrayItem.first()

                // hide the right slot when it holds the "empty" placeholder tier
                if (tierArrayItem.last().tierName == "empty") {
                    tierView2.text = ""
                    tierView2.visibility = View.INVISIBLE
                    cardView.findViewById<AppCompatImageView>(R.id.rightIconView).visibility = View.GONE
                } else {
                    tierView2.text = tierArrayItem.last().tierName
                    tierView2.visibility = View.VISIBLE
                    cardView.findViewById<ThemeLinearLayout>(R.id.rightLayout).tag = tierArrayItem.last()

                    tierArrayItem.last().displayIcon?.let {
                        ImageUtils.loadSVG(it, cardView.findViewById<AppCompatImageView>(R.id.rightIconView), true)
                    }
                }

                tierInfoLayout.findViewById<ThemeLinearLayout>(R.id.tierContainerView).addView(cardView)

                // A click only acts when the slot's tag is a TierModel, and the right slot is only
                // given one in the non-placeholder branch above.
                cardView.findViewById<ThemeLinearLayout>(R.id.leftLayout).setOnClickListener {
                    (it.tag as? TierModel)?.let { it1 -> onChangeTier(it1) }
                }

                cardView.findViewById<ThemeLinearLayout>(R.id.rightLayout).setOnClickListener {
                    (it.tag as? TierModel)?.let { it1 -> onChangeTier(it1) }
                }
            }
        }
    }

    private fun onChangeTier(tierModel: TierModel) {
        // Only members whose isSelected is true are forwarded; with none selected the user gets a
        // hint dialog and stays on this screen.
        val selectedArray = selectedMemberArray.filter { it.isSelected }
        if (selectedArray.isEmpty()) {
            showMessageDialog(R.string.TXT_SSM_Member_Change_Tier_Hint)
            return
        }

        setTrackEvent("select_add tier", "SSM")

        startActivity<ChangeTierSummaryActivity>(
            ChangeTierSummaryActivity.SELECTEDMEMBERARRAY to selectedArray,
            ChangeTierSummaryActivity.SELECTEDTIERMODEL to tierModel
        )
    }

    private fun updateSelected(index: Int, itemModel: SSMCustomer) {
        if (itemModel.isReadOnly) {
            return
        }

        // The toggle clears a member that is found in the list and already selected, and sets
        // every other case. For example, with three members of which two are selected, tapping one
        // of those two makes the label show 1.
        val indexInSelectedMemberArray = selectedMemberArray.indexOf(itemModel)
        if (indexInSelectedMemberArray >= 0 && itemModel.isSelected) {
            itemModel.isSelected = false
            selectedMemberArray[indexInSelectedMemberArray].isSelected = false
        } else {
            itemModel.isSelected = true
            selectedMemberArray[indexInSelectedMemberArray].isSelected = true
        }

        // The row index and the list index match because loadData added one cell per member in
        // list order; the payload argument lets the adapter rebind just this row.
        val cell = recyclerView.allCells[index] as SimpleCell<SSMCustomer, *>
        cell.setItem(itemModel)
        recyclerView.adapter?.notifyItemChanged(index, 1)

        val selectCount = selectedMemberArray.filter { it.isSelected }.size
        selectedCountView.text = getString(R.string.TXT_Promotion_Campaign_Seasonal_Member_Count).inject(hashMapOf("count" to selectCount.toString()))
    }
}
