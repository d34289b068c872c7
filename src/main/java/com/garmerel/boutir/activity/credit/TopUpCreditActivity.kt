/*
 * Collects a credit top-up amount and card details, validates them and opens
 * TopUpCreditSummaryActivity with a filled CreditModel. onBindView runs initCommon, then
 * initEvent. initCommon sets the Stripe key for the environment and reads the account currency
 * (HKD if none). From that currency it picks the trailing unit digits, the minimum and the cap. It
 * then fills the labels, the input filter and any preset amount. Each button click runs
 * verifyData, which builds the full amount from the entered digits plus the unit digits, checks it
 * and forwards it.
 */
package com.garmerel.boutir.activity.credit

import android.os.Bundle
import android.text.InputFilter
import android.view.View
import com.jakewharton.rxbinding4.view.clicks
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.credit.models.CreditModel
import com.garmerel.boutir.activity.credit.models.CreditPaymentType
import com.garmerel.boutir.activity.facebook.FBE.FBESettingEnterPageType
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.ConfigManager
import com.garmerel.boutir.manager.Environment
import com.garmerel.boutir.manager.liveKey
import com.garmerel.boutir.manager.testKey
import com.garmerel.boutir.model.CurrencyType
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.InputFilterMinMax
import com.garmerel.boutir.utils.OpenUrlUtils
import com.garmerel.boutir.utils.ViewUtils
import com.garmerel.boutir.utils.getFormattedPrice
import com.garmerel.boutir.utils.inject
import com.garmerel.boutir.widget.RichTextView.RichTextView
import com.stripe.android.PaymentConfiguration
import kotlinx.android.synthetic.main.activity_top_up_credit.*
import org.jetbrains.anko.internals.AnkoInternals

class TopUpCreditActivity : BasicActivity() {

    /**
     * Falls back to the manager identifier when the extra is absent. Enum valueOf needs an exact
     * constant name, so any other string throws.
     */
    private val enterPageType: FBESettingEnterPageType by lazy {
        var type = intent.getStringExtra("TopUpCreditActivityKey")
        if (type == null) {
            type = FBESettingEnterPageType.manager.identifier
        }
        FBESettingEnterPageType.valueOf(type)
    }

    /**
     * Defaults to 0, and only a positive value is prefilled into the input.
     */
    private val topUpAmount by lazy { intent.getIntExtra("TopUpAmountKey", 0) }

    private val creditModel = CreditModel(CreditPaymentType.stripe)

    private val maxAmount: Map<String, Int> = hashMapOf(
        CurrencyType.HKD.currencyName to 50,
        CurrencyType.MYR.currencyName to 25,
        CurrencyType.IDR.currencyName to 100000
    )

    /**
     * Per-currency minimums, compared against the full amount after the unit digits are appended.
     */
    private val minAmount: Map<String, Int> = hashMapOf(
        CurrencyType.HKD.currencyName to 100,
        CurrencyType.MYR.currencyName to 50,
        CurrencyType.IDR.currencyName to 400000
    )

    /**
     * Trailing digits shown after the input and appended to it, so HKD input 3 becomes 300.
     */
    private val unitText: Map<String, String> = hashMapOf(
        CurrencyType.HKD.currencyName to "00",
        CurrencyType.MYR.currencyName to "0",
        CurrencyType.IDR.currencyName to "00"
    )

    /**
     * Defaults used when the currency has no entry in the maps.
     */
    private var minimumAmount = 100
    private var maxinumAmount = 5000
    private var unit = "00"
    private lateinit var minimumAmountText: String
    override fun setLayout() = R.layout.activity_top_up_credit

    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }

    private fun initCommon() {
        // Only the prod environment uses the live key; every other environment uses the test key.
        if (ConfigManager.shared.environment == Environment.prod) {
            PaymentConfiguration.init(applicationContext, liveKey)
        } else {
            PaymentConfiguration.init(applicationContext, testKey)
        }

        needBackButton = true
        ViewUtils.setShapeBackground(
            carInputContainerView,
            backgroundColor = ColorUtils.shared.getColor(this, R.color.greyAA)
        )

        val account = App.me.account
        val currency = account?.currency ?: CurrencyType.HKD.currencyName

        unitText[currency]?.let { unit = it }
        minAmount[currency]?.let { minimumAmount = it }
        // Worked numbers: HKD gives "50"+"00" = 5000, MYR gives "25"+"0" = 250, and IDR gives
        // 10000000, which still fits an Int. A non-numeric result falls back to 5000.
        maxAmount[currency]?.let { maxinumAmount = "$it$unit".toIntOrNull() ?: 5000 }

        mantissaView.text = unit
        minimumAmountText = getString(R.string.TXT_Promotion_Credit_Topup_Minimum_Amount_Title)
            .inject(hashMapOf("amount" to getFormattedPrice(minimumAmount)))

        creditCurrencyView.text = currency

        balanceTitleView.text = getString(R.string.TXT_Promotion_Credit_Topup_Balance_Title)
            .inject(hashMapOf("amount" to getFormattedPrice("0")))

        // The filter is given 1 and the cap computed above.
        creditTextView.filters = arrayOf<InputFilter>(InputFilterMinMax(1, maxinumAmount))

        if (topUpAmount > 0) {
            creditTextView.setText("$topUpAmount")
        }

        val currentBalance = App.me.rxAccountCreditModel.value?.value?.creditModel?.amount ?: 0.00
        balanceTitleView.text = getString(R.string.TXT_Promotion_Credit_Topup_Balance_Title)
            .inject(hashMapOf("amount" to currentBalance.getFormattedPrice()))

        minimumAmountView.text = minimumAmountText
        cardInputWidget.postalCodeEnabled = false

        val linkText = getString(R.string.TXT_Promotion_Credit_Topup_Payment_Terms_Service)
        val normalText = getString(R.string.TXT_Promotion_Credit_Topup_Payment_T_And_C_Title)
        val spaLeTo =
            RichTextView(this, normalText).matchFirst(linkText).textColor(ColorUtils.shared.getThemePrimaryColorIds()).bold()
                .clickable(View.OnClickListener {
                    OpenUrlUtils.shared.openBrowser("https://www.storefront.example/terms")
                })
        paymentTAndCView.text = spaLeTo.activateLink(paymentTAndCView)
    }

    private fun initEvent() {
        topUpButton.clicks().subscribe {
            verifyData()
        }.addTo()
    }

    private fun verifyData() {
        // Empty or non-numeric input counts as 0 and gets the minimum-amount message.
        val inputAmount = creditTextView.text.toString().toIntOrNull() ?: 0
        if (inputAmount == 0) {
            showMessageDialog(minimumAmountText)
            return
        }
        // The entered digits are followed by the currency's fixed trailing digits
        val paymentAmount = "$inputAmount${mantissaView.text}".toInt()
        if (paymentAmount < minimumAmount) {
            showMessageDialog(minimumAmountText)
            return
        }

        // Stripe's card widget returns null when the card fields are incomplete or invalid.
        val cardParams = cardInputWidget.paymentMethodCreateParams
        if (cardParams == null) {
            showMessageDialog(R.string.TXT_Promotion_Credit_Topup_Payment_Credit_Card_Input_Hint)
            return
        }
        creditModel.paymentAmount = paymentAmount
        creditModel.stripeParams = cardInputWidget.paymentMethodCreateParams

        // Passes the entry page identifier and the model to the summary screen, which handles the
        // actual payment step.
        AnkoInternals.internalStartActivity(
            this,
            TopUpCreditSummaryActivity::class.java,
            arrayOf(
                "TopUpCreditSummaryKey" to enterPageType.identifier,
                "TopUpCreditModelKey" to creditModel
            )
        )
    }
}
