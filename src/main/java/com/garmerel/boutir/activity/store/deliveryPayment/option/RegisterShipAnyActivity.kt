/*
 * Runs a form screen that collects contact and company details for a ShipAny registration and
 * submits them through RegisterShipAnyViewModel. Tapping the address row opens
 * DeliveryInformationActivity with a bus key; a true value posted on that key makes the view model
 * reload sender info, and the address row then shows it. The register button validates the six
 * text fields and the view model's formModel in onValidData, and any BTThrowable from it is shown
 * in a dialog. On a successful result, a non-cancelable dialog leads to confirmBack, which posts
 * the ShipAnyUserModel on the caller's bus key and finishes. System back and toolbar navigation
 * both go through confirmToBack, which offers to register first when any field holds text.
 */
package com.garmerel.boutir.activity.store.deliveryPayment.option

import android.os.Bundle
import android.util.Log
import com.afollestad.materialdialogs.MaterialDialog
import com.jakewharton.rxbinding4.appcompat.navigationClicks
import com.jeremyliao.liveeventbus.LiveEventBus
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.store.models.ShipAnyUserModel
import com.garmerel.boutir.activity.store.viewmodels.RegisterShipAnyViewModel
import com.garmerel.boutir.manager.ApiResult
import com.garmerel.boutir.utils.AppUtils
import com.garmerel.boutir.utils.BTThrowable
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.ValidationUtils
import com.garmerel.boutir.utils.showConfirmDialog
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.widget.custom.InfoEditTextView
import com.garmerel.boutir.widget.custom.InfoTwoLineTextView
import com.garmerel.boutir.widget.theme.ThemeTextView
import com.garmerel.boutir.widget.theme.ThemeToolbar
import io.reactivex.rxjava3.kotlin.subscribeBy
import org.jetbrains.anko.startActivity
import org.koin.androidx.viewmodel.ext.android.getViewModel
import kotlin.LazyThreadSafetyMode

class RegisterShipAnyActivity : BasicActivity() {

    override fun setLayout() = R.layout.activity_register_ship_any

    /**
     * Resolved through Koin on first use; the lazy is unsynchronized.
     */
    private val registerShipAnyViewModel by lazy(LazyThreadSafetyMode.NONE) {
        getViewModel<RegisterShipAnyViewModel>()
    }

    /**
     * Bus key supplied by the caller. It is null when the intent lacks the extra, and then
     * confirmBack finishes without posting anything.
     */
    private val resultDataKey by lazy {
        intent.getStringExtra("RegisterShipAnyResultData")
    }

    /**
     * Sent to DeliveryInformationActivity as "ResultUpdateDataKey" and observed in bindVM, so both
     * uses must share this exact value.
     */
    private val setUpShipAnyAddressResultKey = "setUpShipAnyAddressResultKey"

    /**
     * Observers are attached in bindVM before initEvent installs the click handlers that can
     * trigger view model work.
     */
    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        bindVM()
        initEvent()
    }

    /**
     * super is not called, so system back only leaves the screen through confirmBack's finish.
     */
    override fun onBackPressed() {
        confirmToBack()
    }

    private fun initCommon() {
        needBackButton = true
        // The toolbar's right item is relabelled as the register action; initEvent gives it the
        // submit handler.
        val finishTV = findViewById<ThemeTextView>(R.id.rightItem)
        finishTV.text = getString(R.string.TXT_App_Register)
        findViewById<InfoTwoLineTextView>(R.id.detailAddressView).run {
            setTitleSize(14)
        }
    }

    private fun bindVM() {
        // Tied to this activity's lifecycle. A false value is ignored, and only true triggers a
        // sender info reload.
        LiveEventBus.get(setUpShipAnyAddressResultKey, Boolean::class.java).observe(this) {
            if (it) {
                registerShipAnyViewModel.updateSenderInfo()
            }
        }

        // A null sender passes null content through the safe call rather than skipping the update.
        registerShipAnyViewModel.senderInfoLiveData.observe(this) {
            findViewById<InfoTwoLineTextView>(R.id.detailAddressView)
                .setContentText(it?.getDisPlayAddress())
        }

        registerShipAnyViewModel.registerShipAnyLiveData.observe(this) {
            when (it) {
                is ApiResult.Loading -> {
                    // The keyboard is hidden before the loading overlay appears, so it does not
                    // stay over the overlay.
                    hideKB()
                    showLoading()
                }
                is ApiResult.Error -> {
                    hideLoading()
                    // An error without a message only closes the loading view, with no dialog.
                    it.throwable.message?.let { msg ->
                        showMessageDialog(msg)
                    }
                }
                is ApiResult.Success -> {
                    hideLoading()

                    // The dialog cannot be cancelled or closed by touching outside it, so Close is
                    // its only exit. Close dismisses it and hands the result to confirmBack.
                    MaterialDialog.Builder(this)
                        .negativeText(R.string.TXT_APP_Close)
                        .onNegative { dialog, _ ->
                            dialog.dismiss()
                            confirmBack(it.result)
                        }
                        .contentColor(ColorUtils.shared.getColor(this, R.color.COLOR_Text_Grey))
                        .cancelable(false)
                        .canceledOnTouchOutside(false)
                        .content(getString(R.string.TXT_Store_Delivery_Information_Create_Successfully))
                        .negativeColor(ColorUtils.shared.getColor(this, R.color.COLOR_Disable_Grey))
                        .show()
                }
                else -> {
                    // Any other ApiResult state only hides the loading view.
                    hideLoading()
                }
            }
        }
    }

    private fun initEvent() {
        findViewById<ThemeToolbar>(R.id.newToolbar).run {
            // Toolbar navigation clicks arrive as an Rx stream. Errors are logged only in debug
            // builds, and each click runs the same back check as onBackPressed.
            navigationClicks()
                .subscribeBy(
                    onError = {
                        val error = "監聽返回按鈕時間異常 -> $it"
                        if (AppUtils.shared.isDebug()) {
                            Log.i(RegisterShipAnyActivity::class.java.simpleName, error)
                        }
                    },
                    onNext = {
                        confirmToBack()
                    }
                )
        }

        findViewById<ThemeTextView>(R.id.rightItem).run {
            addTo(setOnShakeProofClickListener {
                // onValidData throws on the first invalid field, so onRegisterShipAny is reached
                // only with a complete map.
                try {
                    val params = onValidData()
                    registerShipAnyViewModel.onRegisterShipAny(params)
                } catch (t: BTThrowable) {
                    showMessageDialog(t.message)
                }
            })
        }

        findViewById<InfoTwoLineTextView>(R.id.detailAddressView).run {
            addTo(setOnShakeProofClickListener {
                // Passes this screen's own bus key so the address screen can signal a change back
                // to bindVM.
                startActivity<DeliveryInformationActivity>(
                    "ResultUpdateDataKey" to setUpShipAnyAddressResultKey
                )
            })
        }
    }

    private fun confirmToBack() {
        if (isNeedToSave()) {
            // The save prompt only acts on a true answer. That answer runs the same validation and
            // register call as the right item, so leaving then waits on the success dialog.
            showConfirmDialog(
                getString(R.string.TXT_STORE_Save_Before_Back),
                true
            ) {
                if (it) {
                    try {
                        val params = onValidData()
                        registerShipAnyViewModel.onRegisterShipAny(params)
                    } catch (t: BTThrowable) {
                        showMessageDialog(t.message)
                    }
                }
            }
        } else {
            // With every field empty, the screen closes without posting a result.
            confirmBack()
        }
    }

    private fun onValidData(): HashMap<String, Any> {
        val contactEmail = findViewById<InfoEditTextView>(R.id.contactEmailView).content.trim().toString()
        val contactName = findViewById<InfoEditTextView>(R.id.contactNameView).content.trim().toString()
        val contactPhone = findViewById<InfoEditTextView>(R.id.contactPhoneView).content.trim().toString()
        val companyName = findViewById<InfoEditTextView>(R.id.companyNameView).content.trim().toString()
        val companyPhone = findViewById<InfoEditTextView>(R.id.companyPhoneView).content.trim().toString()
        val companyEmail = findViewById<InfoEditTextView>(R.id.companyEmailView).content.trim().toString()

        when {
            contactEmail.isEmpty() -> {
                throw BTThrowable(getString(R.string.TXT_APP_Msg_input_field) + ": " + getString(R.string.TXT_Store_Delivery_Logistics_Automation_Contact_Email))
            }
            !ValidationUtils.isEmail(contactEmail) -> {
                throw BTThrowable(getString(R.string.TXT_Change_Email_Box_Error_Title))
            }
            contactName.isEmpty() -> {
                throw BTThrowable(getString(R.string.TXT_APP_Msg_input_field) + ": " + getString(R.string.TXT_Store_Delivery_Logistics_Automation_Contact_Name))
            }
            contactPhone.isEmpty() -> {
                throw BTThrowable(getString(R.string.TXT_APP_Msg_input_field) + ": " + getString(R.string.TXT_Store_Delivery_Logistics_Automation_Contact_Phone))
            }
            // Length is measured after trim, which only strips the ends. "1234 567" is 8
            // characters and passes.
            contactPhone.length < 8 -> {
                throw BTThrowable(getString(R.string.TXT_PHONE_Length_Restriction))
            }
            companyName.isEmpty() -> {
                throw BTThrowable(getString(R.string.TXT_APP_Msg_input_field) + ": " + getString(R.string.TXT_Store_Delivery_Logistics_Automation_Company_Name))
            }
            companyPhone.isEmpty() -> {
                throw BTThrowable(getString(R.string.TXT_APP_Msg_input_field) + ": " + getString(R.string.TXT_Store_Delivery_Logistics_Automation_Company_Phone))
            }
            companyPhone.length < 8 -> {
                throw BTThrowable(getString(R.string.TXT_PHONE_Length_Restriction))
            }
            companyEmail.isEmpty() -> {
                throw BTThrowable(getString(R.string.TXT_APP_Msg_input_field) + ": " + getString(R.string.TXT_Store_Delivery_Logistics_Automation_Company_Email))
            }
            !ValidationUtils.isEmail(companyEmail) -> {
                throw BTThrowable(getString(R.string.TXT_Change_Email_Box_Error_Title))
            }
            // Area, district and address are checked on formModel but never added to the returned
            // map.
            registerShipAnyViewModel.formModel.selectedArea.isEmpty() -> {
                throw BTThrowable(getString(R.string.TXT_Store_Delivery_Information_Areas_Title))
            }
            registerShipAnyViewModel.formModel.selectedDistract.isEmpty() -> {
                throw BTThrowable(getString(R.string.TXT_Store_Delivery_Information_Districts_Title))
            }
            registerShipAnyViewModel.formModel.isEmpty() -> {
                throw BTThrowable(getString(R.string.TXT_APP_Msg_input_field) + ": " + getString(R.string.TXT_Store_Delivery_Information_Detail_Address_Placeholder))
            }
            else -> {}
        }

        // The map carries only the six trimmed text fields, under the keys sent to
        // onRegisterShipAny.
        val params = HashMap<String, Any>()
        params["contact_person_email"] = contactEmail
        params["contact_person_name"] = contactName
        params["contact_person_phone"] = contactPhone
        params["company_name"] = companyName
        params["company_phone"] = companyPhone
        params["company_email"] = companyEmail
        return params
    }

    /**
     * Called with no argument by confirmToBack and with the API result by the success dialog. Only
     * a ShipAnyUserModel is posted, and only when resultDataKey is non-null; the activity finishes
     * in every case.
     */
    internal fun confirmBack(data: Any? = null) {
        when (data) {
            is ShipAnyUserModel -> {
                resultDataKey?.run {
                    LiveEventBus.get(
                        this, ShipAnyUserModel::class.java
                    ).post(data)
                }
            }
            else -> {}
        }
        finish()
    }

    /**
     * Trimmed values mean whitespace-only input counts as empty. The formModel area, district and
     * address selections are not considered here.
     */
    private fun isNeedToSave(): Boolean {
        val contactEmail = findViewById<InfoEditTextView>(R.id.contactEmailView).content.trim().toString()
        val contactName = findViewById<InfoEditTextView>(R.id.contactNameView).content.trim().toString()
        val contactPhone = findViewById<InfoEditTextView>(R.id.contactPhoneView).content.trim().toString()
        val companyName = findViewById<InfoEditTextView>(R.id.companyNameView).content.trim().toString()
        val companyPhone = findViewById<InfoEditTextView>(R.id.companyPhoneView).content.trim().toString()
        val companyEmail = findViewById<InfoEditTextView>(R.id.companyEmailView).content.trim().toString()

        return contactEmail.isNotEmpty() || contactName.isNotEmpty() || contactPhone.isNotEmpty() || companyName.isNotEmpty() || companyPhone.isNotEmpty() || companyEmail.isNotEmpty()
    }
}
