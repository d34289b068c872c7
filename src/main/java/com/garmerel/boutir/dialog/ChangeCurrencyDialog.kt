/*
 * Shows a confirmation dialog naming the currency the store would switch to, and leaves both
 * outcomes to the listener.
 */
package com.garmerel.boutir.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.garmerel.boutir.R
import com.garmerel.boutir.model.CurrencyModel

/**
 * Asks the merchant to confirm switching the store to [currency]; the listener does the change.
 */
class ChangeCurrencyDialog(
    private val currency: CurrencyModel,
    private val listener: ChangeCurrencyDialogListener
) : DialogFragment() {

    /**
     * Both callbacks receive the dialog itself, and neither button dismisses it here, so the
     * listener must dismiss it and, on confirm, apply the change.
     */
    interface ChangeCurrencyDialogListener {
        fun cancel(dialog: ChangeCurrencyDialog)
        fun confirm(dialog: ChangeCurrencyDialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dialog_change_currency, container, false)
        // The currency's display name fills the format argument of the confirmation string.
        view.findViewById<TextView>(R.id.messageView).text =
            getString(R.string.account_change_currency_confirm, currency.currencyType.currencyName)
        view.findViewById<View>(R.id.cancelView).setOnClickListener { listener.cancel(this) }
        view.findViewById<View>(R.id.confirmView).setOnClickListener { listener.confirm(this) }
        return view
    }
}
