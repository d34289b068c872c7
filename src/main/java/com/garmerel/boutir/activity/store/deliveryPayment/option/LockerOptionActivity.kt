/*
 * Edits the payment and logistics-automation settings of one locker-style shipping type, which
 * arrives with any existing options and a toolbar title as intent extras that seed a Koin-provided
 * LockerOptionViewModel. The view model pushes a LockerOptionFormModel through
 * updateFormModelLiveData into bindData, which sets the switches and fields, and the save outcome
 * comes back through setUpLockerOptionLiveData into onHandleChangeResult. The switch listeners
 * wired in initEvent keep each automation card tied to its payment mode. The done button reads the
 * views back through onValidData and passes the result to onSaveData. Turning on an automation
 * switch requires a ShipAny account on App.me.account; without one the switch reverts,
 * currentEditType records which switch asked, and the switch is re-checked when a ShipAnyUserModel
 * arrives on the RegisterShipAnyResultData event bus channel.
 */
package com.garmerel.boutir.activity.store.deliveryPayment.option

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import androidx.lifecycle.Observer
import com.jeremyliao.liveeventbus.LiveEventBus
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.store.deliveryPayment.DeliveryBasicActivity
import com.garmerel.boutir.activity.store.deliveryPayment.widget.LockerItemCardView
import com.garmerel.boutir.activity.store.models.ShipAnyUserModel
import com.garmerel.boutir.activity.store.models.StoreShippingType
import com.garmerel.boutir.activity.store.viewmodels.LockerOptionFormModel
import com.garmerel.boutir.activity.store.viewmodels.LockerOptionViewModel
import com.garmerel.boutir.app.App
import com.garmerel.boutir.utils.BTThrowable
import com.garmerel.boutir.utils.getFormattedPrice
import com.garmerel.boutir.utils.setHidden
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.utils.veriableNumber
import com.garmerel.boutir.widget.theme.ThemeLinearLayout
import com.garmerel.boutir.widget.theme.ThemeTextView
import com.garmerel.boutir.widget.theme.ThemeToolbar
import kotlin.LazyThreadSafetyMode
import org.jetbrains.anko.startActivity
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.parameter.parametersOf

class LockerOptionActivity : DeliveryBasicActivity() {
    /**
     * Identifies which automation switch launched the ShipAny introduction, so the account that
     * comes back can re-check the right one.
     */
    enum class LogisticAutomation { OnCheckout, OnDelivery }

    /**
     * Overwritten just before IntrodShipAnyActivity is started; stays OnCheckout until the
     * delivery switch launches it.
     */
    private var currentEditType = LogisticAutomation.OnCheckout

    /**
     * Falls back to SFPickup when the extra is missing; valueOf throws IllegalArgumentException if
     * the extra holds a name that is not a StoreShippingType constant.
     */
    private val lockerType by lazy { StoreShippingType.valueOf(intent.getStringExtra("StoreShippingTypeKey") ?: StoreShippingType.SFPickup.name) }

    /**
     * The safe cast yields null when the extra is absent or not a List, and the view model then
     * receives an empty list.
     */
    private val editDeliveryOption by lazy { intent.getSerializableExtra("EditItemShippingOptionsKey") as? List<*>}

    /**
     * -1 means no title was supplied, and initCommon then leaves the toolbar title untouched.
     */
    private val navigationTitleId by lazy { intent.getIntExtra("NavigationTitleKey", -1) }

    /**
     * Built on first access without locking, so it should only be touched from the main thread;
     * the shipping type and the existing options (or an empty list) are passed to the view model
     * as Koin parameters.
     */
    private val lockerOptionViewModel by lazy(LazyThreadSafetyMode.NONE) {
        getViewModel<LockerOptionViewModel> { parametersOf(lockerType, editDeliveryOption ?: listOf<Any>()) }
    }

    override fun setLayout() = R.layout.activity_locker_option

    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }

    private fun initCommon() {
        needBackButton = true

        if (navigationTitleId != -1) {
            findViewById<ThemeToolbar>(R.id.newToolbar).title = getString(navigationTitleId)
        }

        // 付款选项
        findViewById<LockerItemCardView>(R.id.payOnCheckOutView).apply {
            infoView.setHidden(true)
            titleView.text = getString(R.string.TXT_Store_Delivery_EFLocker_Pay_On_Checkout_Title)
            subTitleView.setHidden(true)
            isHiddenLineView = true
            toggleSwitchView.isChecked = false
        }

        // 自动下单运单
        findViewById<LockerItemCardView>(R.id.automateOnCheckoutView).apply {
            titleView.text = getString(R.string.TXT_Store_Delivery_Logistics_Automation_On_Checkout_Title)
            subTitleView.text = getString(R.string.TXT_Store_Delivery_Logistics_Automation_Desc)
            isHiddenLineView = true
            toggleSwitchView.isChecked = false
        }

        // 同面交
        findViewById<LockerItemCardView>(R.id.payOnDeliveryItemView).apply {
            titleView.text = getString(R.string.TXT_Store_Delivery_EFLocker_Pay_Upon)
            subTitleView.text = getString(R.string.TXT_Store_Delivery_EFLocker_Pay_Upon_Desc)
            isHiddenLineView = true
            infoView.setHidden(true)
            toggleSwitchView.isChecked = false
        }

        // 同交收自动下单运单
        findViewById<LockerItemCardView>(R.id.automateOnDeliveryView).apply {
            titleView.text = getString(R.string.TXT_Store_Delivery_Logistics_Automation_On_Delivery_Title)
            subTitleView.text = getString(R.string.TXT_Store_Delivery_Logistics_Automation_OnDelivery_Title)
            isHiddenLineView = true
            toggleSwitchView.isChecked = false
        }

        // 隐藏同面交元素
        findViewById<ThemeLinearLayout>(R.id.payOnDeliveryLayout).visibility = View.GONE
        findViewById<LockerItemCardView>(R.id.automateOnDeliveryView).visibility = View.GONE
        findViewById<EditText>(R.id.priceInputView).hint = currency
        // On a successful ShipAny registration the account is stored first, so when the requesting
        // switch is checked below its listener finds a non-null account and leaves the switch on.
        LiveEventBus.get("RegisterShipAnyResultData", ShipAnyUserModel::class.java).observe(this, Observer {
            App.me.account?.shipAnyUserModel = it
            when (currentEditType) {
                LogisticAutomation.OnCheckout -> findViewById<LockerItemCardView>(R.id.automateOnCheckoutView).toggleSwitchView.isChecked = true
                LogisticAutomation.OnDelivery -> findViewById<LockerItemCardView>(R.id.automateOnDeliveryView).toggleSwitchView.isChecked = true
            }
        })
        lockerOptionViewModel.updateFormModelLiveData.observe(this, Observer {
            bindData(it)
        })
        lockerOptionViewModel.setUpLockerOptionLiveData.observe(this, Observer {
            onHandleChangeResult(it)
        })
    }

    private fun initEvent() {
        // 完成
        addTo(findViewById<ThemeTextView>(R.id.rightItem).setOnShakeProofClickListener {
            // Invalid input makes onValidData throw BTThrowable, whose message is shown in a
            // dialog, and nothing is sent to the view model.
            try {
                val formModel = onValidData()
                lockerOptionViewModel.onSaveData(formModel)
            } catch (e: BTThrowable) {
                showMessageDialog(e.message)
            }
        })

        // 同付款自动下单运单
        findViewById<LockerItemCardView>(R.id.automateOnCheckoutView).toggleSwitchView.setOnCheckedChangeListener { _, isChecked ->
            if (findViewById<LockerItemCardView>(R.id.automateOnCheckoutView).toggleSwitchView.isChecked){
                if (App.me.account?.shipAnyUserModel == null){
                    findViewById<LockerItemCardView>(R.id.automateOnCheckoutView).toggleSwitchView.isChecked = false
                    currentEditType = LogisticAutomation.OnCheckout
                    startActivity<IntrodShipAnyActivity>("RegisterShipAnyResultData" to "RegisterShipAnyResultData")
                }
            }
        }

        addTo(findViewById<LockerItemCardView>(R.id.automateOnCheckoutView).infoView.setOnShakeProofClickListener {
            // HK Post pickup gets its own explanation text; every other locker type shares the
            // generic one.
            val messageTextId = if (lockerType == StoreShippingType.hkPostPickup)
                R.string.TXT_Store_Delivery_HK_Post_Logistics_Automation_Dialog_Desc
            else
                R.string.TXT_Store_Delivery_Logistics_Automation_Intrid_Desc

            showMessageDialog(R.string.TXT_Store_Delivery_Logistics_Automation_Intrid_Title, messageTextId)
        })

        // 同交收自动下单运单
        findViewById<LockerItemCardView>(R.id.automateOnDeliveryView).toggleSwitchView.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked){
                if (App.me.account?.shipAnyUserModel == null){
                    findViewById<LockerItemCardView>(R.id.automateOnDeliveryView).toggleSwitchView.isChecked = false
                    currentEditType = LogisticAutomation.OnDelivery
                    startActivity<IntrodShipAnyActivity>("RegisterShipAnyResultData" to "RegisterShipAnyResultData")
                }
            }
        }

        addTo(findViewById<LockerItemCardView>(R.id.automateOnDeliveryView).infoView.setOnShakeProofClickListener {
            showMessageDialog(R.string.TXT_Store_Delivery_Logistics_Automation_Intrid_Title, R.string.TXT_Store_Delivery_Logistics_Automation_OnDelivery_Alfred_Shipany_Desc)
        })

        // 同付款
        findViewById<LockerItemCardView>(R.id.payOnCheckOutView).toggleSwitchView.setOnCheckedChangeListener { _, isChecked ->
            findViewById<LinearLayout>(R.id.checkOutSectionView).setHidden(!isChecked)
            findViewById<LockerItemCardView>(R.id.automateOnCheckoutView).isEnableView(isChecked)
            if (findViewById<LockerItemCardView>(R.id.automateOnCheckoutView).toggleSwitchView.isChecked && !isChecked) {
                findViewById<LockerItemCardView>(R.id.automateOnCheckoutView).toggleSwitchView.isChecked = false
            }
        }

        // 同交收
        findViewById<LockerItemCardView>(R.id.payOnDeliveryItemView).toggleSwitchView.setOnCheckedChangeListener { buttonView, isChecked ->
            findViewById<EditText>(R.id.payOnDeliveryDescView).setHidden(!isChecked)
            findViewById<LockerItemCardView>(R.id.automateOnDeliveryView).isEnableView(isChecked)
            if (findViewById<LockerItemCardView>(R.id.automateOnDeliveryView).toggleSwitchView.isChecked && !isChecked) {
                findViewById<LockerItemCardView>(R.id.automateOnDeliveryView).toggleSwitchView.isChecked = false
            }
        }
    }

    /**
     * Assigning isChecked here fires the listeners from initEvent, so the pay switches also drive
     * section visibility and card enablement. Checking an automation switch while App.me.account
     * has no ShipAny model reverts it and opens the introduction screen.
     */
    private fun bindData(formModel: LockerOptionFormModel) {
        // 同付款
        findViewById<LockerItemCardView>(R.id.payOnCheckOutView).toggleSwitchView.isChecked = formModel.isPayOnCheckOut
        findViewById<LinearLayout>(R.id.checkOutSectionView).setHidden(!formModel.isPayOnCheckOut)
        // Price and description are written only when pay-on-checkout is on; otherwise the fields
        // keep whatever they already held.
        if (formModel.isPayOnCheckOut) {
            // An empty stored price leaves the field empty, so the currency hint shows instead of
            // a formatted value.
            if (formModel.checkOutPrice.isEmpty()) {
                findViewById<EditText>(R.id.priceInputView).setText("")
            } else {
                findViewById<EditText>(R.id.priceInputView).setText(formModel.checkOutPrice.getFormattedPrice())
            }
            findViewById<EditText>(R.id.descriptionFieldView).setText(formModel.checkOutDesc)
        }

        // 自动下单物流标签
        findViewById<LockerItemCardView>(R.id.automateOnCheckoutView).isEnableView(formModel.isPayOnCheckOut)
        findViewById<LockerItemCardView>(R.id.automateOnCheckoutView).toggleSwitchView.isChecked = formModel.isAutomateOnCheckout

        // 同交收
        if (formModel.isShowPayOnDelivery) {
            findViewById<ThemeLinearLayout>(R.id.payOnDeliveryLayout).visibility = View.VISIBLE
            findViewById<LockerItemCardView>(R.id.payOnDeliveryItemView).toggleSwitchView.isChecked = formModel.isPayOnDelivery
            findViewById<EditText>(R.id.payOnDeliveryDescView).visibility = View.VISIBLE
            findViewById<EditText>(R.id.payOnDeliveryDescView).setText(formModel.deliveryDesc)
            // With the delivery automation hidden, its switch is left as it was, yet onValidData
            // still reads it into isAutomateOnDelivery.
            if (formModel.isShowPayOnDeDeliveryAutomation){
                findViewById<LockerItemCardView>(R.id.automateOnDeliveryView).visibility = View.VISIBLE
                findViewById<LockerItemCardView>(R.id.automateOnDeliveryView).isEnableView(formModel.isPayOnDelivery)
                findViewById<LockerItemCardView>(R.id.automateOnDeliveryView).toggleSwitchView.isChecked = formModel.isAutomateOnDelivery
            }else{
                findViewById<LockerItemCardView>(R.id.automateOnDeliveryView).visibility = View.GONE
            }
        } else {
            findViewById<ThemeLinearLayout>(R.id.payOnDeliveryLayout).visibility = View.GONE
        }
    }

    /**
     * Builds a new form model from the current view state rather than from the view model,
     * throwing BTThrowable with a localized message on the first rule that fails.
     */
    @Throws(BTThrowable::class)
    private fun onValidData(): LockerOptionFormModel {
        val isPayOnCheckout = findViewById<LockerItemCardView>(R.id.payOnCheckOutView).toggleSwitchView.isChecked
        var priceString = findViewById<EditText>(R.id.priceInputView).text.toString().trim()
        val checkOutDesc = findViewById<EditText>(R.id.descriptionFieldView).text.toString().trim()
        val automateOnCheckout = findViewById<LockerItemCardView>(R.id.automateOnCheckoutView).toggleSwitchView.isChecked
        val isPayOnDelivery = findViewById<LockerItemCardView>(R.id.payOnDeliveryItemView).toggleSwitchView.isChecked
        val deliveryDesc = findViewById<EditText>(R.id.payOnDeliveryDescView).text.toString().trim()
        val automateOnDelivery = findViewById<LockerItemCardView>(R.id.automateOnDeliveryView).toggleSwitchView.isChecked
        // Validate all form data is in correct format
        // 验证所有的表单数据格式

        // 如果两个支付选项都没有的话则抛出异常
        if (!isPayOnCheckout && !isPayOnDelivery) {
            throw BTThrowable(getString(R.string.TXT_APP_Msg_shipping_atleast_one))
        }

        if (isPayOnCheckout) {
            // A blank price is treated as "0.0", so that string is what ends up in checkOutPrice
            // and is what veriableNumber checks.
            if (priceString.isEmpty()) priceString = "0.0"
            if (!priceString.veriableNumber()) {
                throw BTThrowable("${getString(R.string.TXT_APP_Msg_input_field)}: ${getString(R.string.TXT_Change_ShippingFee_Error_Title)}")
            }
            if ((priceString.toDoubleOrNull() ?: 0.0) < 0.0) {
                throw BTThrowable(getString(R.string.TXT_Change_ShippingFee_Amount_Error_Title))
            }
        }

        // Delivery fields and both automation flags are copied as read, even when their payment
        // mode is off; when pay-on-checkout is off, the price is stored unvalidated, possibly
        // empty.
        val formModel = LockerOptionFormModel()
        formModel.isPayOnCheckOut = isPayOnCheckout
        formModel.checkOutPrice = priceString
        formModel.checkOutDesc = checkOutDesc
        formModel.isAutomateOnCheckout = automateOnCheckout
        formModel.isPayOnDelivery = isPayOnDelivery
        formModel.deliveryDesc = deliveryDesc
        formModel.isAutomateOnDelivery = automateOnDelivery
        return formModel
    }
}
