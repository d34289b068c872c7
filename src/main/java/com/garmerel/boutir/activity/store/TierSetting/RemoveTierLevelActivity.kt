/*
 * Shows the account's tiers as read-only rows and lets the user remove any tier except the first
 * and the last. onLoadData clears the container and builds one inflated row per tier from
 * App.me.account. Each row's remove button captures its own tier, and tapping it opens a warning
 * dialog. The dialog's callback sends the removal request. On success it stores the returned
 * account, posts a sticky tier-update event and calls onLoadData again, so the rows are redrawn
 * from the updated account.
 */
package com.garmerel.boutir.activity.store.TierSetting

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText

import androidx.constraintlayout.widget.ConstraintLayout

import com.google.android.material.textfield.TextInputLayout
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.store.TierSetting.Dialog.TierCommonDialog
import com.garmerel.boutir.activity.store.models.TierModel
import com.garmerel.boutir.activity.store.models.onUpdateAccountInfo
import com.garmerel.boutir.app.App
import com.garmerel.boutir.app.EventConstantForStore
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.manager.onRemoveTierLevel
import com.garmerel.boutir.model.CurrencyType
import com.garmerel.boutir.utils.inject
import com.garmerel.boutir.utils.isEditTextEnable
import com.garmerel.boutir.utils.setHintColor
import com.garmerel.boutir.widget.custom.OmegaCenterIconButton
import com.garmerel.boutir.widget.theme.ThemeTextView

import kotlinx.android.synthetic.main.activity_remove_tier_level.*

import org.greenrobot.eventbus.EventBus

class RemoveTierLevelActivity : BasicActivity() {
    private val editTierModelArray: MutableList<TierModel> = mutableListOf()

    override fun setLayout(): Int = R.layout.activity_remove_tier_level

    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        onLoadData()
    }

    private fun initCommon() {
        needBackButton = true
    }

    private fun onLoadData() {
        // onLoadData runs again after every removal, so old rows must be cleared first or the list
        // would show each tier twice.
        if (tierInfoLayout.childCount > 0) {
            tierInfoLayout.removeAllViews()
        }
        // If there is no account or it has no tiers, nothing is drawn and the container stays
        // empty.
        val account = App.me.account
        account?.tierModels?.let { tierModels ->
            editTierModelArray.addAll(tierModels)
            // Levels count down from the top. With four tiers, showLevelCount is 3, so the rows
            // read 3, 2, 1, 0.
            var showLevelCount = tierModels.size - 1
            tierModels.forEachIndexed { index, tierModel ->
                val currentCount = (showLevelCount - index).toString()
                // The first and the last tier cannot be removed
                val isRemoveVisible = index != 0 && index != (tierModels.size - 1)
                // The row is inflated against tierInfoLayout for its layout params but not
                // attached, because addView below attaches it.
                val view = LayoutInflater.from(this).inflate(
                    R.layout.cell_tier_edit_info,
                    tierInfoLayout,
                    false
                ).apply {
                    findViewById<ConstraintLayout>(R.id.tierInfoLayout).setBackgroundResource(R.color.white)
                    findViewById<TextInputLayout>(R.id.editSpendingLayout).setBackgroundResource(R.color.white)
                    findViewById<ThemeTextView>(R.id.levelCount).text =
                        getString(R.string.TXT_Store_Tier_Level_Title).inject(
                            hashMapOf("count" to currentCount)
                        )
                    findViewById<TextInputLayout>(R.id.editTierNameLayout).run {
                        hint = getString(R.string.TXT_Store_Tier_Name)
                    }
                    findViewById<EditText>(R.id.editTierName).apply {
                        setText(tierModel.tierName)
                    }
                    // Read again for every row; when the account has no currency, the HKD name
                    // fills the spending hint.
                    val currency = App.me.account?.currency
                        ?: CurrencyType.HKD.currencyName
                    findViewById<TextInputLayout>(R.id.editSpendingLayout).run {
                        hint =
                            getString(R.string.TXT_Store_Tier_Card_Spending_Title).inject(
                                hashMapOf("currency" to currency)
                            )
                    }
                    findViewById<EditText>(R.id.editTierSpending).apply {
                        setText(tierModel.totalSpending)
                    }
                    findViewById<OmegaCenterIconButton>(R.id.removeButton).visibility =
                        if (isRemoveVisible) View.VISIBLE else View.GONE
                    // Both fields are shown only and can't be edited, since this screen only
                    // removes tiers.
                    findViewById<EditText>(R.id.editTierName).isEditTextEnable(false)
                    findViewById<EditText>(R.id.editTierSpending).isEditTextEnable(false)
                    findViewById<TextInputLayout>(R.id.editTierNameLayout).setHintColor(R.color.COLOR_Theme_text)
                    findViewById<TextInputLayout>(R.id.editSpendingLayout).setHintColor(R.color.COLOR_Theme_text)
                }
                tierInfoLayout.addView(view)
                // The lambda keeps this row's tierModel, so a tap removes exactly that tier by its
                // id.
                view.findViewById<OmegaCenterIconButton>(R.id.removeButton).setOnClickListener {
                    callServiceRemoveTier(tierModel)
                }
            }
        }
    }

    private fun callServiceRemoveTier(removeTierModel: TierModel) {
        // The request sits inside the lambda given to the warning dialog, so merely showing the
        // dialog sends nothing.
        TierCommonDialog.create(
            this,
            R.drawable.icon_tier_warning,
            R.string.TXT_APP_Store_Tier_Edit_Info_Hint_Title,
            R.string.TXT_APP_Store_Tier_Remove_Desc
        ) {
            // Loading is hidden first in the callback, so it is cleared on both the error path and
            // the success path.
            showLoading()
            DataRepository.shared.onRemoveTierLevel(removeTierModel.id) { account, throwable ->
                hideLoading()
                // On failure the server message is shown and the rows are left as they were,
                // because onLoadData is not reached.
                if (throwable != null) {
                    showMessageDialog(throwable.message)
                    return@onRemoveTierLevel
                }
                // The account is updated before onLoadData, which reads the tiers again from
                // App.me.account.
                onUpdateAccountInfo(account)
                //Refresh Tier List
                EventBus.getDefault().postSticky(EventConstantForStore.TierInfoUpdate(true))
                onLoadData()
            }
        }.show()
    }
}
