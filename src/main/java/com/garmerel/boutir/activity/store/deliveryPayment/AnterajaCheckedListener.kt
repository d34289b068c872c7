/*
 * Handles a compound button toggle on DomesticMailingBasicActivity. When isShopPlanUp() is true,
 * it passes the new checked state to openSettingAnterajaAccount; otherwise it shows the upgrade
 * dialog with an AnterajaCheckedUpgradeCallback that reads this listener's activity.
 */
package com.garmerel.boutir.activity.store.deliveryPayment

import android.widget.CompoundButton
import com.garmerel.boutir.R
import com.garmerel.boutir.manager.isShopPlanUp
import com.garmerel.boutir.utils.showUpgradePlanDialog

/**
 * activity is public so that AnterajaCheckedUpgradeCallback can reach it through the listener.
 */
internal class AnterajaCheckedListener(val activity: DomesticMailingBasicActivity) :
    CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        // Only react to changes made by the user, not programmatic ones
        if (!buttonView.isPressed) return
        if (isShopPlanUp()) {
            activity.openSettingAnterajaAccount(isChecked)
        } else {
            activity.showUpgradePlanDialog(
                R.string.TXT_Store_Anteraja_Upgrade_Plan_Setting_Hint,
                R.string.TXT_APP_Later,
                R.string.TXT_SUBSCRIPTION_Upgrade_Now,
                AnterajaCheckedUpgradeCallback(this)
            )
        }
    }
}
