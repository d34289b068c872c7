/*
 * Edits an Alfred locker delivery option: AlfredLockerViewModel supplies the form data, the screen
 * fills its views from it, and on save the input is checked and sent back to the view model. The
 * view model is built from the shipping options passed in the intent, or from an empty list when
 * there are none. Saving runs onValidData, which throws a BTThrowable at the first bad field; its
 * message is shown in a dialog, and otherwise onSaveOption is called. The save result LiveData
 * then shows a loading state, an error dialog, or updates account info and closes the screen.
 * Sender info is edited in DeliveryInformationActivity, and a true value posted on LiveEventBus
 * under the shared result key makes the view model reload it.
 */
package com.garmerel.boutir.activity.store.deliveryPayment.option

import android.os.Bundle

import com.jeremyliao.liveeventbus.LiveEventBus
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.store.deliveryPayment.DeliveryBasicActivity
import com.garmerel.boutir.activity.store.models.onUpdateAccountInfo
import com.garmerel.boutir.activity.store.viewmodels.AlfredLockerFormModel
import com.garmerel.boutir.activity.store.viewmodels.AlfredLockerViewModel
import com.garmerel.boutir.manager.ApiResult
import com.garmerel.boutir.utils.BTThrowable
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.ValidationUtils
import com.garmerel.boutir.utils.getFormattedPrice
import com.garmerel.boutir.utils.isHidden
import com.garmerel.boutir.utils.setOnShakeProofClickListener

import kotlinx.android.synthetic.main.activity_alfred_locker.*

import org.jetbrains.anko.startActivity
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

class AlfredLockerActivity : DeliveryBasicActivity() {

    /**
     * Shipping options passed in for editing
     */
    private val editDeliveryOption by lazy {
        // The safe cast gives null when the extra is missing or is not a List, and the view model
        // creation below then falls back to an empty list.
        this.intent.getSerializableExtra("EditItemShippingOptionsKey") as? List<*>
    }

    private val alfredLockerViewModel by viewModel<AlfredLockerViewModel> { parametersOf(editDeliveryOption ?: listOf<Any>()) }
    /**
     * Passed to DeliveryInformationActivity as "ResultUpdateDataKey" and observed on LiveEventBus
     * in initCommon, so both uses must stay the same string.
     */
    private val setUpSenderInfoResultKey = "SetUpSenderInfoResultKey"

    override fun setLayout(): Int? {
        return R.layout.activity_alfred_locker
    }

    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }

    private fun initCommon() {
        needBackButton = true

        shipFeeView.setTextColor(ColorUtils.shared.queryThemeHeaderTextColor(this))

        logisticsAutoItemView.titleView.text = getString(R.string.TXT_Store_Delivery_Logistics_Automation_Title)
        logisticsAutoItemView.subTitleView.isHidden = true
        logisticsAutoItemView.isHiddenLineView = true

        alfredLockerViewModel.alfredLockerFormLiveData.observe(this) { this.bindData(it) }
        alfredLockerViewModel.setUpLockerOptionLiveData.observe(this) {
            when (it) {
                is ApiResult.Loading -> {
                    hideKB()
                    this.showLoading()
                }
                is ApiResult.Error -> {
                    this.hideLoading()
                    // An error without a message only hides the loading state and shows no dialog.
                    it.throwable.message?.let { s -> this.showMessageDialog(s) }
                }
                is ApiResult.Success -> {
                    this.hideLoading()
                    // Account info is updated from the result before finish, so the change is
                    // applied before the screen closes.
                    onUpdateAccountInfo(it.result)
                    finish()
                }
                else -> {
                    this.hideLoading()
                }
            }
        }

        LiveEventBus.get(setUpSenderInfoResultKey, Boolean::class.java)
            .observe(this) {
                // Only true triggers a reload of sender info, and false is ignored.
                if (it) {
                    alfredLockerViewModel.updateSenderInfo()
                }
            }
    }

    private fun initEvent() {
        rightItem.setOnShakeProofClickListener {
            try {
                // The save call is reached only when every check in onValidData passes.
                val alfredInfo = onValidData()
                alfredLockerViewModel.onSaveOption(alfredInfo)
            } catch (e: BTThrowable) {
                e.message?.let { showMessageDialog(it) }
            }
        }.addTo()
        deliveryAddressView.setOnShakeProofClickListener {
            this.startActivity<DeliveryInformationActivity>("ResultUpdateDataKey" to setUpSenderInfoResultKey)
        }.addTo()
        deliveryPhoneView.setOnShakeProofClickListener {
            this.startActivity<DeliveryInformationActivity>("ResultUpdateDataKey" to setUpSenderInfoResultKey)
        }.addTo()
        logisticsAutoItemView.toggleSwitchView.setOnClickListener {
            val isOn = logisticsAutoItemView.toggleSwitchView.isChecked
            // The account section is visible only while the switch is on, which is the same rule
            // bindData applies when the form loads.
            accountSectionView.isHidden = isOn.not()
        }

        logisticsAutoItemView.infoView.setOnShakeProofClickListener {
            this.showMessageDialog(
                    R.string.TXT_Store_Delivery_Logistics_Automation_Alfred_Dialog_Title,
                    R.string.TXT_Store_Delivery_Logistics_Automation_Alfred_Dialog_Desc
            )
        }.addTo()
    }

    private fun bindData(formModel: AlfredLockerFormModel) {
        // Assigned first because the fee label on the next line reads currency.
        currency = formModel.currency

        shipFeeView.text = getString(R.string.TXT_STORE_Shipping_Delivery_fee) + " (${currency}) "
        deliveryAddressView.setContentText(formModel.address)
        deliveryPhoneView.setContentText(formModel.phone)
        // An empty price leaves the field blank instead of passing an empty string to
        // getFormattedPrice.
        if (formModel.price.isEmpty()) priceView.setText("") else priceView.setText(formModel.price.getFormattedPrice())
        logisticsAutoItemView.toggleSwitchView.isChecked = formModel.isAutomation
        accountSectionView.isHidden = formModel.isAutomation.not()
        alfredAccountView.setContent(formModel.account)
        alfredPasswordView.setContent(formModel.password)
    }

    /**
     * Check if data is valid
     */
    private fun onValidData(): AlfredLockerFormModel {
        // A null content value becomes an empty string, so the empty checks below reject it.
        val address = deliveryAddressView.getContentText() ?: ""
        val phone = deliveryPhoneView.getContentText() ?: ""
        var price = priceView.text.toString().trim()
        val isAutomation = logisticsAutoItemView.toggleSwitchView.isChecked
        val account = alfredAccountView.content
        val password = alfredPasswordView.content

        if (address.isEmpty()) {
            val errorMsg = "${getString(R.string.TXT_APP_Msg_input_field)}: ${getString(R.string.TXT_STORE_Delivery_EF_Pickup_address)}"
            throw BTThrowable(errorMsg)
        }

        if (phone.isEmpty()) {
            val errorMsg =
                "${getString(R.string.TXT_APP_Msg_input_field)}: ${getString(R.string.TXT_STORE_Delivery_EF_Phone)}"
            throw BTThrowable(errorMsg)
        }

        // Phone numbers shorter than 8 characters are rejected, for example "1234567" with length
        // 7.
        if (phone.length < 8) {
            val errorMsg = getString(R.string.TXT_PHONE_Length_Restriction)
            throw BTThrowable(errorMsg)
        }

        // A blank fee field is saved as "0.0" rather than being rejected.
        if (price.isEmpty()) price = "0.0"
        // The fee must parse as a Double and pass ValidationUtils.isNumber, and then it must not
        // be negative, so "abc" fails here and "-5" fails at the last check. Each failure gives
        // the same delivery fee message.
        if (price.toDoubleOrNull() == null) {
            val errorMsg =
                "${getString(R.string.TXT_APP_Msg_input_field)}: ${getString(R.string.TXT_STORE_Shipping_Delivery_fee)}"
            throw BTThrowable(errorMsg)
        }
        if (!ValidationUtils.isNumber(price)) {
            val errorMsg =
                "${getString(R.string.TXT_APP_Msg_input_field)}: ${getString(R.string.TXT_STORE_Shipping_Delivery_fee)}"
            throw BTThrowable(errorMsg)
        }
        if ((price.toDoubleOrNull() ?: 0.0) < 0) {
            val errorMsg =
                "${getString(R.string.TXT_APP_Msg_input_field)}: ${getString(R.string.TXT_STORE_Shipping_Delivery_fee)}"
            throw BTThrowable(errorMsg)
        }

        // Account and password are only required when automation is on, and otherwise they are
        // passed through even if empty.
        if (isAutomation) {
            if (account.isEmpty()) {
                val errorMsg =
                    "${getString(R.string.TXT_APP_Msg_input_field)}: ${getString(R.string.TXT_Store_Delivery_Logistics_Automation_Alfred_Account_Title)}"
                throw BTThrowable(errorMsg)
            }

            if (password.isEmpty()) {
                val errorMsg =
                    "${getString(R.string.TXT_APP_Msg_input_field)}: ${getString(R.string.TXT_MEMBER_Password)}"
                throw BTThrowable(errorMsg)
            }
        }

        // The returned price is the trimmed or defaulted text, not the formatted value shown by
        // bindData.
        return AlfredLockerFormModel().apply {
            this.address = address
            this.phone = phone
            this.price = price
            this.isAutomation = isAutomation
            this.account = account
            this.password = password
        }
    }
}
