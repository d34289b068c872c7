/*
 * Edits one air mail delivery option for a store. The option list from the launching intent is
 * passed to a Koin-injected view model. Its form-model LiveData fills the carrier name, the fee
 * switch, the fee price and the remove button. Saving reads the fields back through onValidData
 * and passes a new form model to the view model, and any validation error is shown as a message
 * dialog. Leaving by the toolbar or the back key compares the fields with the view model's stored
 * form model and offers to save only when something differs.
 */
package com.garmerel.boutir.activity.store.deliveryPayment.option

import android.os.Bundle
import android.util.Log

import com.jakewharton.rxbinding4.appcompat.navigationClicks
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.store.deliveryPayment.DeliveryBasicActivity
import com.garmerel.boutir.activity.store.viewmodels.EditAirMailDeliveryFormModel
import com.garmerel.boutir.activity.store.viewmodels.EditAirMailDeliveryViewModel
import com.garmerel.boutir.utils.AppUtils
import com.garmerel.boutir.utils.BTThrowable
import com.garmerel.boutir.utils.isHidden
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.utils.showConfirmDialog
import com.garmerel.boutir.utils.veriableNumber

import io.reactivex.rxjava3.kotlin.subscribeBy

import kotlinx.android.synthetic.main.activity_edit_air_mail_delivery.*

import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

class EditAirMailDeliveryActivity : DeliveryBasicActivity() {

    /**
     * If the extra is missing or is not a List, this falls back to an empty list, so the view
     * model always gets a non-null parameter.
     */
    private val editDeliveryOption by lazy {
        intent.getSerializableExtra("EditItemShippingOptions") as? List<*> ?: listOf<Any>()
    }

    /**
     * The lazy list is given to the view model through parametersOf, so the intent is read only
     * when the view model is first created.
     */
    private val editAirDeliveryViewModel by viewModel<EditAirMailDeliveryViewModel>() {
        parametersOf(editDeliveryOption)
    }

    override fun setLayout(): Int? = R.layout.activity_edit_air_mail_delivery

    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }

    /**
     * The back key goes through the same unsaved-changes check as the toolbar button instead of
     * finishing directly.
     */
    override fun onBackPressed() {
        confirmBack()
    }

    private fun initCommon() {
        needBackButton = true
        deliveryFeeView.titleView.text = getString(R.string.TXT_ORDER_Delivery_fee)
        deliveryFeeView.subTitleView.isHidden = true
        deliveryFeeView.isHiddenLineView = true
        deliveryFeeView.infoView.isHidden = true
        priceInputView.hint = currency
        editAirDeliveryViewModel.updateFormModelLiveData.observe(this) {
            bindData(it)
        }
        // The outcome of a save or a removal reaches onHandleChangeResult through this observer,
        // not through the calls that start them.
        editAirDeliveryViewModel.setUpDeliveryOptionLiveData.observe(this) {
            onHandleChangeResult(it)
        }
    }

    private fun initEvent() {
        // toolbar
        newToolbar.navigationClicks()
            .subscribeBy(
                onError = {
                    var message = "監聽返回按鈕時間異常 -> $it"
                    if (AppUtils.shared.isDebug()) {
                        Log.i(EditAirMailDeliveryActivity::class.java.simpleName, message)
                    }
                },
                onNext = {
                    confirmBack()
                }
            ).addTo()

        // If onValidData throws a BTThrowable, the view model is never called and only the message
        // is shown.
        rightItem.setOnShakeProofClickListener {
            try {
                editAirDeliveryViewModel.onSaveDeliveryOption(onValidData())
            } catch (e: BTThrowable) {
                showMessageDialog(e.message)
            }
        }.addTo()

        // Only the section's visibility follows the switch. Any typed price stays in the field and
        // is still sent with the form model when the switch is off.
        deliveryFeeView.toggleSwitchView.setOnClickListener {
            deliveryFeeSectionView.isHidden = !deliveryFeeView.toggleSwitchView.isChecked
        }

        removeOptionItem.setOnShakeProofClickListener {
            showConfirmDialog(getString(R.string.TXT_STORE_turn_off_air_mail_option)) {
                // The removal runs only when the dialog reports a confirmation.
                if (it)
                    editAirDeliveryViewModel.onRemoveDelivery()
            }
        }.addTo()
    }

    private fun bindData(formModel: EditAirMailDeliveryFormModel) {
        carrierNameView.setText(formModel.courierName)
        deliveryFeeView.toggleSwitchView.isChecked = formModel.isDeliveryFee
        deliveryFeeSectionView.isHidden = !formModel.isDeliveryFee
        priceInputView.setText(formModel.deliverFeePrice)
        removeOptionItem.isHidden = formModel.isHiddenRemove
    }

    @Throws(BTThrowable::class)
    private fun onValidData(): EditAirMailDeliveryFormModel {
        val carrierName = carrierNameView.text.toString().trim()
        val isDeliveryFee = deliveryFeeView.toggleSwitchView.isChecked
        val price = priceInputView.text.toString().trim()
        if (carrierName.isEmpty())
            throw BTThrowable(getString(R.string.TXT_APP_Msg_input_field) + ": " + getString(R.string.TXT_Store_Delivery_Domestic_Mailing_Enter_Carrier_Name))
        if (isDeliveryFee) {
            if (price.isEmpty())
                throw BTThrowable(getString(R.string.TXT_APP_Msg_input_field) + ": " + getString(R.string.TXT_ORDER_Delivery_fee))
            if (!price.veriableNumber())
                throw BTThrowable(getString(R.string.TXT_APP_Msg_input_field) + ": " + getString(R.string.TXT_Change_ShippingFee_Error_Title))
            if ((price.toDoubleOrNull() ?: 0.0) <= 0.0)
                throw BTThrowable(getString(R.string.TXT_Change_ShippingFee_Amount_Error_Title))
        }
        return EditAirMailDeliveryFormModel().apply {
            this.courierName = carrierName
            this.isDeliveryFee = isDeliveryFee
            this.deliverFeePrice = price
        }
    }

    /**
     * If the save is declined, this callback neither saves nor finishes.
     */
    private fun confirmBack() {
        if (isNeedToSave()) {
            val message = getString(R.string.TXT_STORE_Save_Before_Back)
            showConfirmDialog(message, true) {
                if (it) {
                    try {
                        editAirDeliveryViewModel.onSaveDeliveryOption(onValidData())
                    } catch (e: BTThrowable) {
                        showMessageDialog(e.message)
                    }
                }
            }
        } else finish()
    }

    /**
     * All three fields are compared after trimming. A carrier name typed as " Post " matches a
     * stored "Post" and counts as unchanged. A changed price counts as a change even while the fee
     * section is hidden.
     */
    private fun isNeedToSave(): Boolean {
        val carrierName = carrierNameView.text.toString().trim()
        val isDeliveryFee = deliveryFeeView.toggleSwitchView.isChecked
        val price = priceInputView.text.toString().trim()
        return carrierName != editAirDeliveryViewModel.formModel.courierName ||
                isDeliveryFee != editAirDeliveryViewModel.formModel.isDeliveryFee ||
                price != editAirDeliveryViewModel.formModel.deliverFeePrice
    }

}
