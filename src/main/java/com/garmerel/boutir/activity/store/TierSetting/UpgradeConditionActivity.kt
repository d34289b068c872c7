/*
 * Lets the user choose whether tier upgrades are judged on a single purchase or on accumulated
 * purchases. Two intent extras set the starting condition and an editing mode, which decide
 * whether the progress, title and description views show and what the next button says. The two
 * radio buttons and the conditionType field are kept in step. Info buttons show a dialog with an
 * example image chosen by app language. The next button either writes the choice into the
 * account's tier models and opens EditTierInfoActivity, or posts it as a sticky event and closes.
 */
package com.garmerel.boutir.activity.store.TierSetting

import android.os.Bundle
import android.view.View
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.store.TierSetting.Dialog.TierCommonDialog
import com.garmerel.boutir.activity.store.models.ConditionType
import com.garmerel.boutir.app.App
import com.garmerel.boutir.app.EventConstantForStore
import com.garmerel.boutir.utils.AppLanguageType
import com.garmerel.boutir.utils.LanguageUtil
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.utils.setTrackEvent
import kotlinx.android.synthetic.main.activity_upgrade_condition.*
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.startActivity

class UpgradeConditionActivity : BasicActivity() {

    /**
     * Used when no condition extra is given; the radio handlers change it and the next button
     * reads it.
     */
    private var conditionType = ConditionType.singlePurchase
    /**
     * In create mode the progress, title and description views stay visible.
     */
    private var editConditionType = EditConditionType.create

    companion object {
        /**
         * Intent extra keys: this one carries a value resolved by
         * ConditionType.getConditionTypeByValue.
         */
        const val EDITCONDITIONTYPE = "EDITCONDITIONTYPEKEY"
        /**
         * Carries an EditConditionType name; valueOf throws IllegalArgumentException for any name
         * that is not an enum constant.
         */
        const val ISENTERWITHDEIT = "ISENTERWITHDEITKEY"
    }

    override fun setLayout() = R.layout.activity_upgrade_condition

    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }

    private fun initCommon() {
        needBackButton = true

        // A missing extra leaves the field defaults in place.
        intent.getStringExtra(EDITCONDITIONTYPE)?.let {
            conditionType = ConditionType.getConditionTypeByValue(it)
        }
        intent.getStringExtra(ISENTERWITHDEIT)?.let {
            editConditionType = EditConditionType.valueOf(it)
        }
        // Both edit modes hide the creation-flow views and differ only in the button label.
        if (editConditionType == EditConditionType.edit || editConditionType == EditConditionType.createdEdit) {
            progressView.visibility = View.GONE
            titleLabel.visibility = View.GONE
            descriptionLabel.visibility = View.GONE
            if (editConditionType == EditConditionType.edit) {
                nextButton.text = getString(R.string.TXT_APP_Done)
            } else {
                nextButton.text = getString(R.string.TXT_Store_Tier_Change_Condition_Edit_Spending)
            }
        } else {
            nextButton.text = getString(R.string.TXT_Store_Tier_Setting_Requirement_Each_Tier_Title)
        }
        // Every type other than singlePurchase checks the accumulated radio.
        when (conditionType) {
            ConditionType.singlePurchase -> {
                radioSingle.isChecked = true
                radioAccumulated.isChecked = false
            }
            else -> {
                radioSingle.isChecked = false
                radioAccumulated.isChecked = true
            }
        }
    }

    private fun initEvent() {
        // Both radios are set by hand so exactly one stays checked; tapping the selected one does
        // nothing.
        addTo(radioSingle.setOnShakeProofClickListener {
            if (conditionType != ConditionType.singlePurchase) {
                conditionType = ConditionType.singlePurchase
                radioSingle.isChecked = true
                radioAccumulated.isChecked = false
            }
        })
        addTo(radioAccumulated.setOnShakeProofClickListener {
            if (conditionType != ConditionType.accumulatedPurchases) {
                conditionType = ConditionType.accumulatedPurchases
                radioSingle.isChecked = false
                radioAccumulated.isChecked = true
            }
        })
        addTo(singleInfoButton.setOnShakeProofClickListener {
            // Both Chinese variants share one image, and INA has its own; every other language
            // gets the default image.
            val imageRId = when (LanguageUtil.appLanguageType) {
                AppLanguageType.ZhHans,
                AppLanguageType.ZhHant -> {
                    R.drawable.icon_intro_single_purchase_cn
                }
                AppLanguageType.INA -> {
                    R.drawable.icon_intro_single_purchase_id
                }
                else -> {
                    R.drawable.icon_intro_single_purchase
                }
            }
            val dialog = TierCommonDialog.create(this, R.string.TXT_Tier_Conditon_Type_Single_Example, imageRId)
            dialog.show()
        })
        addTo(AccumulatedInfoButton.setOnShakeProofClickListener {
            val imageRId = when (LanguageUtil.appLanguageType) {
                AppLanguageType.ZhHans,
                AppLanguageType.ZhHant -> {
                    R.drawable.icon_accumulated_example_cn
                }
                AppLanguageType.INA -> {
                    R.drawable.icon_accumulated_example_id
                }
                else -> {
                    R.drawable.icon_accumulated_example
                }
            }
            val dialog = TierCommonDialog.create(this, R.string.TXT_Tier_Conditon_Type_Accumlated_Example, imageRId)
            dialog.show()
        })
        addTo(nextButton.setOnShakeProofClickListener {
            if (editConditionType == EditConditionType.createdEdit) {
                // With no account the list is empty, so no type is set and the editor receives an
                // empty list.
                val currentTierModels = App.me.account?.tierModels ?: listOf()
                if (currentTierModels.isNotEmpty()) {
                    // Sets the chosen type on each model before the list is handed to the editor.
                    currentTierModels.forEach {
                        it.conditionType = conditionType
                    }
                }
                // These string keys must match the ones EditTierInfoActivity reads.
                startActivity<EditTierInfoActivity>("ISEDITSPENDINGKEY" to true, "CHANGETIERCONDITIONTYPE" to currentTierModels)
            } else {
                setTrackEvent("setup_tier_proceed_to_requirement", "SSM")
                // Posted sticky, so a subscriber that registers after this screen closes still
                // receives the latest choice.
                EventBus.getDefault().postSticky(EventConstantForStore.TierUpdateConditionType(conditionType))
                finish()
            }
        })
    }
}
