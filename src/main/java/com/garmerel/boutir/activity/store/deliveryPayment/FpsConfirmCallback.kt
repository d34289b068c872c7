/*
 * Acts on the answer to the turn-off-FPS dialog. On confirm it sends setupFPSInfo a map with
 * enabled false and shows loading until the reply comes. It then updates the account from any
 * returned value and refreshes the FPS status. On cancel it re-checks the switch.
 */
package com.garmerel.boutir.activity.store.deliveryPayment

import com.garmerel.boutir.R
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.manager.setupFPSInfo
import com.garmerel.boutir.activity.store.models.onUpdateAccountInfo
import com.garmerel.boutir.widget.custom.InfoSwitchView

internal class FpsConfirmCallback(private val listener: FpsToggleListener) : (Boolean) -> Unit {

    override fun invoke(confirm: Boolean) {
        if (confirm) {
            listener.activity.showLoading()
            HashMap<String, Any>().apply {
                put("mer_id", "")
                put("enabled", false)
                // The status refresh runs even on error, after any error message dialog, and the
                // account is updated only when one is returned.
                DataRepository.shared.setupFPSInfo(this) { account, ex ->
                    listener.activity.hideLoading()
                    ex?.let { listener.activity.showMessageDialog(it.message) }
                    account?.let { onUpdateAccountInfo(it) }
                    listener.activity.onUpdateStatus(PaymentType.FPS)
                }
            }
        } else {
            listener.activity.findViewById<InfoSwitchView>(R.id.acceptFPS).getSwitchView().isChecked = true
        }
    }

}
