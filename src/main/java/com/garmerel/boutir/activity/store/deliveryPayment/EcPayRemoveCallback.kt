/*
 * Handles the answer to the ECPay turn-off dialog. On yes it shows loading and deletes the ECPay
 * option through DataRepository, and on no it turns the ECPay switch back on.
 */
package com.garmerel.boutir.activity.store.deliveryPayment

import com.garmerel.boutir.R
import com.garmerel.boutir.activity.store.models.onUpdateAccountInfo
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.manager.deletePaymentOptionEcPay
import com.garmerel.boutir.widget.custom.InfoSwitchView

class EcPayRemoveCallback(private val listener: EcPayCheckedListener) : (Boolean) -> Unit{
    override fun invoke(it: Boolean) {
        if (it) {
            listener.activity.showLoading()
            DataRepository.shared.deletePaymentOptionEcPay { account, throwable ->
                listener.activity.hideLoading()
                if(throwable != null) {
                    // On failure the error is shown and the account info is not updated.
                    listener.activity.showMessageDialog(throwable.message)
                }else {
                    onUpdateAccountInfo(account)
                }
                // This runs after both success and failure, so the ECPay status on screen is
                // refreshed either way.
                listener.activity.onUpdateStatus(PaymentType.EcPay)
            }
        } else {
            listener.activity.findViewById<InfoSwitchView>(R.id.acceptECPayView).getSwitchView().isChecked = true
        }
    }
}
