/*
 * Offers two exits, and each rebuilds the back stack from the home screen. One brings home forward
 * and asks it, through a sticky EventBus event, to switch to the people tab. The other stacks the
 * home, promotion and campaign-menu screens in that order. Back also rebuilds the stack, putting
 * the tier membership screen on top of the store-edit screen. Both buttons use a shake-proof click
 * listener, and each listener's result is handed to addTo.
 */
package com.garmerel.boutir.activity.store.TierSetting

import android.content.Intent
import android.os.Bundle

import com.garmerel.boutir.R
import com.garmerel.boutir.activity.HomeActivity
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.promotion.Campaign.CreateCampaignMenuActivity
import com.garmerel.boutir.activity.promotion.PromotionNewActivityV2
import com.garmerel.boutir.activity.store.StoreEditActivity
import com.garmerel.boutir.app.EventConstant
import com.garmerel.boutir.utils.setOnShakeProofClickListener

import kotlinx.android.synthetic.main.activity_setting_tier_result.*

import org.greenrobot.eventbus.EventBus

class SettingTierResultActivity : BasicActivity() {

    override fun setLayout(): Int = R.layout.activity_setting_tier_result

    override fun onBindView(savedInstanceState: Bundle?) {
        initEvent()
    }

    override fun onBackPressed() {
        // This activity is finished first. startActivities then opens StoreEditActivity with
        // CLEAR_TOP, which removes screens above an existing instance, and places
        // TierMemberShipActivity over it, so the user lands on the membership screen.
        super.onBackPressed()
        val intent = Intent(this, StoreEditActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        startActivities(
            arrayOf(
                intent,
                Intent(this, TierMemberShipActivity::class.java),
            )
        )
    }

    private fun initEvent() {
        addTo(
            viewMemberButton.setOnShakeProofClickListener {
                viewMember()
            }
        )
        addTo(
            createCampaignButton.setOnShakeProofClickListener {
                createCampaign()
            }
        )
    }

    private fun viewMember() {

        //Back to the Home and then to the People panel
        val intent = Intent(this, HomeActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        // The event is posted sticky after the start, so it is still delivered if the home screen
        // subscribes only once it is shown.
        startActivity(intent)
        //Switch to People Fragment
        EventBus.getDefault().postSticky(EventConstant.PeopleTabUpdate())
    }

    private fun createCampaign() {

        //Clear the Activities and go to CreateCampaignMenuActivity
        val intent = Intent(this, HomeActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        // Only the last intent is shown. Going back from the campaign menu leads to the promotion
        // screen and then to home, which CLEAR_TOP has made the base.
        startActivities(
            arrayOf(
                intent,
                Intent(this, PromotionNewActivityV2::class.java),
                Intent(this, CreateCampaignMenuActivity::class.java)
            )
        )
    }
}
