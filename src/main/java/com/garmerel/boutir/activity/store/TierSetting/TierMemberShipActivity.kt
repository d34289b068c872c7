/*
 * Shows the store's membership tiers from the signed-in account, one inflated row per tier, and
 * sends each button to the screen that edits the upgrade condition, the tier names and spending,
 * or adds or removes levels. onBindView sets the activation-date subtitle and builds the rows. A
 * sticky TierInfoUpdate event, received between onStart and onStop, clears and rebuilds the rows
 * and posts a sticky people-tab refresh. Every read goes to App.me.account at the moment of the
 * call, so the rows show the account as it stands then.
 */
package com.garmerel.boutir.activity.store.TierSetting

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View

import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.store.models.ConditionType
import com.garmerel.boutir.app.App
import com.garmerel.boutir.app.EventConstantForPeople
import com.garmerel.boutir.app.EventConstantForStore
import com.garmerel.boutir.model.CurrencyType
import com.garmerel.boutir.utils.inject
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.widget.theme.ThemeTextView

import kotlinx.android.synthetic.main.activity_tier_member_ship.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivity

class TierMemberShipActivity : BasicActivity() {
    override fun setLayout(): Int {
        return R.layout.activity_tier_member_ship
    }

    override fun onBindView(savedInstanceState: Bundle?) {

        initCommon()
        initEvent()
    }

    override fun onStart() {
        super.onStart()
        // Registering here delivers the latest sticky TierInfoUpdate, so an update posted while
        // another screen was in front is handled as soon as this screen returns.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun tierInfoUpdate(event: EventConstantForStore.TierInfoUpdate) {
        // The event is removed first so the next registration does not receive it again and
        // rebuild the rows a second time.
        EventBus.getDefault().removeStickyEvent(event)
        if (event.isReload) {
            // onLoadData only appends rows, so without clearing them first every tier would appear
            // twice.
            tierLevelLayout.removeAllViews()
            onLoadData()
            EventBus.getDefault().postSticky(EventConstantForPeople.UpdatePeopleTabDataWithModifyTier(true))
        }
    }

    private fun initCommon() {

        // When the account or its activation time is null, the subtitle shows " - " instead of the
        // formatted date.
        val activationTime = App.me.account?.tierActivationTimeDisplay
        val date =
            if (activationTime != null) {
                getString(R.string.TXT_Store_Tier_Start_Since_Title).inject(
                    hashMapOf("date" to activationTime)
                )
            } else
                " - "

        toolbar.setSubtitle(date)
        onLoadData()
    }

    private fun initEvent() {

        addTo(toolbar.leftIconView.setOnShakeProofClickListener {
            finish()
        })

        addTo(editPurchaseButton.setOnShakeProofClickListener {
            // The condition can't be changed while campaigns are active
            if (App.me.account?.activeCampaigns != null && App.me.account?.activeCampaigns?.isEmpty() != true) {
                showMessageDialog(
                    (getString(R.string.TXT_Store_Tier_Change_Condition_Error_Title) + " \n " + getString(
                        R.string.TXT_Store_Tier_Change_Condition_Error_Desc
                    ))
                )
                return@setOnShakeProofClickListener
            }

            // The condition type is read from the first tier only. This relies on the list holding
            // at least one tier, since first() is used.
            App.me.account?.tierModels?.let { tierModels ->
                val type = tierModels.first().conditionType
                // Passes the current condition type's identifier, plus the createdEdit mode
                // identifier, as string-keyed extras.
                startActivity<UpgradeConditionActivity>(
                    Pair(
                        "EDITCONDITIONTYPEKEY",
                        type.identifier
                    ),
                    Pair("ISENTERWITHDEITKEY",
                        EditConditionType.createdEdit.identifier
                    )
                )
            }
        })

        addTo(editButton.setOnShakeProofClickListener {
            startActivity<EditTierInfoActivity>(Pair("ISEDITTIERNAMEKEY", true), Pair("ISEDITSPENDINGKEY", true))
        })

        addTo(addButton.setOnShakeProofClickListener {
            // Adding is refused once the account already holds more than three tiers, so a fourth
            // tier can still be added but a fifth cannot. A missing list counts as zero.
            if ((App.me.account?.tierModels?.size ?: 0) > 3) {
                showMessageDialog(R.string.TXT_APP_Store_Tier_Masimun_Title)
                return@setOnShakeProofClickListener
            }
            startActivity<AddTierLevelActivity>()
        })

        addTo(removeButton.setOnShakeProofClickListener {
            startActivity<RemoveTierLevelActivity>()
        })
    }
    private fun onLoadData(){
       val tierModels = App.me.account?.tierModels
       if (tierModels != null) {
               var type: String = ""
               // Any condition type other than singlePurchase is labelled as accumulated
               // purchases.
               if (tierModels.first().conditionType == ConditionType.singlePurchase) {
                   type = getString(R.string.TXT_Store_Tier_Single_Purchase_Title)
               } else {
                   type = getString(R.string.TXT_Store_Tier_Accumulated_Purchases_Title)
               }
               editPurchaseDesc.text =
                   getString(R.string.TXT_Store_Tier_Level_Condition_Upgrade_Title).inject(
                        hashMapOf("conditionType" to type)
                   )

               var count = 0
               // total is the last index. For example, with 3 tiers total is 2, so the rows are
               // labelled 2, 1, 0 in list order.
               val total = tierModels.size - 1

               tierModels.forEach {
                   val layoutInflater = LayoutInflater.from(this)
                   val cellLayout = layoutInflater.inflate(
                       R.layout.cell_tier_level_info,
                       tierLevelLayout,
                       false
                   )

                   // Levels are numbered from the top down
                   cellLayout.findViewById<ThemeTextView>(R.id.levelCount).text =
                       getString(R.string.TXT_Store_Tier_Level_Title).inject(
                           hashMapOf("count" to ((total - count).toString()))
                       )

                   cellLayout.findViewById<ThemeTextView>(R.id.tierName).text = it.tierName
                   // When the account has no currency, each row falls back to HKD's name.
                   val currency = App.me.account?.currency ?: CurrencyType.HKD.currencyName

                   cellLayout.findViewById<ThemeTextView>(R.id.spendingHint).text =
                       getString(R.string.TXT_Store_Tier_Card_Spending_Title).inject(
                            hashMapOf("currency" to currency)
                       )

                   cellLayout.findViewById<ThemeTextView>(R.id.tierSpending).text = it.totalSpending
                   tierLevelLayout.addView(cellLayout)
                   // Only the last row, where count equals total, hides its separator line.
                   cellLayout.findViewById<View>(R.id.bottomLineView).visibility =
                       if (count != total) {
                           View.VISIBLE
                       } else {
                           View.GONE
                       }
                   count += 1
               }
               // Removal is offered only when there are three or more tiers, because total > 1
               // means size > 2.
               removeButton.visibility = if(total > 1) View.VISIBLE else View.GONE

           }
    }
}
