/*
 * Handles the new theme switch. Every toggle shows an upgrade dialog and then turns the switch
 * back off, whatever the user's plan.
 */
package com.garmerel.boutir.activity.store

import android.widget.CompoundButton
import androidx.appcompat.app.AppCompatActivity
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.subscription.billing.SubscriptionWebActivity
import com.garmerel.boutir.utils.showUpgradePlanDialog
import org.jetbrains.anko.startActivity

internal class HomePageFragmentNewThemeSwitchListener(private val fragment: HomePageFragment) : (CompoundButton) -> Unit {

    override fun invoke(compoundButton: CompoundButton) {
        (fragment.activity as AppCompatActivity).apply {
            // The fragment must be attached to an AppCompatActivity, because the plain cast above
            // throws otherwise. On agreement, the subscription screen opens from mActivity.
            showUpgradePlanDialog(R.string.TXT_SUBSCRIPTION_NEW_THEME, R.string.TXT_APP_Later, R.string.TXT_SUBSCRIPTION_Upgrade) { isOk ->
                if (isOk) {
                    fragment.mActivity?.startActivity<SubscriptionWebActivity>()
                }
            }
        }
        // This is set as soon as the dialog is shown, so the switch reads off while the dialog is
        // still open.
        compoundButton.isChecked = false
    }
}
