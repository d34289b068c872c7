/*
 * Form screen for creating a store membership tier from a tier name and a required spending
 * amount. Text typed into the two fields is debounced and trimmed into addTierModel. The toolbar's
 * right button runs verificationData, which throws BTThrowable on the first rule that fails. If
 * every rule passes, a warning dialog opens, and confirming it posts the model as a payload to
 * addTierLevel. On success the account info is updated, a sticky tier-update event is posted and
 * TierMemberShipActivity is brought to the front.
 */
package com.garmerel.boutir.activity.store.TierSetting

import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import com.google.android.material.textfield.TextInputLayout
import com.jakewharton.rxbinding4.widget.textChanges
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.store.TierSetting.Dialog.TierCommonDialog
import com.garmerel.boutir.activity.store.models.TierModel
import com.garmerel.boutir.activity.store.models.onUpdateAccountInfo
import com.garmerel.boutir.app.App
import com.garmerel.boutir.app.EventConstantForStore
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.manager.addTierLevel
import com.garmerel.boutir.model.CurrencyType
import com.garmerel.boutir.utils.BTThrowable
import com.garmerel.boutir.utils.inject
import com.garmerel.boutir.utils.isNumber
import com.garmerel.boutir.utils.setHintColor
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.widget.NToolbar
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import org.greenrobot.eventbus.EventBus
import java.util.concurrent.TimeUnit

class AddTierLevelActivity : BasicActivity() {
    /**
     * Holds only values that have passed the 500 ms debounce, and saving reads this model rather
     * than the EditTexts, so text typed within the last 500 ms before tapping save has not reached
     * it yet.
     */
    private var addTierModel : TierModel = TierModel.createTier("")
    override fun setLayout(): Int? {
        return R.layout.activity_add_tier_level
    }

    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }
    private fun initCommon() {
        findViewById<TextInputLayout>(R.id.editTierNameLayout).setHintColor(R.color.COLOR_Theme_text)
        findViewById<TextInputLayout>(R.id.editSpendingLayout).setHintColor(R.color.COLOR_Theme_text)

        findViewById<TextInputLayout>(R.id.editTierNameLayout).hint=getString(R.string.TXT_Store_Tier_Name)
        // Falls back to HKD's currency name when there is no account or no currency; the value
        // fills the "currency" placeholder of the spending hint.
        var currencyType = CurrencyType.HKD.currencyName
        App.me.account?.currency?.let {
            currencyType = it
        }
        findViewById<TextInputLayout>(R.id.editSpendingLayout).hint = getString(R.string.TXT_Store_Tier_Card_Spending_Title).inject(mapOf("currency" to currencyType))

    }

    private fun initEvent() {
        addTo(findViewById<NToolbar>(R.id.toolbar).leftIconView.setOnShakeProofClickListener {
            finish()
        })
        addTo(findViewById<NToolbar>(R.id.toolbar).rightTextView.setOnShakeProofClickListener {
            callServiceSaveTier()
        })


        // skip(1) drops the initial value that textChanges emits on subscribe, so the model only
        // changes after the user actually types.
        addTo(
            findViewById<EditText>(R.id.editTierName).textChanges().skip(1)
                .debounce(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .map {
                    return@map it.toString()
                }
                .subscribe {
                    this.addTierModel.tierName = it.trim()
                }
        )

        addTo(
            findViewById<EditText>(R.id.editTierSpending).textChanges().skip(1)
                .debounce(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .map {
                    return@map it.toString()
                }
                .subscribe {
                    this.addTierModel.totalSpending = it.trim()
                }
        )
    }


    /**
     * Checks run in a fixed order and stop at the first failure, each with code 699. Example:
     * "0.0" fails the second check with the fill-in message, while "0" passes it (string compare),
     * is numeric, and then fails the last check because 0.0 <= 0.
     */
    private fun verificationData() {
        hideKB()
        var currency = CurrencyType.HKD.currencyName
        App.me.account?.currency?.let {
            currency = it
        }

        if(addTierModel.tierName.isEmpty()) {
            throw BTThrowable(getString(R.string.TXT_APP_Msg_input_field) + " : " + getString(R.string.TXT_Store_Tier_Name), 699)
        }

        if(addTierModel.totalSpending.isEmpty() || addTierModel.totalSpending == "0.0") {
            throw BTThrowable(getString(R.string.TXT_APP_Msg_input_field )+ "( " + addTierModel.tierName + " )" + getString(R.string.TXT_Promotion_Campaign_Seasonal_Member_Filter_Spending).inject(mapOf("currency" to currency)), 699)
        }

        else {
            // Only reached when spending is non-empty and not "0.0"; a non-numeric value such as
            // "abc" fails here with the tier name in brackets.
            if (!addTierModel.totalSpending.isNumber()) {
                throw BTThrowable(getString(R.string.TXT_Change_ShippingFee_Error_Title) + " (" + addTierModel.tierName + ") ", 699)
            } else if (addTierModel.totalSpending.toDouble() <= 0) {
                throw BTThrowable(
                    getString(R.string.TXT_APP_Store_Tier_Verification_Spending),
                    699
                )
            }
        }

    }

    /**
     * A failed check is shown as its message plus the code, e.g. "message [699] ", and the warning
     * dialog is not opened.
     */
    private fun callServiceSaveTier() {
        try {
            verificationData()
            OpenWarningDialog()
        }catch (e: BTThrowable) {
            showMessageDialog(e.message + " [" + e.errorCode.toString() + "] ")
        }

    }
    private fun OpenWarningDialog() {
        TierCommonDialog.create(this,
            R.drawable.icon_tier_warning,
            R.string.TXT_APP_Store_Tier_Edit_Info_Hint_Title,
            R.string.TXT_APP_Store_Tier_New_Add_Desc) {
                val payload = HashMap<String, Any>()
                payload["required_spending_amount"] = this.addTierModel.totalSpending.toDouble()
                payload["display_name"] = this.addTierModel.tierName
                showLoading()
                DataRepository.shared.addTierLevel(
                    payload
                ) { account, error ->
                    hideLoading()
                    // On an error the message is shown and this screen stays open with its input.
                    if (error != null) {
                        showMessageDialog(error.message)
                        return@addTierLevel
                    }
                    onUpdateAccountInfo(account)

                    // Posted as sticky so that a subscriber registering after this point, such as
                    // the screen opened next, still receives the update.
                    EventBus.getDefault().postSticky(EventConstantForStore.TierInfoUpdate(true))
                    val intent= Intent(this@AddTierLevelActivity,
                        TierMemberShipActivity::class.java)
                    // CLEAR_TOP closes every activity above an existing TierMemberShipActivity,
                    // this one included, instead of stacking a second copy.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                }
            }.show()
    }
}
