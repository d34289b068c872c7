/*
 * Lets the user configure a courier delivery option for one of four service types: pay at checkout
 * with a fee and note, pay on delivery, and logistics automation for each. The service type and
 * existing options come from the intent and go to the view model, whose updateFormModelLiveData
 * fills the widgets through bindData. Saving runs the other way: onValidData reads the widgets
 * into a ShipAnyServiceFormModel, onSaveData receives it, and setUpDeliveryOptionLiveData reports
 * the outcome. App.me.account is shared state, updated by LiveEventBus events from the ShipAny
 * registration and sender-information screens.
 */
package com.garmerel.boutir.activity.store.deliveryPayment.option

import android.os.Bundle
import android.view.View
import com.jeremyliao.liveeventbus.LiveEventBus
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.store.deliveryPayment.widget.LockerItemCardView
import com.garmerel.boutir.activity.store.models.ShipAnyUserModel
import com.garmerel.boutir.activity.store.models.onUpdateAccountInfo
import com.garmerel.boutir.activity.store.viewmodels.DMShipAnyServiceViewModel
import com.garmerel.boutir.activity.store.viewmodels.ShipAnyServiceFormModel
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.ApiResult
import com.garmerel.boutir.model.CurrencyType
import com.garmerel.boutir.utils.BTThrowable
import com.garmerel.boutir.utils.getFormattedPrice
import com.garmerel.boutir.utils.setHidden
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.utils.veriableNumber
import kotlinx.android.synthetic.main.activity_d_m_ship_any_service.*
import org.jetbrains.anko.startActivity
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

class DMShipAnyServiceActivity : BasicActivity() {
    /**
     * Records which automation switch to turn back on when the ShipAny registration event arrives.
     */
    enum class LogisticAutomation {
        OnCheckout,
        OnDelivery
    }

    /**
     * Event key handed to DeliveryInformationActivity as its "ResultUpdateDataKey" extra; the same
     * key is observed in initCommon to pick up the sender phone.
     */
    private val setUpSenderInfoResultKey = "SetUpSenderInfoResultKey"
    /**
     * Read by the registration-event observer; checkShipAnyAvailability sets it to OnCheckout
     * before opening registration.
     */
    private var currentEditType = LogisticAutomation.OnCheckout

    /**
     * When the extra is absent, the identifier of sfDelivery is passed to valueOf, so the lookup
     * still needs a matching constant name.
     */
    val dmShipAnyType by lazy {
        DMShipAnyServiceType.valueOf(
            intent.getStringExtra("DMShipAnyTypeKey") ?: DMShipAnyServiceType.sfDelivery.identifier
        )
    }

    private val editDeliveryOption by lazy {
        // Yields null when the extra is missing or is not a List.
        intent.getSerializableExtra("EditItemShippingOptions") as? List<*>
    }

    /**
     * Koin builds the view model with the service type and the existing options; null options
     * become an empty list.
     */
    private val shipAnyServiceViewModel: DMShipAnyServiceViewModel by viewModel {
        parametersOf(dmShipAnyType, editDeliveryOption ?: emptyList<Any>())

    }

    override fun setLayout(): Int? {
        return R.layout.activity_d_m_ship_any_service
    }

    /**
     * initCommon registers the observers before initEvent attaches the switch listeners. LiveData
     * delivers only once the activity is started, so bindData runs after the listeners exist.
     */
    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }

    /**
     * Sets fixed texts and default visibility. The pay-on-delivery layout and its automation row
     * start hidden until bindData decides from the form model.
     */
    private fun initCommon() {
        needBackButton = true

        // The when covers all four service types and gives one string for both the toolbar and the
        // delivery name row.
        val title = when (dmShipAnyType) {
            DMShipAnyServiceType.sfDelivery -> {
                getString(R.string.TXT_Store_Delivery_SF_Delivery)
            }

            DMShipAnyServiceType.sfColdChain -> {
                getString(R.string.TXT_Store_Delivery_SF_Cold_Chain)
            }

            DMShipAnyServiceType.ZTODelivery -> {
                getString(R.string.TXT_Store_Delivery_ZTO_Delivery)
            }

            DMShipAnyServiceType.hkPostDelivery -> {
                getString(R.string.TXT_Store_Delivery_HK_Post_Delivery_Title)
            }
        }
        newToolbar.setTitle(title)
        deliveryNameView.setContentText(title)
        payOnCheckOutView.infoView.setHidden(true)
        payOnCheckOutView.titleView.text = getString(R.string.TXT_Store_Delivery_EFLocker_Pay_On_Checkout_Title)
        payOnCheckOutView.subTitleView.setHidden(true)
        payOnCheckOutView.isHiddenLineView = true

        automateOnCheckoutView.titleView.text =
            getString(R.string.TXT_Store_Delivery_Logistics_Automation_On_Checkout_Title)
        automateOnCheckoutView.subTitleView.text =
            getString(R.string.TXT_Store_Delivery_Logistics_Automation_Desc)
        // Only HK Post hides this divider.
        automateOnCheckoutView.isHiddenLineView = dmShipAnyType == DMShipAnyServiceType.hkPostDelivery

        payOnDeliveryLayout.visibility = View.GONE
        payOnDeliveryItemView.titleView.text =
            getString(R.string.TXT_Store_Delivery_EFLocker_Pay_Upon)
        payOnDeliveryItemView.subTitleView.text =
            getString(R.string.TXT_Store_Delivery_EFLocker_Pay_Upon_Desc)
        payOnDeliveryItemView.isHiddenLineView = true
        payOnDeliveryItemView.infoView.setHidden(true)
        payOnDeliveryItemView.toggleSwitchView.isChecked = false

        automateOnDeliveryView.titleView.text =
            getString(R.string.TXT_Store_Delivery_Logistics_Automation_On_Delivery_Title)
        automateOnDeliveryView.subTitleView.text =
            getString(R.string.TXT_Store_Delivery_Logistics_Automation_OnDelivery_Title)
        automateOnDeliveryView.toggleSwitchView.isChecked = false
        automateOnDeliveryView.isHiddenLineView = true
        automateOnDeliveryView.visibility = View.GONE

        phoneValidationView.titleView.text =
            getString(R.string.TXT_Store_Delivery_HK_Post_Contact_Number_Title)
        phoneValidationView.subTitleView.text =
            getString(R.string.TXT_Store_Delivery_HK_Post_Contact_Number_Desc)
        phoneValidationView.toggleSwitchView.visibility = View.GONE
        phoneValidationView.infoView.visibility = View.GONE
        phoneValidationView.isHiddenLineView = true

        // Hint shows the account currency, or HKD's currency name when there is no account or
        // currency.
        priceInputView.hint = App.me.account?.currency ?: CurrencyType.HKD.currencyName

        // Fired after ShipAny registration: stores the user model on the account, then re-checks
        // whichever automation switch currentEditType names. A programmatic check on
        // automateOnCheckoutView is ignored by its isPressed guard, but automateOnDeliveryView has
        // no guard, so its listener runs again.
        LiveEventBus.get("RegisterShipAnyResultData", ShipAnyUserModel::class.java)
            .observe(this) {
                App.me.account?.shipAnyUserModel = it
                when (currentEditType) {
                    LogisticAutomation.OnCheckout -> {
                        findViewById<LockerItemCardView>(R.id.automateOnCheckoutView).toggleSwitchView.isChecked =
                            true
                    }
                    LogisticAutomation.OnDelivery -> {
                        findViewById<LockerItemCardView>(R.id.automateOnDeliveryView).toggleSwitchView.isChecked =
                            true
                    }
                }
            }

        shipAnyServiceViewModel.updateFormModelLiveData.observe(this, {
            bindData(it)
        })

        // Result of onSaveData. Success passes the result to onUpdateAccountInfo and closes the
        // screen. Empty closes without updating, and Error shows the message only when it is
        // non-null.
        shipAnyServiceViewModel.setUpDeliveryOptionLiveData.observe(this, {
            when (it) {
                is ApiResult.Loading -> {
                    hideKB()
                    showLoading()
                }
                is ApiResult.Error -> {
                    hideLoading()
                    it.throwable.message?.let { it1 -> showMessageDialog(it1) }
                }
                is ApiResult.Success -> {
                    hideLoading()
                    onUpdateAccountInfo(it.result)
                    finish()
                }
                is ApiResult.Empty -> {
                    hideLoading()
                    finish()
                }
                else -> {}
            }
        })

        // Only a true result is used. The phone is re-read from the account's sender info rather
        // than taken from the event.
        LiveEventBus.get(setUpSenderInfoResultKey, Boolean::class.java).observe(this) {
            if (it) {
                App.me.account?.getSenderInfoModel()?.senderPhone?.also {
                    deliveryPhoneView.setContentText(it)
                }
            }
        }
    }

    private fun initEvent() {
        // onValidData throws BTThrowable on bad input, which is shown as a dialog, so onSaveData
        // only ever receives a checked form.
        rightItem.setOnShakeProofClickListener {
            try {
                val result = onValidData()
                shipAnyServiceViewModel.onSaveData(result)
            } catch (c: BTThrowable) {
                showMessageDialog(c.message)
            }

        }
        // The isPressed guard makes this listener react to user taps only, not to bindData setting
        // the switch. Turning it off hides the checkout section, disables automation and unchecks
        // it.
        payOnCheckOutView.toggleSwitchView.setOnCheckedChangeListener { buttonView, isChecked ->
            if (!buttonView.isPressed) {
                return@setOnCheckedChangeListener
            }
            checkOutSectionView.setHidden(!isChecked)
            automateOnCheckoutView.isEnableView(isChecked)
            if (automateOnCheckoutView.toggleSwitchView.isChecked) {
                if (!isChecked) {
                    automateOnCheckoutView.toggleSwitchView.isChecked = false
                }
            }
        }

        // HK Post needs a valid contact phone and a confirmed waybill dialog before the
        // availability check. A failed phone check or a declined dialog unchecks the switch again.
        // Other types go straight to the availability check.
        automateOnCheckoutView.toggleSwitchView.setOnCheckedChangeListener { buttonView, isChecked ->
            if (!buttonView.isPressed) {
                return@setOnCheckedChangeListener
            }
            if (isChecked) {
                if (dmShipAnyType == DMShipAnyServiceType.hkPostDelivery) {
                    if (validatePhone().not()) {
                        automateOnCheckoutView.toggleSwitchView.isChecked = false
                        showMessageDialog(R.string.TXT_Store_Delivery_HK_Post_Contact_Number_Error_Hint)
                    } else {
                        openWaybillDialog {
                            if (it) {
                                checkShipAnyAvailability()
                            } else {
                                automateOnCheckoutView.toggleSwitchView.isChecked = false
                            }
                        }
                    }
                } else {
                    checkShipAnyAvailability()
                }
            }
        }

        automateOnCheckoutView.infoView.setOnShakeProofClickListener {
            // HK Post gets its own explanation text. All types share the same dialog title.
            val content = if (dmShipAnyType == DMShipAnyServiceType.hkPostDelivery) {
                R.string.TXT_Store_Delivery_HK_Post_Logistics_Automation_Dialog_Desc
            } else {
                R.string.TXT_Store_Delivery_Logistics_Automation_Alfred_Shipany_Desc
            }
            showMessageDialog(
                R.string.TXT_Store_Delivery_Logistics_Automation_Alfred_Shipany_Title,
                content
            )
        }

        // This listener has no isPressed guard, so it also runs when bindData sets the switch,
        // keeping the description field and the automation row in step with it.
        payOnDeliveryItemView.toggleSwitchView.setOnCheckedChangeListener { buttonView, isChecked ->
            payOnDeliveryDescView.setHidden(!isChecked)
            automateOnDeliveryView.isEnableView(isChecked)
            if (automateOnDeliveryView.toggleSwitchView.isChecked) {
                if (!isChecked) {
                    automateOnDeliveryView.toggleSwitchView.isChecked = false
                }
            }

        }

        // Also unguarded, so checks made by bindData or by the registration event open the waybill
        // dialog (SF Delivery) or run the availability check (other types). For SF Delivery only,
        // the dialog must be confirmed first.
        automateOnDeliveryView.toggleSwitchView.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                if (dmShipAnyType == DMShipAnyServiceType.sfDelivery) {
                    openWaybillDialog {
                        if (it) {
                            checkShipAnyAvailability()
                        } else {
                            automateOnDeliveryView.toggleSwitchView.isChecked = false
                        }
                    }
                } else {
                    checkShipAnyAvailability()
                }
            }
        }

        automateOnDeliveryView.infoView.setOnShakeProofClickListener {
            showMessageDialog(
                R.string.TXT_Store_Delivery_Logistics_Automation_Alfred_Shipany_Title,
                R.string.TXT_Store_Delivery_Logistics_Automation_OnDelivery_Alfred_Shipany_Desc
            )
        }

        // Opens sender-info editing and gives it the key to answer on; the answer arrives through
        // the observer in initCommon.
        deliveryPhoneView.setOnShakeProofClickListener {
            startActivity<DeliveryInformationActivity>(Pair("ResultUpdateDataKey", setUpSenderInfoResultKey))
        }
    }

    /**
     * Does nothing when the account already has a ShipAny user model. Otherwise it unchecks the
     * checkout automation switch, records OnCheckout and opens the ShipAny introduction screen.
     * That screen reports back through the "RegisterShipAnyResultData" event, which re-checks the
     * switch.
     */
    fun checkShipAnyAvailability() {
        App.me.account?.shipAnyUserModel
            ?: run {
                automateOnCheckoutView.toggleSwitchView.isChecked = false
                currentEditType = LogisticAutomation.OnCheckout
                startActivity<IntrodShipAnyActivity>(Pair("RegisterShipAnyResultData", "RegisterShipAnyResultData"))
            }
    }

    // Accepts only numbers starting with 5, 6, 7 or 9
    fun validatePhone(): Boolean {
        // A null or empty text fails. The text may be the placeholder set by bindData when there
        // is no phone number. Example: "91234567" passes, "81234567" fails.
        return deliveryPhoneView.getContentText()?.let { phone ->
            phone.isNotEmpty() && listOf('5', '6', '7', '9').contains(phone.first())
        } ?: run { false }
    }

    /**
     * Reads every widget into a form model and throws BTThrowable with a user-facing message on
     * the first rule broken. The price is checked only when pay-on-checkout is on; otherwise it
     * passes through as typed.
     */
    private fun onValidData(): ShipAnyServiceFormModel {
        val isPayOnCheckOut = payOnCheckOutView.toggleSwitchView.isChecked

        var checkOutPrice = priceInputView.text.toString().trim()
        val checkOutDesc = descriptionFieldView.text.toString().trim()
        val isAutomateOnCheckout = automateOnCheckoutView.toggleSwitchView.isChecked
        val isPayOnDelivery = payOnDeliveryItemView.toggleSwitchView.isChecked
        val deliveryDesc = payOnDeliveryDescView.text.toString().trim()
        val isAutomateOnDelivery = automateOnDeliveryView.toggleSwitchView.isChecked

        // At least one payment mode must be enabled.
        if (!isPayOnCheckOut && !isPayOnDelivery) {
            throw BTThrowable(getString(R.string.TXT_APP_Msg_shipping_atleast_one))
        }

        if (isPayOnCheckOut) {
            // An empty fee means free shipping. For example, "" becomes "0.0", which then passes
            // both checks.
            if (checkOutPrice.isEmpty()) {
                checkOutPrice = "0.0"
            }
            if (checkOutPrice.veriableNumber().not()) {
                val errorString =
                    getString(R.string.TXT_APP_Msg_input_field) + ": " + getString(R.string.TXT_Change_ShippingFee_Error_Title)
                throw BTThrowable(errorString)
            } else {
                val checkOutNumberPrice = checkOutPrice.toDoubleOrNull() ?: 0.0
                if (checkOutNumberPrice < 0.0) {
                    throw BTThrowable(getString(R.string.TXT_Change_ShippingFee_Amount_Error_Title))
                }
            }
        }
        // The price stays a trimmed string and is not converted to a number.
        return ShipAnyServiceFormModel().apply {
            this.isPayOnCheckOut = isPayOnCheckOut
            this.checkOutPrice = checkOutPrice
            this.checkOutDesc = checkOutDesc
            this.isAutomateOnCheckout = isAutomateOnCheckout
            this.isPayOnDelivery = isPayOnDelivery
            this.deliveryDesc = deliveryDesc
            this.isAutomateOnDelivery = isAutomateOnDelivery
        }
    }

    /**
     * Copies the view model's form into the widgets. isShowPayOnDelivery and
     * isShowPayOnDeDeliveryAutomation decide which rows exist at all.
     */
    private fun bindData(formModel: ShipAnyServiceFormModel) {
        payOnCheckOutView.toggleSwitchView.isChecked = formModel.isPayOnCheckOut
        checkOutSectionView.setHidden(!formModel.isPayOnCheckOut)
        if (formModel.checkOutPrice.isNotEmpty()) {
            // getFormattedPrice is applied only to a non-empty price, and an empty price clears
            // the field.
            priceInputView.setText(getFormattedPrice(formModel.checkOutPrice))
        } else {
            priceInputView.setText("")
        }

        descriptionFieldView.setText(formModel.checkOutDesc)
        automateOnCheckoutView.isEnableView(formModel.isPayOnCheckOut)
        automateOnCheckoutView.toggleSwitchView.isChecked = formModel.isAutomateOnCheckout

        if (formModel.isShowPayOnDelivery) {
            payOnDeliveryLayout.visibility = View.VISIBLE
            if (formModel.isPayOnDelivery) {
                payOnDeliveryItemView.toggleSwitchView.isChecked = true
                payOnDeliveryDescView.setHidden(false)
            } else {
                payOnDeliveryItemView.toggleSwitchView.isChecked = false
                payOnDeliveryDescView.setHidden(true)
            }
            if (formModel.isShowPayOnDeDeliveryAutomation) {
                automateOnDeliveryView.visibility = View.VISIBLE
                automateOnDeliveryView.isEnableView(formModel.isPayOnDelivery)
                automateOnDeliveryView.toggleSwitchView.isChecked = formModel.isAutomateOnDelivery
                // The pay-on-delivery description is written only when the automation row is
                // shown.
                payOnDeliveryDescView.setText(formModel.deliveryDesc)
            } else {
                automateOnDeliveryView.visibility = View.GONE
            }
        } else {
            payOnDeliveryLayout.visibility = View.GONE
        }

        phoneValidationLayout.visibility =
            if (formModel.isShowPhoneValidation) View.VISIBLE else View.GONE
        // With no phone number, the placeholder string fills the row, which validatePhone then
        // reads as it stands.
        deliveryPhoneView.setContentText(
            formModel.phoneNumber ?: getString(R.string.TXT_STORE_Delivery_Phone_Num)
        )
    }

    /**
     * Shows a cancellable confirm dialog with the reminder text and passes its boolean straight to
     * the callback. Callers treat true as consent and uncheck their switch on false.
     */
    fun openWaybillDialog(callback: (Boolean) -> Unit) {
        val title = getString(R.string.TXT_Store_Delivery_Logistics_Automation_Intrid_Title)
        val desc =
            getString(R.string.TXT_Store_Delivery_HK_Post_Logistics_Automation_Reminder_Desc)
        showConfirmDialog(
            text = title,
            message = desc,
            positiveText = R.string.TXT_Confirm,
            negativeText = R.string.TXT_APP_Cancel,
            touchCancel = true,
            completion = { callback(it) })
    }
}
