/*
 * Shows each member passed in next to the tier chosen on the previous screen and, after the user
 * confirms in a dialog, asks DataRepository to move those members to that tier. onBindView reads
 * the intent extras first, then wires the confirm button, then builds one row per member paired
 * with the tier. When the request finishes, it either shows the error and stays, or returns to
 * HomeActivity and posts a refresh event for the people tab.
 */
package com.garmerel.boutir.activity.people

import android.content.Intent
import android.os.Bundle
import com.jaychang.srv.SimpleCell
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.HomeActivity
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.people.cells.ChangeMemberTierCell
import com.garmerel.boutir.activity.store.TierSetting.Dialog.TierCommonDialog
import com.garmerel.boutir.activity.store.models.TierModel
import com.garmerel.boutir.app.EventConstant
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.manager.onModifyMemberTierLevel
import com.garmerel.boutir.model.SSMCustomer
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.utils.setTrackEvent
import kotlinx.android.synthetic.main.activity_change_tier_summary.*
import org.greenrobot.eventbus.EventBus

class ChangeTierSummaryActivity : BasicActivity() {

    companion object {
        const val SELECTEDMEMBERARRAY = "SELECTEDMEMBERARRAYKEY"
        const val SELECTEDTIERMODEL = "SELECTEDTIERMODEL"
    }

    private val selectedMemberArray = mutableListOf<SSMCustomer>()
    /**
     * This holds TierModel.defaultTier() only until initCommon replaces it with the tier from the
     * intent.
     */
    private var selectedTierModel = TierModel.defaultTier()

    override fun setLayout() = R.layout.activity_change_tier_summary

    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
        loadData()
    }

    private fun initCommon() {
        needBackButton = true

        (intent.getSerializableExtra(SELECTEDMEMBERARRAY) as? List<*>)?.let {
            selectedMemberArray.clear()
            for (customer in it) {
                selectedMemberArray.add(customer as SSMCustomer)
            }
        }

        // The extra is required: a missing or non-TierModel value makes this cast throw.
        selectedTierModel = intent.getSerializableExtra(SELECTEDTIERMODEL) as TierModel
    }

    private fun initEvent() {
        confirmUpdateButton.setOnShakeProofClickListener {
            setTrackEvent("select_add_tier_confirm", "SSM")

            TierCommonDialog.create(
                context = this,
                titleId = R.string.TXT_SSM_Member_Change_Tier_Confirm_Dialog_Title,
                descriptionId = R.string.TXT_SSM_Member_Change_Tier_Confirm_Dialog_Desc,
                callBack = {
                    callServiceChangeTier()
                }
            ).show()
        }.addTo()
    }

    private fun loadData() {
        val cellArray = mutableListOf<SimpleCell<*, *>>()
        recyclerView.removeAllCells()

        for (member in selectedMemberArray) {
            cellArray.add(ChangeMemberTierCell(Pair(member, selectedTierModel)))
        }

        recyclerView.addCells(cellArray)
    }

    fun callServiceChangeTier() {
        showLoading()

        val params = hashMapOf<String, Any>()
        // Only the member ids are sent in the params; the tier id goes as a separate argument.
        params["member_ids"] = selectedMemberArray.map { it.id }

        DataRepository.shared.onModifyMemberTierLevel(params, selectedTierModel.id) { message, t ->
            hideLoading()

            // An error keeps the user on this screen. A non-empty server message is shown with
            // backToPeopleTab passed to the dialog. Otherwise the screen navigates back straight
            // away.
            when {
                t != null -> showMessageDialog(t.message)
                !message.isNullOrEmpty() -> showMessageDialog(message) {
                    backToPeopleTab()
                }
                else -> backToPeopleTab()
            }
        }
    }

    fun backToPeopleTab() {
        // reset to root, go to people tab
        val intent = Intent(this, HomeActivity::class.java).apply {
            // With CLEAR_TOP, any activities above an existing HomeActivity in the task are
            // finished, which removes both tier screens.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        startActivity(intent)
        // The event is sticky, so EventBus keeps it and delivers it to a subscriber that registers
        // after this call.
        EventBus.getDefault().postSticky(EventConstant.PeopleTabUpdate())
    }
}
