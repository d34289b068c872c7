/*
 * Reacts to presses on the Stripe 3DS switch. Turning it on needs isShopPlanUp() to be true, and
 * then a confirm dialog is handled by Stripe3dsEnableCallback. Otherwise the switch is reset and
 * an upgrade prompt goes to SubscriptionUpgradeCallback. Turning it off shows a confirm dialog
 * handled by Stripe3dsDisableCallback.
 */
package com.garmerel.boutir.activity.store.deliveryPayment

import android.widget.CompoundButton
import com.garmerel.boutir.R
import com.garmerel.boutir.manager.isShopPlanUp
import com.garmerel.boutir.utils.showMessageDialog
import com.garmerel.boutir.widget.custom.InfoSwitchView

class Stripe3dsCheckedListener(val activity: PaymentActivity) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        // Changes not caused by a press are skipped, so switch resets made from code do not reopen
        // a dialog.
        if (buttonView?.isPressed != true) {
            return
        }
        if (isChecked) {
            if(isShopPlanUp()) {
                activity.showMessageDialog(
                    R.string.TXT_Confirm,
                    R.string.TXT_APP_Cancel,
                    R.string.TXT_Payment_Stripe_Confirm_Enable_3ds_Title, false,
                    Stripe3dsEnableCallback(this)
                )
            }else {
                // The plan does not allow 3DS, so the switch goes back off before the upgrade
                // prompt is shown.
                activity.findViewById<InfoSwitchView>(R.id.enableStrip3dsView).setChecked(false)
                activity.showMessageDialog(
                    R.string.TXT_SUBSCRIPTION_Upgrade,
                    R.string.TXT_APP_Cancel,
                    R.string.TXT_SUBSCRIPTION_CUSTOM_BANNER,
                    false,
                    SubscriptionUpgradeCallback(this)
                )
            }
        } else {
            activity.showMessageDialog(
                R.string.TXT_Confirm,
                R.string.TXT_APP_Cancel,
                R.string.TXT_STORE_turn_off_credit_card, false,
                Stripe3dsDisableCallback(this)
            )
        }
    }
}
