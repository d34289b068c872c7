/*
 * Shows the summary of a credit top-up passed in through the intent, then runs a Stripe card
 * payment through a view model. The confirm button asks the view model for a top-up intent. When
 * the view model emits payment-method parameters on callStripeSDKLive, the activity combines them
 * with the model's stripeParams and hands them to Stripe. Stripe's outcome comes back through
 * onActivityResult, where a succeeded intent makes the view model update the payment order. The
 * view model's loadingStatus then drives the loading indicator, the error dialogs and the move to
 * the success screen.
 */
package com.garmerel.boutir.activity.credit

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.lifecycle.Observer
import com.afollestad.materialdialogs.MaterialDialog
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.credit.models.CreditModel
import com.garmerel.boutir.activity.credit.models.CreditPaymentType
import com.garmerel.boutir.activity.credit.viewModels.TopUpCreditSummaryViewModel
import com.garmerel.boutir.activity.facebook.FBE.FBESettingEnterPageType
import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import com.garmerel.boutir.app.App
import com.garmerel.boutir.model.CurrencyType
import com.garmerel.boutir.utils.AppUtils
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.OpenUrlUtils
import com.garmerel.boutir.utils.getFormattedPrice
import com.garmerel.boutir.utils.inject
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.manager.ConfigManager
import com.garmerel.boutir.widget.RichTextView.RichTextView
import com.garmerel.boutir.widget.theme.ThemeTextView
import com.stripe.android.ApiResultCallback
import com.stripe.android.PaymentConfiguration
import com.stripe.android.PaymentIntentResult
import com.stripe.android.Stripe
import com.stripe.android.model.ConfirmPaymentIntentParams
import com.stripe.android.model.StripeIntent
import kotlinx.android.synthetic.main.activity_top_up_credit_summary.*
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf
import org.jetbrains.anko.startActivity

class TopUpCreditSummaryActivity : BasicActivity() {

    // -------- LifeCycle --------//

    override fun setLayout(): Int {
        return R.layout.activity_top_up_credit_summary
    }

    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Relies on stripe having been assigned by the callStripeSDKLive observer before any
        // result arrives, because the field is lateinit.
        stripe.onPaymentResult(requestCode, data, object : ApiResultCallback<PaymentIntentResult> {
            override fun onSuccess(result: PaymentIntentResult) {
                val paymentIntent = result.intent
                // Only a succeeded intent hands off to the view model, and the loading indicator
                // stays up so that loadingStatus can close it.
                when (paymentIntent.status) {
                    StripeIntent.Status.Succeeded -> {
                        summaryViewModel.onUpdatePaymentOrder()
                    }
                    StripeIntent.Status.Canceled -> {
                        if (AppUtils.shared.isDebug()) {
                            Log.i(javaClass.simpleName, "用戶取消充值 -> ${paymentIntent.lastPaymentError?.message}")
                        }
                    }
                    else -> {
                        hideLoading()
                        // A failed intent with no error message only closes the loading indicator,
                        // with no dialog.
                        paymentIntent.lastPaymentError?.message?.let { errorMessage ->
                            showMessageDialog(errorMessage)
                        }
                    }
                }
            }

            // In the error dialog, the confirming button retries by requesting a fresh top-up
            // intent, and the other button opens the customer-service channel from ConfigManager.
            override fun onError(e: Exception) {
                hideLoading()
                e.localizedMessage?.let { errorMessage ->
                    showMessageDialog(
                        R.string.TXT_Subscription_Purchase_Product_Error_Title,
                        R.string.TXT_Subscription_Purchase_Contact_Button_Title,
                        errorMessage,
                        R.string.TXT_APP_SYSTEM_NOTE
                    ) { isOk ->
                        if (isOk) {
                            summaryViewModel.getTopUpIntent()
                        } else {
                            OpenUrlUtils.shared.openBrowser(ConfigManager.shared.csChannelUrl)
                        }
                    }
                }
            }
        })
    }

    // -------- Variable --------//

    private val enterPageType: FBESettingEnterPageType by lazy {
        // valueOf needs the extra, or the fallback identifier, to match an enum constant name
        // exactly; otherwise it throws IllegalArgumentException.
        FBESettingEnterPageType.valueOf(intent.getStringExtra("TopUpCreditSummaryKey") ?: FBESettingEnterPageType.manager.identifier)
    }
    private val topUpCreditModel: CreditModel by lazy {
        // The activity cannot work without this extra; the !! makes a missing CreditModel throw on
        // first access.
        intent.getParcelableExtra<CreditModel>("TopUpCreditModelKey")!!
    }
    /**
     * Koin passes the credit model to the view model's constructor, so the intent extra is read
     * the first time the view model is used.
     */
    private val summaryViewModel: TopUpCreditSummaryViewModel by viewModel { parametersOf(topUpCreditModel) }

    /**
     * Rebuilt on every confirmation and reused by onActivityResult to decode that payment's
     * result.
     */
    private lateinit var stripe: Stripe

    // -------- Function --------//

    private fun initCommon() {
        // Only the stripe payment type has a method label; every other type leaves the label
        // empty.
        when (topUpCreditModel.paymentType) {
            CreditPaymentType.stripe -> {
                creditMethodView.text = getString(R.string.TXT_Promotion_Credit_Topup_Payment_Credit_Card_Title)
            }
            else -> {
                creditMethodView.text = ""
            }
        }

        // summary
        val currencyName = App.me.account?.currency ?: CurrencyType.HKD.currencyName
        // The amount is formatted once and reused, so the total line and the button text always
        // agree, for example "HKD" plus the formatted amount.
        val priceString: String = topUpCreditModel.paymentAmount.getFormattedPrice()

        totalPayAmountView.text = "${currencyName} ${priceString}"

        // The keys currency and amount are the names passed to inject for the localized pay-button
        // template.
        confirmButton.text = getString(R.string.TXT_Promotion_Credit_Topup_Summary_Pay_Title).inject(hashMapOf("currency" to currencyName, "amount" to priceString))

        val termsString = getString(R.string.TXT_Promotion_Credit_Topup_Payment_Terms_Service)
        // Highlights the terms-of-service phrase inside the description in the theme's primary
        // colour and bold, and makes it open the terms page when tapped.
        summaryDescView.text = RichTextView(
            this,
            getString(R.string.TXT_Promotion_Credit_Topup_Summary_Desc)
        ).matchFirst(termsString).textColor(ColorUtils.shared.getThemePrimaryColorIds()).bold().clickable(View.OnClickListener {
            OpenUrlUtils.shared.openBrowser("https://www.shop-terms.example/terms")
        }).activateLink(summaryDescView)

    }

    private fun initEvent() {

        addTo(toolbar.leftIconView.setOnShakeProofClickListener {
            finish()
        })

        // Builds a new info dialog on each tap; its done view is the only dismiss action wired up
        // here.
        addTo(creditInfoButton.setOnShakeProofClickListener {
            val dialog = MaterialDialog.Builder(this)
                .customView(R.layout.view_credit_manager_desc, false)
                .build()

            dialog.findViewById(R.id.doneView).setOnClickListener {
                dialog.dismiss()
            }

            dialog.show()
        })

        // Starts the payment flow; its results arrive through the two observers below.
        addTo(confirmButton.setOnShakeProofClickListener {
            summaryViewModel.getTopUpIntent()
        })

        summaryViewModel.loadingStatus.observe(this, Observer {
            when (it) {
                is OutputProtocolType.Loading -> {
                    showLoading()
                }
                is OutputProtocolType.Failure -> {
                    // hide loading
                    hideLoading()

                    // A failure whose throwable has no localized message only hides loading.
                    it.throwable.localizedMessage?.let { errorMessage ->
                        showMessageDialog(errorMessage)
                    }
                }
                is OutputProtocolType.Success -> {
                    // hide loading
                    hideLoading()

                    // to top up success page
                    startActivity<TopUpSuccessActivity>(
                        "TopUpCreditSuccessKey" to enterPageType.identifier,
                        "TopUpCreditAmountKey" to topUpCreditModel.paymentAmount
                    )
                }
            }
        })

        summaryViewModel.callStripeSDKLive.observe(this, Observer {
            // Without stripeParams the payment stops quietly after hiding loading, and Stripe is
            // never called.
            val stripeParams = topUpCreditModel.stripeParams ?: run {
                // hide loading
                hideLoading()

                return@Observer
            }

            val params = ConfirmPaymentIntentParams.createWithPaymentMethodCreateParams(
                stripeParams,
                it
            )

            // The publishable key comes from PaymentConfiguration, which has to be initialised
            // before this point. confirmPayment then opens Stripe's flow, whose result returns
            // through onActivityResult.
            stripe = Stripe(applicationContext, PaymentConfiguration.getInstance(applicationContext).publishableKey)
            stripe.confirmPayment(this, params)
        })
    }

}
