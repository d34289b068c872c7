/*
 * Shows and edits a store's accepted payment methods, with one section per provider, each made of
 * a switch and an info row. Every bind method reads the shared App.me.account, asks
 * StorePaymentOption whether the account's currency shows its section, and sets the switch, title
 * and visibility from the stored account fields. initEvent wires the switches, info icons and rows
 * to dialogs, setup screens or PaymentViewModel calls, and onBindView observes the LiveData
 * results of those calls. Changes made on other screens come back as a sticky EventBus event, or
 * as a new intent for Octopus, and onUpdateStatus then rebinds only the affected section from the
 * refreshed account.
 */
package com.garmerel.boutir.activity.store.deliveryPayment

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.Observer

import com.afollestad.materialdialogs.MaterialDialog
import com.google.gson.Gson
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import com.garmerel.boutir.activity.store.deliveryPayment.dialog.EasyParcelInfoDialog
import com.garmerel.boutir.activity.store.deliveryPayment.dialog.IPay88InfoDialog
import com.garmerel.boutir.activity.store.deliveryPayment.dialog.StripeIdrInfoDialog
import com.garmerel.boutir.activity.store.deliveryPayment.option.AtomeSettingActivity
import com.garmerel.boutir.activity.store.deliveryPayment.option.BankTransferOptionEditActivity
import com.garmerel.boutir.activity.store.deliveryPayment.option.ConnectStripeOptionActivity
import com.garmerel.boutir.activity.store.deliveryPayment.option.EcPayOptionActivity
import com.garmerel.boutir.activity.store.deliveryPayment.option.FPSActivity
import com.garmerel.boutir.activity.store.deliveryPayment.option.IPayOptionActivity
import com.garmerel.boutir.activity.store.deliveryPayment.option.PayMeOptionNewActivity
import com.garmerel.boutir.activity.store.deliveryPayment.option.PaypalOptionActivity
import com.garmerel.boutir.activity.store.deliveryPayment.option.StripeExpiryDaySettingActivity
import com.garmerel.boutir.activity.store.deliveryPayment.option.TapNGOSettingActivity
import com.garmerel.boutir.activity.store.deliveryPayment.option.XenditConnectActivity
import com.garmerel.boutir.activity.store.deliveryPayment.option.XenditDetailActivity
import com.garmerel.boutir.activity.store.deliveryPayment.option.YedPayChangeMethodActivity
import com.garmerel.boutir.activity.store.deliveryPayment.option.YedPaySettingActivity
import com.garmerel.boutir.activity.store.deliveryPayment.viewModels.PaymentViewModel
import com.garmerel.boutir.activity.store.models.StorePaymentOption
import com.garmerel.boutir.activity.store.models.onUpdateAccountInfo
import com.garmerel.boutir.app.App
import com.garmerel.boutir.app.EventConstantForStore
import com.garmerel.boutir.manager.ApiResult
import com.garmerel.boutir.manager.ConfigManager
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.manager.getStoreDetail
import com.garmerel.boutir.manager.getStripeConnectionUrl
import com.garmerel.boutir.manager.isEnableIDRStripeOption
import com.garmerel.boutir.manager.onEditStoreInfo
import com.garmerel.boutir.manager.onSettingPaymeBusiness
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.OpenUrlUtils
import com.garmerel.boutir.utils.inject
import com.garmerel.boutir.utils.setHidden
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.utils.showMessageDialog
import com.garmerel.boutir.widget.custom.InfoOptionTextView
import com.garmerel.boutir.widget.dialog.CommonTipAlertView
import com.garmerel.boutir.widget.dialog.CustomerActionButton

import kotlinx.android.synthetic.main.activity_payment.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivity
import org.koin.androidx.viewmodel.ext.android.viewModel

class PaymentActivity : BasicActivity() {

    /**
     * Built on the first tap of the iPay88 info icon and reused on later taps, so this activity
     * instance creates that dialog at most once.
     */
    private var iPay88InfoDialog: MaterialDialog? = null

    /**
     * Koin-provided view model whose LiveData streams drive the loading spinner and the Octopus
     * and Yed flows observed in this activity.
     */
    val paymentViewModel: PaymentViewModel by viewModel()
    override fun setLayout(): Int = R.layout.activity_payment

    override fun onBindView(savedInstanceState: Bundle?) {
        needBackButton = true
        // Sections are filled before initEvent attaches any switch listener, so the setChecked
        // calls made while binding run before any handler exists. The observers below are attached
        // last and follow this activity's lifecycle.
        bindAndResetViewState()

        initEvent()

        // Generic view model state. Loading hides the keyboard and shows the spinner, Failure
        // shows the error message when there is one, and both success kinds hide the spinner.
        // SuccessRefresh is the only state that also rebinds the Xendit section from the account.
        paymentViewModel.loadingStatus.observe(this, Observer {
            when (it) {
                is OutputProtocolType.Loading -> {
                    hideKB()
                    showLoading()
                }
                is OutputProtocolType.Failure -> {
                    hideLoading()
                    it.throwable.message?.apply { showMessageDialog(this) }
                }
                is OutputProtocolType.Success, OutputProtocolType.SuccessRefresh -> {
                    hideLoading()
                }
                else -> {}
            }

            if (it == OutputProtocolType.SuccessRefresh) {
                bindXenditOption()
            }
        })

        // Result of asking to enable Octopus. The switch stays off in every state, because the
        // browser finishes the linking and only onNewIntent, through onLinkOctopus, turns it on.
        paymentViewModel.octopusSettingInfoMode.observe(this, Observer { event ->
            when (event) {
                is ApiResult.Success -> {
                    hideLoading()
                    acceptOctopus.setChecked(false)

                    // Opens openUri from the result outside the app; the reference that comes back
                    // from linking is read in onNewIntent.
                    OpenUrlUtils.shared.openBrowser(event.result.openUri)
                }
                is ApiResult.Error -> {
                    hideLoading()
                    acceptOctopus.setChecked(false)
                    event.throwable.message?.apply { showMessageDialog(this) }
                }
                is ApiResult.Loading -> {
                    showLoading()
                    acceptOctopus.setChecked(false)
                }
                else -> {}
            }
        })

        // Removal result. While loading, and after an error, the switch is held on to match the
        // account, which still holds the Octopus model. Only success clears that model from the
        // shared account and hides the info row.
        paymentViewModel.octopusRemoveSubject.observe(this, Observer { event ->
            when (event) {
                is ApiResult.Success -> {
                    hideLoading()
                    acceptOctopus.setChecked(false)

                    App.me.account?.octopusMerchantModel = null

                    octopusInfoView.visibility = View.GONE
                }
                is ApiResult.Error -> {
                    hideLoading()
                    acceptOctopus.setChecked(true)
                    event.throwable.message?.apply { showMessageDialog(this) }
                }
                is ApiResult.Loading -> {
                    showLoading()
                    acceptOctopus.setChecked(true)
                }
                else -> {}
            }
        })

        // Linking result triggered from onNewIntent. Success stores the returned merchant model on
        // the shared account and shows its mertAccCode in the info row. An error leaves the switch
        // as it was and only shows the message.
        paymentViewModel.onLinkOctopus.observe(this, Observer { event ->
            when (event) {
                is ApiResult.Success -> {
                    hideLoading()
                    acceptOctopus.setChecked(true)

                    App.me.account?.octopusMerchantModel = event.result

                    octopusInfoView.setTitle(getString(R.string.TXT_Store_Payment_Octopus_Id_Title).inject(mapOf("code" to event.result.mertAccCode)))
                    octopusInfoView.visibility = View.VISIBLE

                }
                is ApiResult.Error -> {
                    hideLoading()
                    event.throwable.message?.apply { showMessageDialog(this) }
                }
                is ApiResult.Loading -> {
                    showLoading()
                }
                else -> {}
            }
        })
    }

    override fun onStart() {
        super.onStart()

        // Registered in onStart and removed in onStop, so each visible period holds one
        // subscription. A sticky StorePaymentSettingUpdate posted while another screen was on top
        // is delivered at this registration when the screen returns.
        EventBus.getDefault().register(this)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Octopus merchant linking returns here with the account reference and status
        intent?.data?.let { uri ->
            val id: String = uri.getQueryParameter("mertAccRef") ?: ""
            val status: String = uri.getQueryParameter("status") ?: ""

            // A missing query parameter arrives as an empty string. The view model reports back
            // through the onLinkOctopus observer set up in onBindView.
            paymentViewModel.onLinkOctopus(id, status)
        }
    }

    override fun onStop() {
        super.onStop()

        EventBus.getDefault().unregister(this)
    }

    /**
     * For a child store the method returns before any bind call, so no section is touched here.
     * For other accounts each provider section is bound in turn, and each bind method decides on
     * its own whether its section is shown.
     */
    private fun bindAndResetViewState() {
        App.me.account?.apply {
            if (this.isChildStore) {
                return
            }
        }
        bindStripeOption()
        bindPayPalOption()
        bindEcPayOption()
        bindPayMeOption()
        bindIPayOption()
        bindFPSOption()
        bindBankTransferOptions()
        bindOctopusOption()
        bindYedOption()
        bindAtoMeOption()
        bindXenditOption()
        bindTapNGPOption()
        bindStripIDROption()
    }

    /**
     * Main Stripe section, shown only for currencies that StorePaymentOption allows. The switch
     * mirrors isAcceptCreditCard. When the switch is on, the row shows the connected stripeEmail
     * if one is stored.
     */
    private fun bindStripeOption() {
        if (StorePaymentOption.isShowStripeOption(App.me.account?.currency)) {
            stripeStackView.visibility = View.VISIBLE
            if (App.me.account?.isAcceptCreditCard == true) {
                acceptCreditCardView.setChecked(true)
                creditCardView.visibility = View.VISIBLE
                App.me.account?.stripeEmail?.apply {
                    creditCardView.setTitle(getString(R.string.TXT_STORE_Payment_Stripe_acc) + " " + this)
                }
            } else {
                acceptCreditCardView.setChecked(false)
                creditCardView.visibility = View.GONE
            }

            // The 3DS row is always visible inside this section. Its title is main blue and its
            // switch enabled only while credit cards are accepted; otherwise the title uses the
            // light divider colour and the switch is disabled. Its checked state still follows
            // isStripeEnable3ds either way.
            val titleColor = if (acceptCreditCardView.getSwitchView().isChecked) {
                ColorUtils.shared.queryMainBlueTextColor(this@PaymentActivity)
            } else {
                ColorUtils.shared.getColor(this@PaymentActivity, R.color.color_divider_light)
            }
            enableStrip3dsView.setTitleColor(titleColor)
            enableStrip3dsView.getSwitchView().isEnabled = acceptCreditCardView.getSwitchView().isChecked
            enableStrip3dsView.setChecked(App.me.account?.isStripeEnable3ds == true)
            enableStrip3dsView.visibility = View.VISIBLE
        } else {
            stripeStackView.visibility = View.GONE
        }
    }

    /**
     * The PayPal switch and account row follow isAcceptPaypal. The row title appends accountNumber
     * from paypalOption and is left unchanged when that option is null.
     */
    private fun bindPayPalOption() {
        if (StorePaymentOption.isShowPayPalOption(App.me.account?.currency)) {
            payPalStackView.setHidden(false)
            if (App.me.account?.isAcceptPaypal == true) {
                acceptPaypalView.visibility = View.VISIBLE
                acceptPaypalView.setChecked(true)
                paypalView.visibility = View.VISIBLE
                App.me.account?.paypalOption?.apply {
                    paypalView.setTitle(getString(R.string.TXT_STORE_Payment_Paypal_acc) + " " + this.accountNumber)
                }
            } else {
                acceptPaypalView.visibility = View.VISIBLE
                acceptPaypalView.setChecked(false)
                paypalView.visibility = View.GONE
            }
        } else {
            payPalStackView.setHidden(true)
        }
    }

    /**
     * The EC Pay row uses a fixed merchant id title and puts accountNumber in its content instead
     * of the title.
     */
    private fun bindEcPayOption() {
        if (StorePaymentOption.isShowECPayOption(App.me.account?.currency)) {
            ecpayStackView.setHidden(false)
            if (App.me.account?.isAcceptECPay == true) {
                acceptECPayView.visibility = View.VISIBLE
                acceptECPayView.setChecked(true)
                ecPayView.visibility = View.VISIBLE
                App.me.account?.ecPayOption?.apply {
                    ecPayView.setTitle(getString(R.string.TXT_STORE_Payment_EcPay_Merchant_Id))
                    ecPayView.setContent(this.accountNumber)
                }
            } else {
                acceptECPayView.visibility = View.VISIBLE
                ecPayView.visibility = View.GONE
                acceptECPayView.setChecked(false)
            }
        } else {
            ecpayStackView.setHidden(true)
        }
    }

    private fun bindPayMeOption() {
        if (StorePaymentOption.isShowPayMeOption(App.me.account?.currency)) {
            payMeStackView.setHidden(false)
            // The switch counts as on when either plain PayMe or PayMe Business is active. When
            // Business is active, its title is used instead of the phone number.
            if (App.me.account?.isAcceptPayMe == true || App.me.account?.hasPaymeBusiness == true) {
                acceptPayMeView.setChecked(true)
                payMeView.visibility = View.VISIBLE
                if (App.me.account?.hasPaymeBusiness == true) {
                    payMeView.setTitle(getString(R.string.TXT_STORE_Payment_PayMe_Business_Active_Title))
                } else {
                    App.me.account?.payMeOption?.apply {
                        // replaceFirst with the regex "852" removes the first "852" from the
                        // stored number before the fixed prefix is added. For example,
                        // "85291234567" is shown as "+852 91234567".
                        payMeView.setTitle(getString(R.string.TXT_STORE_Delivery_Phone_Num) + " +852 " + this.accountNumber?.replaceFirst("852".toRegex(), ""))
                    }
                }
            } else {
                acceptPayMeView.visibility = View.VISIBLE
                payMeView.visibility = View.GONE
                acceptPayMeView.setChecked(false)
            }
        } else {
            payMeStackView.setHidden(true)
        }
    }

    /**
     * iPay88: the info row and its right arrow are shown only while accepting. The row title joins
     * the provider label, the code label and iPayMerchantCode when that code is set.
     */
    private fun bindIPayOption() {
        if (StorePaymentOption.isShowIPay88Option(App.me.account?.currency)) {
            ipayStackView.setHidden(false)
            if (App.me.account?.isAcceptiPay == true) {
                acceptiPayView.visibility = View.VISIBLE
                iPayView.visibility = View.VISIBLE
                acceptiPayView.setChecked(true)

                App.me.account?.iPayMerchantCode?.apply {
                    val desc = getString(R.string.TXT_STORE_Payment_iPay88) + " " + getString(R.string.TXT_STORE_Payment_iPay88_Code_Title) + ": " + this
                    iPayView.setTitle(desc)
                }
                iPayView.setShowRightIcon(true)
            } else {
                acceptiPayView.visibility = View.VISIBLE
                iPayView.visibility = View.GONE
                acceptiPayView.setChecked(false)
                iPayView.setShowRightIcon(false)
            }
        } else {
            ipayStackView.setHidden(true)
        }
    }

    private fun bindFPSOption() {
        if (StorePaymentOption.isShowFPSOption(App.me.account?.currency)) {
            fpsStackView.setHidden(false)

            // A null merId hides the info row before the checks below. With no fpsModel at all,
            // the method also returns here without touching the switch.
            if (App.me.account?.fpsModel?.merId == null) {
                fpsInfoView.visibility = View.GONE
            }

            if (App.me.account?.fpsModel == null) {
                fpsInfoView.visibility = View.GONE
                return
            }

            // Otherwise the switch follows enabled. When enabled, the row is titled with merId and
            // made visible.
            App.me.account?.fpsModel?.apply {
                acceptFPS.setChecked(this.enabled)
                fpsInfoView.setShowRightIcon(true)
                acceptFPS.visibility = View.VISIBLE

                if (this.enabled) {
                    fpsInfoView.setTitle(this.merId)
                    fpsInfoView.visibility = View.VISIBLE
                }
            }
        } else {
            fpsStackView.setHidden(true)
        }
    }

    /**
     * Bank transfer rows are rebuilt on every call. The container is emptied first, so repeated
     * rebinds from onUpdateStatus don't stack duplicate rows.
     */
    private fun bindBankTransferOptions() {
        if (StorePaymentOption.isShowBankTransferOption(App.me.account?.currency)) {
            bankTransferStackView.setHidden(false)
            bankAccountContentContainer.removeAllViews()

            if (App.me.account?.isAcceptBankTransfer == true) {
                acceptBankTransferView.setChecked(true)
                bankAccountContentContainer.visibility = View.VISIBLE
                // Each bank option is mapped through BankNameSelector and the names are joined
                // with ", " into one row. A null account or option list gives an empty title.
                // Tapping the row opens the bank transfer editor.
                val banksList = App.me.account?.bankAccountOptions?.asSequence()?.map(BankNameSelector)?.toList()?.joinToString() ?: ""
                InfoOptionTextView(this@PaymentActivity).apply {
                    setTitle(banksList)
                    setOnClickListener {
                        goToBankTransferOptionPage()
                    }
                }.let {
                    bankAccountContentContainer.addView(it)
                }
            } else {
                acceptBankTransferView.setChecked(false)
                bankAccountContentContainer.visibility = View.GONE
            }
        } else {
            bankTransferStackView.setHidden(true)
        }
    }

    /**
     * Octopus counts as linked when the stored merchant model has a non-empty mertAccCode. The
     * code is passed to inject under the key "code" for the row title.
     */
    private fun bindOctopusOption() {
        if (StorePaymentOption.isShowOctopusOption(App.me.account?.currency)) {
            octopusStackView.setHidden(false)
            if (!App.me.account?.octopusMerchantModel?.mertAccCode.isNullOrEmpty()) {
                acceptOctopus.setChecked(true)
                octopusInfoView.setTitle(getString(R.string.TXT_Store_Payment_Octopus_Id_Title).inject(mapOf("code" to App.me.account?.octopusMerchantModel?.mertAccCode.orEmpty())))
                octopusInfoView.visibility = View.VISIBLE
            } else {
                acceptOctopus.setChecked(false)
                octopusInfoView.visibility = View.GONE
            }
        } else {
            octopusStackView.setHidden(true)
        }
    }

    /**
     * YedPay: the switch and the row follow isActive(). The row lists each enabled wallet in the
     * fixed order Alipay CN, Alipay HK, WeChat Pay, UnionPay.
     */
    private fun bindYedOption() {
        if (StorePaymentOption.isShowYedOption(App.me.account?.currency)) {
            yedStackView.setHidden(false)
            val yedPayModel = App.me.account?.yedPayModel
            acceptYed.setChecked(yedPayModel?.isActive() == true)
            if (yedPayModel?.isActive() == true) {
                yedInfoView.visibility = View.VISIBLE
                val confirmSelectArray = mutableListOf<String>()
                if (yedPayModel.alipay) {
                    confirmSelectArray.add(getString(R.string.TXT_STORE_Payment_AlipayCN))
                }

                if (yedPayModel.aliPayHK) {
                    confirmSelectArray.add(getString(R.string.TXT_STORE_Payment_AlipayHK))
                }
                if (yedPayModel.weChatPay) {
                    confirmSelectArray.add(getString(R.string.TXT_Order_Filter_Yed_WeChat_Pay))
                }
                if (yedPayModel.unionPay) {
                    confirmSelectArray.add(getString(R.string.TXT_Order_Filter_Yed_UnionPay))
                }

                // Wallet names are joined by "、". For example, with alipay and unionPay set, the
                // row shows the active label, ": ", then the two names with "、" between them.
                yedInfoView.setTitle(getString(R.string.TXT_item_option_active) + ": " + confirmSelectArray.joinToString("、"))
            } else {
                yedInfoView.visibility = View.GONE
            }
        } else {
            yedStackView.setHidden(true)
        }
    }

    /**
     * Atome is shown as on only when both atomeUsername and atomePassword are non-empty. A null
     * account gives two empty strings and an unchecked switch. The row title is set even while the
     * row is hidden.
     */
    private fun bindAtoMeOption() {
        if (StorePaymentOption.isShowAtoMeOption(App.me.account?.currency)) {
            atoMeStackView.setHidden(false)
            val email = App.me.account?.atomeUsername ?: ""
            val password = App.me.account?.atomePassword ?: ""
            acceptAtoMe.setChecked(email.isNotEmpty() && password.isNotEmpty())
            atoMeInfoView.visibility = if (acceptAtoMe.getSwitchView().isChecked) View.VISIBLE else View.GONE
            atoMeInfoView.setTitle(getString(R.string.TXT_Store_Payment_Atome_Info_Title) + ": " + email)
        } else {
            atoMeStackView.setHidden(true)
        }
    }

    /**
     * Xendit is on when xenditUserModel has a non-empty xenditEmail. Unlike most sections, the
     * hidden branch also unchecks the switch. A SuccessRefresh from loadingStatus also runs this
     * method.
     */
    private fun bindXenditOption() {
        if (StorePaymentOption.isShowXenditOption(App.me.account?.currency)) {
            xenditStackView.setHidden(false)
            val xenditEmail = App.me.account?.xenditUserModel?.xenditEmail ?: ""
            xenditPayView.setChecked(xenditEmail.isNotEmpty())
            xenditInfoView.visibility = if (xenditPayView.getSwitchView().isChecked) View.VISIBLE else View.GONE
            xenditInfoView.setTitle(getString(R.string.TXT_Store_Payment_Xendit_Account_Title).inject(mapOf("account" to xenditEmail)))
        } else {
            xenditStackView.setHidden(true)
            xenditPayView.setChecked(false)
        }
    }

    /**
     * The TapNGO switch is on only when getMissingTapngoOption() returns false. A null account or
     * null result leaves it off. The row title shows appId, which is empty when no model is
     * stored.
     */
    private fun bindTapNGPOption() {
        if (StorePaymentOption.isShowTapNGOOption(App.me.account?.currency)) {
            tapNGOStackView.visibility = View.VISIBLE
            val model = App.me.account?.tapNGOUserModel
            val appId = model?.appId ?: ""
            acceptTapNGO.setChecked(App.me.account?.getMissingTapngoOption()?.let { !it } ?: false)
            tapNGOInfoView.visibility = if (acceptTapNGO.getSwitchView().isChecked) View.VISIBLE else View.GONE
            tapNGOInfoView.setTitle(getString(R.string.TXT_Store_Payment_Tapngo_Info_Title) + ": " + appId)
        } else {
            tapNGOStackView.visibility = View.GONE
        }
    }

    /**
     * Stripe IDR needs both the remote config flag and a currency that StorePaymentOption allows.
     * It reads isAcceptCreditCard and stripeEmail, the same fields the main Stripe section uses.
     */
    private fun bindStripIDROption() {
        val enableIDRStripeOption = ConfigManager.shared.isEnableIDRStripeOption()
        if (enableIDRStripeOption) {
            if (StorePaymentOption.isShowStripeIDROption(App.me.account?.currency)) {
                stripeIDRStackView.visibility = View.VISIBLE
                stripeIDRSwitchView.setChecked(App.me.account?.isAcceptCreditCard == true)
                stripeIDRTextView.visibility = if (stripeIDRSwitchView.getSwitchView().isChecked) View.VISIBLE else View.GONE
                App.me.account?.stripeEmail?.apply {
                    stripeIDRTextView.setTitle(getString(R.string.TXT_STORE_Payment_Stripe_acc) + " " + this)
                }
            } else {
                stripeIDRStackView.visibility = View.GONE
            }
        } else {
            stripeIDRStackView.visibility = View.GONE
        }
    }

    /**
     * Attaches every click and switch handler. The switches handled inline act only when isPressed
     * is true. That holds during a user touch but not during the setChecked calls made while
     * binding or when a flow resets a switch, so those resets don't re-enter the handlers.
     */
    private fun initEvent() {
        addTo(acceptCreditCardView.getTitleRightIconView().setOnShakeProofClickListener {
            MaterialDialog.Builder(this)
                    .positiveText(R.string.TXT_APP_Close)
                    .positiveColor(ColorUtils.shared.queryThemePrimaryColor(this))
                    .customView(R.layout.dialog_delivery_stripe_info, false)
                    .show()
        })
        acceptCreditCardView.getSwitchView().setOnCheckedChangeListener { compoundButton, _ ->
            if (compoundButton.isPressed) {
                setUpStripe(acceptCreditCardView.getSwitchView(), PaymentType.Stripe)
            }
        }
        enableStrip3dsView.getSwitchView().setOnCheckedChangeListener(Stripe3dsCheckedListener(this))
        addTo(enableStrip3dsView.getTitleRightIconView().setOnShakeProofClickListener {
            MaterialDialog.Builder(this)
                    .negativeText(getString(R.string.TXT_APP_Learn_More))
                    .positiveText(R.string.TXT_APP_Close)
                    .positiveColor(ColorUtils.shared.queryThemePrimaryColor(this))
                    .negativeColor(ColorUtils.shared.queryThemePrimaryColor(this))
                    .customView(R.layout.dialog_delivery_stripe_3ds_info, false)
                    .onNegative(ThreeDsTutorCallback)
                    .show()
        })

        // Opens the PayPal editor for the stored paypalOption; nothing happens when there is none.
        addTo(paypalView.setOnShakeProofClickListener {
            App.me.account?.paypalOption?.apply { goToPayPalOptionPage(this) }
        })

        addTo(acceptPaypalView.getTitleRightIconView().setOnShakeProofClickListener {
            MaterialDialog.Builder(this)
                    .positiveText(R.string.TXT_APP_Close)
                    .positiveColor(ColorUtils.shared.queryThemePrimaryColor(this))
                    .customView(R.layout.dialog_delivery_paypal_info, false)
                    .show()
        })
        acceptPaypalView.getSwitchView().setOnCheckedChangeListener(PaypalCheckedListener(this))

        addTo(ecPayView.setOnShakeProofClickListener {
            App.me.account?.ecPayOption?.apply { goToECPayOptionPage(this) }
        })
        acceptECPayView.getSwitchView().setOnCheckedChangeListener(EcPayCheckedListener(this))

        addTo(payMeView.setOnShakeProofClickListener {
            goToPayMeOptionPage()
        })
        acceptPayMeView.getSwitchView().setOnCheckedChangeListener(PayMeSwitchListener(this))

        addTo(iPayView.setOnShakeProofClickListener {
            startActivity<IPayOptionActivity>()
        })
        addTo(acceptiPayView.getTitleRightIconView().setOnShakeProofClickListener {
            if (iPay88InfoDialog == null) {
                iPay88InfoDialog = IPay88InfoDialog.create(this)
            }
            iPay88InfoDialog?.show()
        })
        acceptiPayView.getSwitchView().setOnCheckedChangeListener(IPayToggleListener(this))
        acceptBankTransferView.getSwitchView().setOnCheckedChangeListener(BankTransferToggleListener(this))

        addTo(acceptFPS.getTitleRightIconView().setOnShakeProofClickListener {
            EasyParcelInfoDialog.createFPSInfoDialog(this, EasyParcelActionHandler).show()
        })
        addTo(fpsInfoView.setOnShakeProofClickListener {
            goToFPSSetting()
        })
        acceptFPS.getSwitchView().setOnCheckedChangeListener(FpsToggleListener(this))

        addTo(acceptOctopus.getTitleRightIconView().setOnShakeProofClickListener {
            EasyParcelInfoDialog.createOctopusInfoDialog(this).show()
        })
        // Turning the switch on requests the setup link, and turning it off asks for confirmation
        // first; setOctopus handles both.
        acceptOctopus.getSwitchView().setOnCheckedChangeListener { buttonView, isChecked ->
            if (buttonView.isPressed) {
                setOctopus(isChecked)
            }
        }

        addTo(acceptYed.getTitleRightIconView().setOnShakeProofClickListener {
            EasyParcelInfoDialog.createYedInfoDialog(this).show()
        })
        acceptYed.getSwitchView().setOnCheckedChangeListener(YedToggleListener(this))
        addTo(yedInfoView.setOnShakeProofClickListener {
            startActivity<YedPayChangeMethodActivity>()
        })

        // A Yed connect success must carry a Pair in result.obj. Its first value goes to the setup
        // screen as "URL" and its second as "RedirectUrl". Any other object type only hides the
        // spinner.
        paymentViewModel.connectYedUrl.observe(this, Observer { event ->
            when (event) {
                is ApiResult.Success -> {
                    hideLoading()
                    (event.result.obj as? Pair<*, *>)?.let {
                        startActivity<YedPaySettingActivity>("URL" to (it.first as String), "RedirectUrl" to it.second as String)
                    }
                }
                is ApiResult.Error -> {
                    hideLoading()
                    event.throwable.message?.apply {
                        showMessageDialog(this)
                    }
                }
                is ApiResult.Loading -> {
                    showLoading()
                }
                else -> {}
            }
        })

        acceptAtoMe.getSwitchView().setOnCheckedChangeListener(AtomeCheckedListener(this))
        addTo(acceptAtoMe.getTitleRightIconView().setOnShakeProofClickListener {
            EasyParcelInfoDialog.createAtoMeInfoDialog(this).show()
        })

        addTo(atoMeInfoView.setOnShakeProofClickListener {
            startActivity<AtomeSettingActivity>()
        })

        xenditPayView.getSwitchView().setOnCheckedChangeListener(XenditCheckedListener(this))
        addTo(xenditPayView.getTitleRightIconView().setOnShakeProofClickListener {
            EasyParcelInfoDialog.createXenditInfoDialog(this).show()
        })

        addTo(xenditInfoView.setOnShakeProofClickListener {
            toEditXendit()
        })

        acceptTapNGO.getSwitchView().setOnCheckedChangeListener(TapNgoCheckedListener(this))
        addTo(acceptTapNGO.getTitleRightIconView().setOnShakeProofClickListener {
            // The TapNGO info dialog makes its icon, title, description and middle image visible
            // and fills each one. Its single Done button gets a DismissClickListener bound to this
            // dialog.
            val dialog = CommonTipAlertView(this).apply {
                iconImageView.visibility = View.VISIBLE
                titleView.visibility = View.VISIBLE
                descView.visibility = View.VISIBLE
                middleImageView.visibility = View.VISIBLE
                titleView.text = getString(R.string.TXT_STORE_Payment)
                iconImageView.setImageResource(R.drawable.ic_tapngologo)
                middleImageView.setImageResource((R.drawable.icon_tapngo_middle_image))
                descView.text = getString(R.string.TXT_Store_Payment_Tapngo_Info_Dialog_Desc)
            }

            val actionButton = CustomerActionButton(this).apply {
                titleView.text = getString(R.string.TXT_APP_Done)
                setOnClickListener(DismissClickListener(dialog))
            }
            dialog.addActionButton(arrayOf(actionButton))
            dialog.show()
        })

        addTo(tapNGOInfoView.setOnShakeProofClickListener {
            startActivity<TapNGOSettingActivity>()
        })

        // Stripe IDR shares setUpStripe with the main Stripe switch. Only the PaymentType differs,
        // and it decides which section is rebound after a confirmed turn-off.
        stripeIDRSwitchView.getSwitchView().setOnCheckedChangeListener { buttonView, _ ->
            if (buttonView.isPressed) {
                setUpStripe(stripeIDRSwitchView.getSwitchView(), PaymentType.StripeIDR)
            }
        }
        addTo(stripeIDRSwitchView.getTitleRightIconView().setOnShakeProofClickListener {
            StripeIdrInfoDialog().create(this).show()
        })

        addTo(stripeIDRTextView.setOnShakeProofClickListener {
            startActivity<StripeExpiryDaySettingActivity>()
        })
    }

    /**
     * On: the view model fetches the setting info, and its observer then opens the browser. Off: a
     * confirmed removal calls removeOctopus. Cancelling sets the switch back on, since the user's
     * touch has already turned it off.
     */
    private fun setOctopus(status: Boolean) {
        if (status) {
            paymentViewModel.loadOctopusSettingInfoMode()
        } else {
            showConfirmDialog("", getString(R.string.TXT_Store_Turn_Off_Octopus_Account_Option), R.string.TXT_Confirm, R.string.TXT_APP_Cancel, false, false) { isYes ->
                if (isYes) {
                    paymentViewModel.removeOctopus()
                } else {
                    acceptOctopus.setChecked(true)
                }
            }
        }
    }

    /**
     * Turning on saves nothing. It fetches a Stripe connection URL, opens the connect screen on
     * success, and unchecks the switch whether or not the fetch failed, so the switch stays off
     * until a rebind sets it from the account. Turning off asks for confirmation; cancelling
     * re-checks the switch.
     */
    private fun setUpStripe(switchView: SwitchCompat, paymentType: PaymentType) {
        if (switchView.isChecked) {
            showLoading()
            DataRepository.shared.getStripeConnectionUrl { url, throwable ->
                hideLoading()
                if (throwable != null) {
                    showMessageDialog(throwable.message)
                } else {
                    goToStripe(url)
                }
                switchView.isChecked = false
            }
        } else {
            showMessageDialog(R.string.TXT_Confirm, R.string.TXT_APP_Cancel, R.string.TXT_Store_Turn_Off_Stripe_Option, false) { isYes ->
                if (isYes) {
                    // A confirmed turn-off sends an empty stripe_email plus the account's current
                    // storePaymentOptions serialized by Gson. The !! requires the account to be
                    // loaded.
                    val hashMap = hashMapOf<String, Any>().apply {
                        put("stripe_email", "")
                        put("store_payment_options", Gson().toJson(App.me.account!!.storePaymentOptions))
                    }
                    savePayment(hashMap, paymentType)
                } else {
                    switchView.isChecked = true
                }
            }
        }
    }

    /**
     * The connect screen receives the URL under the extra key "URL".
     */
    private fun goToStripe(resultUrl: String) {
        startActivity(
                Intent(this, ConnectStripeOptionActivity::class.java).apply {
                    putExtra("URL", resultUrl)
                }
        )
    }

    /**
     * Passes the option's index in the account's payment options under EXTRA_PAYPAL_OPTION_INDEX,
     * or -1 when no option is given. When an option is given, the !! requires a loaded account.
     */
    fun goToPayPalOptionPage(spo: StorePaymentOption?) {
        startActivity(Intent(this, PaypalOptionActivity::class.java).apply {
            putExtra("EXTRA_PAYPAL_OPTION_INDEX",
                    spo?.let { App.me.account!!.getPaymentOptionIndex(it) } ?: -1)
        })
    }

    /**
     * The EC Pay variant also falls back to -1 when the account or its storePaymentOptions is
     * null.
     */
    fun goToECPayOptionPage(spo: StorePaymentOption?) {
        startActivity(Intent(this, EcPayOptionActivity::class.java).apply {
            putExtra("EXTRA_ECPAY_OPTION_INDEX",
                    if (App.me.account?.storePaymentOptions != null && spo != null) App.me.account!!.getPaymentOptionIndex(spo) else -1)
        })
    }

    fun goToIPay() {
        startActivity(Intent(this, IPayOptionActivity::class.java))
    }

    fun goToPayMeOptionPage() {
        startActivity(Intent(this, PayMeOptionNewActivity::class.java))
    }

    fun goToBankTransferOptionPage() {
        startActivity(Intent(this, BankTransferOptionEditActivity::class.java))
    }

    fun goToFPSSetting() {
        startActivity<FPSActivity>()
    }

    /**
     * Sticky subscriber on the main thread. The event is removed from the sticky cache before
     * handling, so it is handled once and not redelivered at the next registration in onStart.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun StorePaymentSettingUpdate(event: EventConstantForStore.StorePaymentSettingUpdate) {
        EventBus.getDefault().removeStickyEvent(event)
        onUpdateStatus(event.paymentType)
    }

    /**
     * Rebinds only the section for the given type from the current account; a type not listed does
     * nothing. For example, PaymentType.PayMe runs bindPayMeOption alone and leaves every other
     * section as it is.
     */
    fun onUpdateStatus(paymentType: PaymentType) {
        when (paymentType) {
            PaymentType.Stripe -> {
                bindStripeOption()
            }
            PaymentType.IPay -> {
                bindIPayOption()
            }
            PaymentType.BankTransfer -> {
                bindBankTransferOptions()
            }
            PaymentType.PayMe -> {
                bindPayMeOption()
            }
            PaymentType.EcPay -> {
                bindEcPayOption()
            }
            PaymentType.PayPal -> {
                bindPayPalOption()
            }
            PaymentType.FPS -> {
                bindFPSOption()
            }
            PaymentType.Octopus -> {
                bindOctopusOption()
            }
            PaymentType.Atome -> {
                bindAtoMeOption()
            }
            PaymentType.Yed -> {
                bindYedOption()
            }
            PaymentType.Xendit -> {
                bindXenditOption()
            }
            PaymentType.Tapngo -> {
                bindTapNGPOption()
            }
            PaymentType.StripeIDR -> {
                bindStripIDROption()
            }
            else -> {

            }
        }
    }

    /**
     * Sends the edited fields through onEditStoreInfo. On success the returned account goes to
     * onUpdateAccountInfo; on error the message is shown. The section is rebound in both cases, so
     * after a failure its switch returns to what the account still holds.
     */
    fun savePayment(hashMap: HashMap<String, Any>, paymentType: PaymentType) {
        showLoading()

        DataRepository.shared.onEditStoreInfo(hashMap) { account, throwable ->
            hideLoading()
            if (throwable != null) {
                showMessageDialog(throwable.message)
            } else {
                onUpdateAccountInfo(account)
            }
            onUpdateStatus(paymentType)
        }
    }

    /**
     * PayMe update: the spinner stays up across the whole chain of calls and is hidden either on
     * an error or at the end of the last step.
     */
    fun onUpdatePayMeOption(hashMap2: HashMap<String, Any>) {
        showLoading()

        // Syncing the returned account happens only when the account is known and has no PayMe Business. A
        // null account gives false.
        DataRepository.shared.onEditStoreInfo(params = hashMap2, isSynchronizeAccountData = App.me.account?.hasPaymeBusiness == false) { account, throwable ->
            if (throwable != null) {
                hideLoading()
                showMessageDialog(throwable.message)
            } else {
                // With PayMe Business active when the edit returns, the edit is followed by
                // turning Business off and then reloading the store detail. Otherwise the returned
                // account is applied and the PayMe section rebound at once.
                if (App.me.account?.hasPaymeBusiness == true) {
                    onRemovePayMeBusinessInfo()
                } else {
                    hideLoading()
                    onUpdateAccountInfo(account)
                    onUpdateStatus(PaymentType.PayMe)
                }
            }
        }
    }

    /**
     * Calls onSettingPaymeBusiness with an empty string and false. Only on success does it go on
     * to reload the account.
     */
    private fun onRemovePayMeBusinessInfo() {
        DataRepository.shared.onSettingPaymeBusiness("", false) { throwable ->
            if (throwable != null) {
                hideLoading()
                showMessageDialog(throwable.message)
            } else {
                onUpdateAccount()
            }
        }
    }

    /**
     * Loads the full store detail. The account is passed to onUpdateAccountInfo and the PayMe
     * section is rebound even when an error message is shown.
     */
    private fun onUpdateAccount() {
        DataRepository.shared.getStoreDetail { account, throwable ->
            hideLoading()
            throwable?.apply {
                showMessageDialog(message)
            }
            onUpdateAccountInfo(account)
            onUpdateStatus(PaymentType.PayMe)
        }
    }


    /**
     * A non-empty xenditEmail opens the Xendit detail screen; otherwise the connect screen opens.
     */
    fun toEditXendit() {
        if (!App.me.account?.xenditUserModel?.xenditEmail.isNullOrEmpty()) {
            startActivity<XenditDetailActivity>()
        } else {
            startActivity<XenditConnectActivity>()
        }
    }
}
