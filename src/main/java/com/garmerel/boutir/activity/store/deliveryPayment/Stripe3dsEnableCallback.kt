/*
 * Handles the answer to the 3DS turn-on dialog. On yes it sends stripe_enable_3ds as "1" through
 * onEditStoreInfo while loading is shown. On no, or on failure, the switch goes back off.
 */
package com.garmerel.boutir.activity.store.deliveryPayment

import com.garmerel.boutir.R
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.manager.onEditStoreInfo
import com.garmerel.boutir.widget.custom.InfoSwitchView

class Stripe3dsEnableCallback(private val listener: Stripe3dsCheckedListener) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        if(it) {
            listener.activity.showLoading()
            val infoMap = HashMap<String, Any>()
            infoMap["stripe_enable_3ds"] = "1"
            DataRepository.shared.onEditStoreInfo(infoMap) { _, throwable ->
                listener.activity.hideLoading()
                if(throwable != null) {
                    listener.activity.showMessageDialog(throwable.message)
                    // On failure the switch is set back off, which matches the local account value
                    // that is left unchanged.
                    listener.activity.findViewById<InfoSwitchView>(R.id.enableStrip3dsView).setChecked(false)
                    return@onEditStoreInfo
                }
                // The cached account value changes only after success, and then the Stripe status
                // on screen is refreshed.
                App.me.account?.stripeEnable3ds = "1"
                listener.activity.onUpdateStatus(PaymentType.Stripe)
            }
        }else {
            listener.activity.findViewById<InfoSwitchView>(R.id.enableStrip3dsView).setChecked(false)
        }
    }
}
