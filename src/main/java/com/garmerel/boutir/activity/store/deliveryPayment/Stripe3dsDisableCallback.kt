/*
 * Handles the answer to the 3DS turn-off dialog. On yes it sends stripe_enable_3ds as "0" through
 * onEditStoreInfo while loading is shown. On no, or on failure, the switch goes back on.
 */
package com.garmerel.boutir.activity.store.deliveryPayment

import com.garmerel.boutir.R
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.manager.onEditStoreInfo
import com.garmerel.boutir.widget.custom.InfoSwitchView

class Stripe3dsDisableCallback(private val listener: Stripe3dsCheckedListener) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        if(it) {
            listener.activity.showLoading()
            val infoMap = HashMap<String, Any>()
            infoMap["stripe_enable_3ds"] = "0"
            DataRepository.shared.onEditStoreInfo(infoMap) { _, throwable ->
                listener.activity.hideLoading()
                if(throwable != null) {
                    listener.activity.showMessageDialog(throwable.message)
                    // On failure the switch is set back on, which matches the local account value
                    // that is left unchanged.
                    listener.activity.findViewById<InfoSwitchView>(R.id.enableStrip3dsView).setChecked(true)
                    return@onEditStoreInfo
                }
                // The cached account value changes only after success, and then the Stripe status
                // on screen is refreshed.
                App.me.account?.stripeEnable3ds = "0"
                listener.activity.onUpdateStatus(PaymentType.Stripe)
            }
        }else {
            listener.activity.findViewById<InfoSwitchView>(R.id.enableStrip3dsView).setChecked(true)
        }
    }
}
