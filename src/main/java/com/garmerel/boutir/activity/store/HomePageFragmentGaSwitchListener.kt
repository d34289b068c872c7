/*
 * Handles toggling the GA switch on the home page. Shop or plus plan subscribers go straight to
 * the GA ID screen. Everyone else gets an upgrade dialog and has the switch turned back off.
 */
package com.garmerel.boutir.activity.store

import android.widget.CompoundButton
import androidx.appcompat.app.AppCompatActivity
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.store.ga.GaIdNewActivity
import com.garmerel.boutir.activity.subscription.billing.SubscriptionWebActivity
import com.garmerel.boutir.app.App
import com.garmerel.boutir.utils.showUpgradePlanDialog
import org.jetbrains.anko.startActivity

internal class HomePageFragmentGaSwitchListener(private val fragment: HomePageFragment) : (CompoundButton) -> Unit {

    override fun invoke(compoundButton: CompoundButton) {
        // A null subscription makes both checks false, so the user is treated as having neither
        // plan.
        if (App.me.currentSubscription?.isShopPlan() == true || App.me.currentSubscription?.isPlusPlan() == true) {
            fragment.mActivity?.startActivity<GaIdNewActivity>()
        }
        else {
            (fragment.mActivity as? AppCompatActivity)?.let { activity ->
                activity.showUpgradePlanDialog(R.string.TXT_SUBSCRIPTION_GA, R.string.TXT_APP_Later, R.string.TXT_SUBSCRIPTION_Upgrade) { isOk ->
                    if (isOk) {
                        fragment.mActivity?.startActivity<SubscriptionWebActivity>()
                    }
                }
            }
            // This runs right away, not after the dialog answer. It also runs even when the
            // activity is not an AppCompatActivity. So the switch stays off even if the user goes
            // on to upgrade.
            compoundButton.isChecked = false
        }
    }
}
