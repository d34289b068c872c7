/*
 * Screen for setting up international delivery: an EasyParcel switch with its account row, plus
 * one row per group of other air-mail shipping options. onBindView runs initCommon before
 * initEvent, so the LiveData observers are registered before any click handler can act. Emissions
 * from the view model are rendered by bindData, and change results go to onHandleChangeResult.
 * User choices go back to the view model through onActionEasyParcel, or open
 * EditAirMailDeliveryActivity.
 */
package com.garmerel.boutir.activity.store.deliveryPayment

import android.os.Bundle
import android.util.Log
import android.view.View

import com.garmerel.boutir.R
import com.garmerel.boutir.activity.store.deliveryPayment.option.EditAirMailDeliveryActivity
import com.garmerel.boutir.activity.store.models.BaseShippingOptionModel
import com.garmerel.boutir.activity.store.viewmodels.InternationalDeliveryFormModel
import com.garmerel.boutir.activity.store.viewmodels.InternationalDeliveryViewModel
import com.garmerel.boutir.app.App
import com.garmerel.boutir.model.SettingShippingType
import com.garmerel.boutir.utils.AppUtils
import com.garmerel.boutir.utils.setFilterColor
import com.garmerel.boutir.utils.setHidden
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.utils.showConfirmDialog

import kotlinx.android.synthetic.main.activity_international_delivery.*
import org.jetbrains.anko.startActivity
import org.koin.androidx.viewmodel.ext.android.viewModel

class InternationalDeliveryActivity : DeliveryBasicActivity() {

    private val internationalDeliveryViewModel: InternationalDeliveryViewModel by  viewModel()

    override fun setLayout(): Int = R.layout.activity_international_delivery

    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }

    private fun initCommon(){
        needBackButton = true

        easyParcelView.titleView.text = getString(R.string.TXT_Store_Delivery_Service_Solution_Name)
        easyParcelView.subTitleView.visibility = View.GONE
        easyParcelView.isHiddenLineView = true

        // Only enterprise users get their drawable icons tinted; if tinting throws, the screen
        // carries on and the failure is logged only in debug builds.
        if (App.me.isEnterpriseUser()) {
            try {
                // filter primary color of drawable icon
                addOtherShippingAccount.compoundDrawables.forEach { if (it != null) it.setFilterColor(this) }
            } catch (e: Exception) {
                if (AppUtils.shared.isDebug()) Log.i(this::class.java.simpleName, "cannot filter enterprise color")
            }
        }

        // binding viewModel
        internationalDeliveryViewModel.updateInternationalDeliveryData.observe(this) {
            bindData(it)
        }

        internationalDeliveryViewModel.onChangeDeliveryLiveData.observe(this) {
            onHandleChangeResult(it)
        }
    }

    private fun initEvent() {
        // The listener reads isChecked after the click has already flipped it, so status is the
        // state the user wants, not the previous one.
        easyParcelView.toggleSwitchView.setOnClickListener {
            val status = easyParcelView.toggleSwitchView.isChecked
            openSettingEasyParcelAccount(status)
        }

        easyParcelView.infoView.setOnShakeProofClickListener {
            openEasyParcelDialog(SettingShippingType.InternationalDelivery)
        }.addTo()

        easyParcelAccountView.setOnShakeProofClickListener {
            toSetEasyParcelActivity(false, SettingShippingType.InternationalDelivery)
        }.addTo()

        addOtherShippingAccount.setOnShakeProofClickListener {
            toSettingOtherOptions()
        }.addTo()
    }

    private fun bindData(formModel: InternationalDeliveryFormModel) {
        currency = formModel.currency

        // update easyParcel
        easyParcelContainerView.setHidden(true)
        if (formModel.showEasyParcelOption) {
            easyParcelContainerView.setHidden(false)
            easyParcelView.toggleSwitchView.isChecked = false

            // A null easyParcel or an empty key hides the account title, row and description, and
            // leaves the switch off.
            if (formModel.easyParcel != null && formModel.easyParcel!!.easyParcelKey.isNotEmpty()) {
                easyParcelAccountView.setTitle(formModel.easyParcel!!.easyParcelKey)
                easyParcelView.toggleSwitchView.isChecked = formModel.easyParcel!!.isInternationalDelivery

                easyParcelAccountTitle.setHidden(false)
                easyParcelAccountView.setHidden(false)
                easyParcelDescription.setHidden(false)
            } else {
                easyParcelAccountTitle.setHidden(true)
                easyParcelAccountView.setHidden(true)
                easyParcelDescription.setHidden(true)
            }
        }

        // other options
        if (otherShippingLayout.childCount > 0) otherShippingLayout.removeAllViews()
        // True only for a non-null, non-empty list. Each element is itself a group of options and
        // becomes one clickable row that opens the editor with that group.
        if (!formModel.airMailOptions?.options.isNullOrEmpty() == true) {
            formModel.airMailOptions?.options?.forEach { options ->
                createShippingItemUI(options, otherShippingLayout)
                    .setOnShakeProofClickListener { toSettingOtherOptions(options) }
                    .addTo()
            }
        }
    }

    private fun openSettingEasyParcelAccount(status: Boolean) {
        // Because of the == false check, a null account falls through to the else branch. For
        // example, switching on with a null account calls onActionEasyParcel(true) directly, while
        // an account with isEasyParcel false opens the dialog instead.
        if (status && App.me.account?.isEasyParcel == false) {
            openEasyParcelDialog(SettingShippingType.InternationalDelivery)
        } else {
            if (status) {
                internationalDeliveryViewModel.onActionEasyParcel(true)
            } else {
                val message = getString(R.string.TXT_Store_Delivery_EasyParcel_TurnOff_International)
                showConfirmDialog(message, false, false) { code ->
                    if (code) {
                        internationalDeliveryViewModel.onActionEasyParcel(false)
                    } else {
                        // If the user cancels the turn-off, the switch goes back to on, because
                        // the click had already unchecked it.
                        easyParcelView.toggleSwitchView.isChecked = true
                    }
                }
            }
        }
    }

    private fun toSettingOtherOptions(item: List<BaseShippingOptionModel>? = null) {
        // goto other setting page
        if (item != null) {
            // The group is passed under the extra key EditItemShippingOptions. With no item, the
            // editor opens without that extra.
            startActivity<EditAirMailDeliveryActivity>("EditItemShippingOptions" to item)
        } else {
            startActivity<EditAirMailDeliveryActivity>()
        }
    }

}
