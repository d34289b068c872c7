/*
 * Click handler that opens INAAnterajaActivity when isShopPlanUp() is true. Otherwise it shows the
 * same upgrade dialog as the toggle path, with an AnterajaClickUpgradeCallback holding this
 * handler.
 */
package com.garmerel.boutir.activity.store.deliveryPayment

import android.view.View
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.store.deliveryPayment.option.INAAnterajaActivity
import com.garmerel.boutir.manager.isShopPlanUp
import com.garmerel.boutir.utils.showUpgradePlanDialog
import org.jetbrains.anko.startActivity

/**
 * activity is public so that AnterajaClickUpgradeCallback can start the subscription screen
 * through this handler.
 */
internal class AnterajaClickHandler(val activity: DomesticMailingBasicActivity) :
    Function1<View, Unit> {
    override fun invoke(view: View) {
        if (isShopPlanUp()) {
            activity.startActivity<INAAnterajaActivity>()
        } else {
            activity.showUpgradePlanDialog(
                R.string.TXT_Store_Anteraja_Upgrade_Plan_Setting_Hint,
                R.string.TXT_APP_Later,
                R.string.TXT_SUBSCRIPTION_Upgrade_Now,
                AnterajaClickUpgradeCallback(this)
            )
        }
    }
}
