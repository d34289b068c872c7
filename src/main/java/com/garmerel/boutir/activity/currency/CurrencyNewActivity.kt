/*
 * Lets the user switch the account's currency and enter an exchange rate before saving. onBindView
 * themes the views and loads the account's current currency into currency, which then stays fixed
 * and serves as the reference for every later pick, while selectedCurrency tracks the latest pick
 * from the bottom sheet. Picking a different currency enables the rate input and shows the
 * toolbar's right action. That action checks the rate through getExchangeRateRate and opens a
 * confirmation dialog. On confirm, the code sends the currency name and the inverted rate to
 * DataRepository.updateCurrency, posts sticky update events and finishes with RESULT_OK.
 */
package com.garmerel.boutir.activity.currency

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.store.models.onUpdateAccountInfo
import com.garmerel.boutir.app.App
import com.garmerel.boutir.app.EventConstant
import com.garmerel.boutir.dialog.ChangeCurrencyDialog
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.manager.updateCurrency
import com.garmerel.boutir.model.CurrencyModel
import com.garmerel.boutir.model.CurrencyType
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.widget.NToolbar
import org.greenrobot.eventbus.EventBus

class CurrencyNewActivity : BasicActivity() {

    /**
     * Latest currency picked in the bottom sheet; initCommon seeds it with the account currency,
     * so it is non-null from then on.
     */
    private var selectedCurrency: CurrencyModel? = null
    /**
     * Name of the account's current currency, defaulting to HKD's name when the account or its
     * currency is null; initCommon passes it to CurrencyType.valueOf, so it must match an enum
     * constant name.
     */
    private var currency = CurrencyType.HKD.currencyName
    /**
     * While the pick equals the account currency, the rate controls are dimmed to this alpha and
     * the input is disabled; after a different pick they return to full alpha.
     */
    private val alphaWhenHideExchangeRateDetails: Float = 0.5f
    private val alphaWhenShowExchangeRateDetails: Float = 1.0f

    override fun setLayout(): Int? {
        return R.layout.activity_currency
    }

    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }

    private fun initCommon() {
        findViewById<NToolbar>(R.id.toolbar).setBackgroundColor(ColorUtils.shared.queryThemePrimaryColor(this))
        findViewById<LinearLayout>(R.id.background).setBackgroundColor(ColorUtils.shared.queryThemeLightColor(this))
        findViewById<TextView>(R.id.currency_title).setTextColor(ColorUtils.shared.queryThemeHeaderTextColor(this))
        findViewById<TextView>(R.id.setExchangeRateTextView).setTextColor(ColorUtils.shared.queryThemeHeaderTextColor(this))
        findViewById<TextView>(R.id.changeCurrencyHintTextView).setTextColor(ColorUtils.shared.queryThemeHeaderTextColor(this))

        App.me.account?.currency?.let {
            currency = it
        }

        CurrencyModel(CurrencyType.valueOf(currency)).also {
            selectedCurrency = it
            val originalCurrencyTextView = findViewById<TextView>(R.id.originalCurrencyTextView)
            // The left side of the rate line stays on the account currency for the whole screen;
            // only newCurrencyTextView follows later picks.
            originalCurrencyTextView.text = "1 ${it.currencyType.currencyName} ="
            updateCountryInfo(currency = it)
            showExchangeRateDetails(false)
            // The save action starts hidden but still takes up layout space, until a different
            // currency is picked.
            findViewById<NToolbar>(R.id.toolbar).rightTextView.visibility = View.INVISIBLE
        }
    }

    private fun initEvent() {
        // Tapping anywhere in rootView opens the picker; what each setOnShakeProofClickListener
        // call returns is handed to addTo.
        addTo(findViewById<RelativeLayout>(R.id.rootView).setOnShakeProofClickListener { openCurrenciesDialog() })
        addTo(findViewById<NToolbar>(R.id.toolbar).leftIconView.setOnShakeProofClickListener { onBackPressed() })
        addTo(findViewById<NToolbar>(R.id.toolbar).rightTextView.setOnShakeProofClickListener {
            when (true) {
                // A blank or non-numeric rate yields 0.0, so the save is refused with a
                // required-rate message instead of opening the confirmation.
                getExchangeRateRate() == 0.0 -> showMessageDialog(R.string.TXT_MEMBER_Set_Exchange_Rate_Required)
                else -> showConfirmDialog()
            }
        })
    }

    private fun openCurrenciesDialog() {
        CurrenciesNewBottomSheet(this).create(selectedCurrency, object : CurrenciesNewBottomSheet.OnCurrencySelectListener {
            override fun onCurrencySelected(changeCurrency: CurrencyModel) {
                // Re-picking the current selection changes nothing.
                if (selectedCurrency?.currencyType == changeCurrency?.currencyType) {
                    return
                }
                selectedCurrency = changeCurrency
                updateCountryInfo(selectedCurrency)
                updateExchangeRateDetails(selectedCurrency)

                // Compared with the account's original currency, not the previous pick: going back
                // to it dims the rate inputs and removes the save action from layout.
                if (changeCurrency?.currencyType?.currencyName == currency) {
                    showExchangeRateDetails(false)
                    findViewById<NToolbar>(R.id.toolbar).rightTextView.visibility = View.GONE
                } else {
                    showExchangeRateDetails(true)
                    findViewById<NToolbar>(R.id.toolbar).rightTextView.visibility = View.VISIBLE
                }
            }
        })
    }

    private fun updateCountryInfo(currency: CurrencyModel?) {
        findViewById<TextView>(R.id.countryTextView).text = currency?.currencyType?.currencyName
        // The flag is replaced only when the type has an icon; otherwise the previous image stays.
        currency?.currencyType?.icon?.let {
            findViewById<ImageView>(R.id.countryFlagView).setImageResource(it)
        }
    }

    private fun updateExchangeRateDetails(currency: CurrencyModel?) {
        findViewById<TextView>(R.id.newCurrencyTextView).text = currency?.currencyType?.currencyName
    }

    private fun showExchangeRateDetails(isShowExchangeRateDetails: Boolean) {
        if (isShowExchangeRateDetails) {
            findViewById<TextView>(R.id.changeCurrencyHintTextView).alpha = alphaWhenShowExchangeRateDetails
            findViewById<TextView>(R.id.setExchangeRateTextView).alpha = alphaWhenShowExchangeRateDetails
            findViewById<LinearLayout>(R.id.exchangeRateLayout).alpha = alphaWhenShowExchangeRateDetails
            findViewById<TextView>(R.id.originalCurrencyTextView).alpha = alphaWhenShowExchangeRateDetails
            findViewById<EditText>(R.id.exchangeRateEditTextView).alpha = alphaWhenShowExchangeRateDetails
            findViewById<TextView>(R.id.newCurrencyTextView).alpha = alphaWhenShowExchangeRateDetails
            findViewById<EditText>(R.id.exchangeRateEditTextView).isEnabled = true
            // Focus moves to the rate input so the user can type at once.
            findViewById<EditText>(R.id.exchangeRateEditTextView).requestFocus()
        } else {
            findViewById<TextView>(R.id.changeCurrencyHintTextView).alpha = alphaWhenHideExchangeRateDetails
            findViewById<TextView>(R.id.setExchangeRateTextView).alpha = alphaWhenHideExchangeRateDetails
            findViewById<LinearLayout>(R.id.exchangeRateLayout).alpha = alphaWhenHideExchangeRateDetails
            findViewById<TextView>(R.id.originalCurrencyTextView).alpha = alphaWhenHideExchangeRateDetails
            findViewById<EditText>(R.id.exchangeRateEditTextView).alpha = alphaWhenHideExchangeRateDetails
            findViewById<TextView>(R.id.newCurrencyTextView).alpha = alphaWhenHideExchangeRateDetails
            findViewById<EditText>(R.id.exchangeRateEditTextView).isEnabled = false
        }
    }

    /**
     * Reads the typed value as new-currency units per one old unit and returns its reciprocal;
     * typing 4 gives 0.25. Text that does not parse, including an empty field, returns 0.0.
     */
    internal fun getExchangeRateRate()
            : Double {
        val exchangeRateEditTextViewText = findViewById<EditText>(R.id.exchangeRateEditTextView).text.toString()
        var exchangeRateValue = 0.0

        try {
            exchangeRateValue = 1.0 / exchangeRateEditTextViewText.toDouble()
        } catch (e: NumberFormatException) {
            // Input that is not a number leaves the rate at 0
        }

        return exchangeRateValue
    }

    private fun showConfirmDialog() {
        // The HKD fallback only gives the dialog a non-null model; the confirm handler reads the
        // field again.
        val selectedCurrency = selectedCurrency ?: CurrencyModel(CurrencyType.HKD)

        ChangeCurrencyDialog(selectedCurrency, object : ChangeCurrencyDialog.ChangeCurrencyDialogListener {
            override fun cancel(dialog: ChangeCurrencyDialog) {
                dialog.dismiss()
            }

            override fun confirm(dialog: ChangeCurrencyDialog) {
                this@CurrencyNewActivity.selectedCurrency!!.let {
                    val currencyType = it.currencyType.currencyName
                    // The rate is recomputed at confirm time and sent as the Double's string form,
                    // e.g. "0.25".
                    val exchangeRate = getExchangeRateRate().toString()
                    showLoading()
                    // Loading is hidden first in the callback, so both the error and success paths
                    // clear it.
                    DataRepository.shared.updateCurrency(currencyType, exchangeRate) { account, error ->
                        hideLoading()
                        if (error != null) {
                            showMessageDialog(error.message)
                            // On error the dialog stays open, so the user can retry or cancel.
                            return@updateCurrency
                        }
                        dialog.dismiss()
                        onUpdateAccountInfo(account)
                        // Sticky posts let screens that register later still receive the store
                        // header and product refresh.
                        EventBus.getDefault().postSticky(EventConstant.StoreHeaderUpdated())
                        EventBus.getDefault().postSticky(EventConstant.ProductsUpdated())
                        // The caller sees RESULT_OK only after a successful save.
                        setResult(Activity.RESULT_OK)
                        finish()
                    }

                }
            }
        }).show(supportFragmentManager, "")
    }
}
