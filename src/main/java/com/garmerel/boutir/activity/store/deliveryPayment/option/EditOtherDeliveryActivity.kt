/*
 * Runs a store screen for editing a mailing, pickup-locker or other delivery option. The setting
 * type and any existing options come from the intent and are handed to a Koin view model. The view
 * model then pushes an EditOtherDeliveryFormModel through LiveData, and bindData copies it into
 * the views. Saving goes the other way: onValidData reads the views back into a new form model or
 * throws a BTThrowable, which is shown as a message dialog. isNeedToSave compares the views
 * against the view model's formModel so that leaving the screen can prompt before unsaved edits
 * are lost.
 */
package com.garmerel.boutir.activity.store.deliveryPayment.option

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView

import com.afollestad.materialdialogs.MaterialDialog
import com.jakewharton.rxbinding4.appcompat.navigationClicks
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.google.widgets.DropdownListWidget
import com.garmerel.boutir.activity.store.deliveryPayment.DeliveryBasicActivity
import com.garmerel.boutir.activity.store.deliveryPayment.widget.LockerItemCardView
import com.garmerel.boutir.activity.store.viewmodels.EditOtherDeliveryFormModel
import com.garmerel.boutir.activity.store.viewmodels.EditOtherDeliveryViewModel
import com.garmerel.boutir.app.App
import com.garmerel.boutir.model.SettingShippingType
import com.garmerel.boutir.utils.AppUtils
import com.garmerel.boutir.utils.BTThrowable
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.LanguageUtil
import com.garmerel.boutir.utils.setHidden
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.utils.showConfirmDialog
import com.garmerel.boutir.utils.veriableNumber
import com.garmerel.boutir.widget.commonBottomSheet.ActionItemModel
import com.garmerel.boutir.widget.commonBottomSheet.CommonBottomSheet
import com.garmerel.boutir.widget.theme.ThemeLinearLayout
import com.garmerel.boutir.widget.theme.ThemeTextInputEditText
import com.garmerel.boutir.widget.theme.ThemeTextInputLayout
import com.garmerel.boutir.widget.theme.ThemeTextView
import com.garmerel.boutir.widget.theme.ThemeToolbar

import io.reactivex.rxjava3.kotlin.subscribeBy

import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

class EditOtherDeliveryActivity : DeliveryBasicActivity() {

    /**
     * A missing extra falls back to Mailing; a string that names no SettingShippingType constant
     * makes valueOf throw IllegalArgumentException on first access.
     */
    private val settingType by lazy {
        (intent.getStringExtra("EditSettingShippingTypeKey")?: SettingShippingType.Mailing.name).let { SettingShippingType.valueOf(it) }
    }

    /**
     * Evaluates to null when the extra is absent or is not a List, and the view model factory
     * below turns that null into an empty list.
     */
    private val editDeliveryOption by lazy { intent.getSerializableExtra("EditItemShippingOptions") as? List<*> }

    /**
     * Built lazily on first access, which happens in initCommon, so the intent extras are read at
     * that point.
     */
    private val editOtherDeliveryViewModel: EditOtherDeliveryViewModel by viewModel {
        parametersOf(settingType, editDeliveryOption.orEmpty())
    }

    override fun setLayout() = R.layout.activity_edit_other_delivery

    /**
     * initCommon registers the LiveData observers before initEvent wires the click handlers.
     */
    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }

    /**
     * System back goes through the same unsaved-change check as the toolbar navigation button.
     */
    override fun onBackPressed() {
        confirmBack()
    }

    private fun initCommon() {
        needBackButton = true
        // Each branch sets the carrier input hint as a side effect and yields the toolbar title;
        // every type other than Mailing and PickupLocker gets the air-mail title.
        findViewById<ThemeToolbar>(R.id.newToolbar).title = when(settingType) {
            SettingShippingType.Mailing -> {
                findViewById<ThemeTextInputLayout>(R.id.carrierNameInputLayout).hint = getString(R.string.TXT_Store_Delivery_Domestic_Mailing_Enter_Carrier_Name)
                getString(R.string.TXT_Store_Delivery_Domestic_Mailing_Title)
            }
            SettingShippingType.PickupLocker -> {
                findViewById<ThemeTextInputLayout>(R.id.carrierNameInputLayout).hint = getString(R.string.TXT_Store_Delivery_Store_Pickup_Site_Name)
                getString(R.string.TXT_Store_Delivery_Other_Pickup_Options)
            }
            else -> {
                findViewById<ThemeTextInputLayout>(R.id.carrierNameInputLayout).hint = getString(R.string.TXT_Store_Delivery_Domestic_Mailing_Enter_Carrier_Name)
                getString(R.string.TXT_STORE_air_mail_option)
            }
        }

        // The three switch cards and the link card share one card view type, so each is set up
        // here for its role by hiding the subtitle, info icon, switch or divider it does not use.
        findViewById<DropdownListWidget>(R.id.selectLocationView).isHiddenSubTitle = true
        // Check Out View
        findViewById<LockerItemCardView>(R.id.payOnCheckOutView).titleView.text = getString(R.string.TXT_Store_Delivery_EFLocker_Pay_On_Checkout_Title)
        findViewById<LockerItemCardView>(R.id.payOnCheckOutView).subTitleView.setHidden(true)
        findViewById<LockerItemCardView>(R.id.payOnCheckOutView).infoView.setHidden(true)
        findViewById<LockerItemCardView>(R.id.payOnCheckOutView).isHiddenLineView = true

        // Pay on delivery View
        findViewById<LockerItemCardView>(R.id.payOnDeliveryItemView).titleView.text = getString(R.string.TXT_Store_Delivery_EFLocker_Pay_Upon)
        findViewById<LockerItemCardView>(R.id.payOnDeliveryItemView).subTitleView.text = getString(R.string.TXT_Store_Delivery_EFLocker_Pay_Upon_Desc)
        findViewById<LockerItemCardView>(R.id.payOnDeliveryItemView).infoView.setHidden(true)
        findViewById<LockerItemCardView>(R.id.payOnDeliveryItemView).isHiddenLineView = true

        // accept cash view
        findViewById<LockerItemCardView>(R.id.acceptCashView).titleView.text = getString(R.string.TXT_STORE_Payment_cash)
        findViewById<LockerItemCardView>(R.id.acceptCashView).subTitleView.setHidden(true)
        findViewById<LockerItemCardView>(R.id.acceptCashView).infoView.setHidden(true)
        findViewById<LockerItemCardView>(R.id.acceptCashView).isHiddenLineView = true

        // pick up point link
        findViewById<LockerItemCardView>(R.id.pickUpPointLinkView).titleView.text = getString(R.string.TXT_Sore_Delivery_Other_Option_Pick_Up_Link_Title)
        findViewById<LockerItemCardView>(R.id.pickUpPointLinkView).infoView.setHidden(false)
        findViewById<LockerItemCardView>(R.id.pickUpPointLinkView).toggleSwitchView.setHidden(true)
        findViewById<LockerItemCardView>(R.id.pickUpPointLinkView).subTitleView.setHidden(true)
        findViewById<LockerItemCardView>(R.id.pickUpPointLinkView).isHiddenLineView = true

        // The courier dropdown section is hidden only for Mailing, so there the carrier name is
        // typed in by hand.
        findViewById<LinearLayout>(R.id.selectLocationSectionView).setHidden(settingType == SettingShippingType.Mailing)

        // Both price fields show the currency as their placeholder text.
        findViewById<EditText>(R.id.priceInputView).hint = currency
        findViewById<EditText>(R.id.meetUpPriceInputView).hint = currency

        editOtherDeliveryViewModel.run {
            // The observers are bound to this activity's lifecycle, and each new form model
            // replaces every field through bindData.
            updateFormModelLiveData.observe(this@EditOtherDeliveryActivity) { bindData(it) }
            setUpDeliveryOptionLiveData.observe(this@EditOtherDeliveryActivity) { onHandleChangeResult(it) }
        }
    }

    private fun initEvent() {
        // Navigation errors are only logged, and only in debug builds.
        findViewById<ThemeToolbar>(R.id.newToolbar).navigationClicks().subscribeBy(
                onNext = { confirmBack() },
                onError = { if(AppUtils.shared.isDebug()) Log.i(this.javaClass.simpleName, "監聽返回按鈕時間異常 -> $it") },
        )
        // onValidData stops at the first invalid field by throwing, so the view model only ever
        // receives a form that passed validation.
        addTo(findViewById<ThemeTextView>(R.id.rightItem).setOnShakeProofClickListener {
            try { editOtherDeliveryViewModel.onSaveDeliveryOption(onValidData()) } catch (e: BTThrowable) { showMessageDialog(e.message) }
        })
        // The bottom sheet opens only when at least one logistics service exists; the chosen index
        // maps back to the service stored in that item's obj.
        addTo(findViewById<DropdownListWidget>(R.id.selectLocationView).setOnShakeProofClickListener {
            createActionItem().takeIf { it.isNotEmpty() }?.also {
                CommonBottomSheet().create(this@EditOtherDeliveryActivity, it) { index ->
                    editOtherDeliveryViewModel.onChangeCourier(it[index].obj)
                }
            }
        })
        // Mirrors the visibility rule in bindData, so the price and description block shows
        // exactly while the checkout switch is on.
        findViewById<LockerItemCardView>(R.id.payOnCheckOutView).toggleSwitchView.setOnClickListener {
            findViewById<ThemeLinearLayout>(R.id.checkOutSectionView).setHidden(!findViewById<LockerItemCardView>(R.id.payOnCheckOutView).toggleSwitchView.isChecked)
        }
        // The info icon on the link card opens an illustration of what a pickup-point link is.
        addTo(findViewById<LockerItemCardView>(R.id.pickUpPointLinkView).infoView.setOnShakeProofClickListener {
            openShowWearDialog()
        })
        // The confirmation text depends on whether this is the Mailing option; onRemoveDelivery
        // runs only when the user confirms.
        addTo(findViewById<AppCompatButton>(R.id.removeOptionItem).setOnShakeProofClickListener {
            this.getString(if(settingType == SettingShippingType.Mailing) R.string.TXT_STORE_Remove_local_mail_option else R.string.TXT_STORE_Remove_local_pickup_option).also { string ->
                this.showConfirmDialog(string) { if(it) editOtherDeliveryViewModel.onRemoveDelivery() }
            }
        })
    }

    /**
     * Overwrites every input and switch from the form model, so any unsaved edits are replaced
     * whenever the view model emits. The model's isHidden flags decide which sections are shown.
     */
    private fun bindData(formModel: EditOtherDeliveryFormModel) {
        // carrier name section
        findViewById<DropdownListWidget>(R.id.selectLocationView).title = formModel.selectedLocation
        findViewById<ThemeTextInputEditText>(R.id.carrierNameView).setText(formModel.pickupLocation)
        findViewById<ThemeLinearLayout>(R.id.carrierNameLayout).setHidden(formModel.isHiddenInputLocation)

        // check out view
        findViewById<LockerItemCardView>(R.id.payOnCheckOutView).toggleSwitchView.isChecked = formModel.isPayOnCheckOut
        findViewById<EditText>(R.id.priceInputView).setText(formModel.payOnCheckOutPrice)
        findViewById<EditText>(R.id.descriptionFieldView).setText(formModel.payOnCheckOutDesc)
        // Keeps the checkout detail block in step with the switch state that was just set.
        findViewById<ThemeLinearLayout>(R.id.checkOutSectionView).setHidden(!formModel.isPayOnCheckOut)

        // pay on delivery
        findViewById<LockerItemCardView>(R.id.payOnDeliveryItemView).toggleSwitchView.isChecked = formModel.isPayOnDelivery

        // accept cash
        findViewById<LockerItemCardView>(R.id.acceptCashView).toggleSwitchView.isChecked = formModel.isAcceptCash

        // pickUpPointLinkView
        findViewById<EditText>(R.id.pointInfoLinkView).setText(formModel.pickUpPointLink)

        findViewById<AppCompatButton>(R.id.removeOptionItem).setHidden(formModel.isHiddenRemove)

        // Section visibility for checkout, pay-on-delivery and the pickup-point link depends only
        // on the form model's flags.
        findViewById<ThemeLinearLayout>(R.id.checkOutSectionLayout).setHidden(formModel.isHiddenCheckoutView)
        findViewById<ThemeLinearLayout>(R.id.payOnDeliverySectionLayout).setHidden(formModel.isHiddenPayOnDeliveryView)
        findViewById<ThemeLinearLayout>(R.id.pointContainerView).setHidden(formModel.isHiddenPickUpPointLine)

        // MeetUp section
        findViewById<ThemeLinearLayout>(R.id.meetUpSectionLayout).setHidden(formModel.isHiddenMeetupSectionView)
        findViewById<EditText>(R.id.meetUpPriceInputView).setText(formModel.meetUpPrice)
        findViewById<EditText>(R.id.meetUpDescriptionText).setText(formModel.meetUpDesc)
    }

    /**
     * Reuses the shared info dialog layout, hiding its unused image, button and text parts so that
     * only a title, an illustration and an OK button remain.
     */
    private fun openShowWearDialog() {
        MaterialDialog.Builder(this)
                .customView(R.layout.dialog_common_info, false)
                .build().apply {
                    view.findViewById<AppCompatImageView>(R.id.imageView).setHidden(true)
                    view.findViewById<AppCompatImageView>(R.id.middle_imageView).visibility = View.INVISIBLE
                    view.findViewById<ThemeTextView>(R.id.middleButton).setHidden(true)
                    view.findViewById<AppCompatTextView>(R.id.bottomDesc).visibility = View.INVISIBLE
                    view.findViewById<AppCompatTextView>(R.id.title_View).setHidden(false)
                    view.findViewById<AppCompatTextView>(R.id.title_View).text = getString(R.string.TXT_Sore_Delivery_Other_Option_Pick_Up_Link_Dialog_TItle)
                    view.findViewById<AppCompatTextView>(R.id.descriptionView).setHidden(true)
                    view.findViewById<AppCompatImageView>(R.id.otherImageView).setHidden(false)
                    // The illustration is picked by language: a Chinese variant when LanguageUtil
                    // reports Chinese, and the English one otherwise.
                    if (LanguageUtil.isChinese()) {
                        view.findViewById<AppCompatImageView>(R.id.otherImageView).setImageResource(R.drawable.bg_pickup_point_info_link_cn)
                    } else {
                        view.findViewById<AppCompatImageView>(R.id.otherImageView).setImageResource(R.drawable.bg_pickup_point_info_link_en)
                    }
                    view.findViewById<ThemeTextView>(R.id.okButton).text = getString(R.string.TXT_APP_Ok)
                    // OK simply dismisses the dialog; nothing is saved or changed.
                    addTo(view.findViewById<ThemeTextView>(R.id.okButton).setOnShakeProofClickListener {
                        dismiss()
                    })
                    view.findViewById<ThemeTextView>(R.id.otherButton).setHidden(true)
                }.show()
    }

    /**
     * Reads every input, validates in a fixed order and returns a fresh form model; any failure
     * throws BTThrowable with a user-facing message. The carrier name is checked first. Without
     * meet-up, at least one payment switch must be on, and the checkout price is checked if that
     * switch is on. With meet-up, only the meet-up price is checked.
     */
    private fun onValidData(): EditOtherDeliveryFormModel {
        // carrier name section
        val carrierName = findViewById<ThemeTextInputEditText>(R.id.carrierNameView).text.toString().trim()

        val payOnCheckOut = findViewById<LockerItemCardView>(R.id.payOnCheckOutView).toggleSwitchView.isChecked
        var price = findViewById<EditText>(R.id.priceInputView).text.toString().trim()
        val description = findViewById<EditText>(R.id.descriptionFieldView).text.toString().trim()

        val payOnDelivery = findViewById<LockerItemCardView>(R.id.payOnDeliveryItemView).toggleSwitchView.isChecked
        val acceptCash = findViewById<LockerItemCardView>(R.id.acceptCashView).toggleSwitchView.isChecked
        val pickUpPointLink = findViewById<EditText>(R.id.pointInfoLinkView).text.toString().trim()
        var meetUpPrice = findViewById<EditText>(R.id.meetUpPriceInputView).text.toString().trim()
        val meetUpDescription = findViewById<EditText>(R.id.meetUpDescriptionText).text.toString().trim()
        // Taken from the view model rather than from a view, because no input on this screen
        // changes the meet-up mode.
        val isMeetUp = editOtherDeliveryViewModel.formModel.isMeetUp

        val errorTitle = getString(R.string.TXT_APP_Msg_input_field) + ": "
        val errorMsg = getString(R.string.TXT_Change_ShippingFee_Error_Title)

        // Mailing prefixes the field name with the generic input-field title, while the other
        // types show the courier-name hint text alone.
        if (carrierName.isEmpty()) {
            throw BTThrowable(if(settingType == SettingShippingType.Mailing) {
                errorTitle + getString(R.string.TXT_Store_Delivery_Domestic_Mailing_Enter_Carrier_Name)
            } else {
                getString(R.string.TXT_Sore_Delivery_Other_Option_Courier_Name_Input_Hint)
            })
        } else if (isMeetUp.not()) {
            if (payOnCheckOut.not() && payOnDelivery.not()) {
                throw BTThrowable(getString(R.string.TXT_APP_Msg_shipping_atleast_one))
            } else if (payOnCheckOut) {
                // An empty price becomes "0.0" and is written back, so the returned model carries
                // "0.0" rather than "".
                val finalPrice = price.ifEmpty { "0.0" }
                price = finalPrice
                if (finalPrice.veriableNumber().not()) {
                    throw BTThrowable(errorTitle + errorMsg)
                } else if ((finalPrice.toDoubleOrNull() ?: 0.0) < 0.0) {
                    throw BTThrowable(getString(R.string.TXT_Change_ShippingFee_Amount_Error_Title))
                }
            }
        } else {      // MeetUp
            // Meet-up mode applies the same empty-to-"0.0" rule and the same checks to the meet-up
            // price, while the checkout price is returned exactly as typed.
            meetUpPrice.ifEmpty { "0.0" }.let {
                if (it.veriableNumber().not()) {
                    throw BTThrowable(errorTitle + errorMsg)
                } else if ((it.toDoubleOrNull() ?: 0.0) < 0.0) {
                    throw BTThrowable(getString(R.string.TXT_Change_ShippingFee_Amount_Error_Title))
                }
                meetUpPrice = it
            }
        }

        // Only the ten values gathered above are set, so every other property, such as
        // selectedLocation or the visibility flags, keeps the default from
        // EditOtherDeliveryFormModel's constructor.
        return EditOtherDeliveryFormModel().apply {
            this.pickupLocation = carrierName
            this.isPayOnCheckOut = payOnCheckOut
            this.payOnCheckOutPrice = price
            this.payOnCheckOutDesc = description
            this.isPayOnDelivery = payOnDelivery
            this.isAcceptCash = acceptCash
            this.pickUpPointLink = pickUpPointLink
            this.meetUpPrice = meetUpPrice
            this.meetUpDesc = meetUpDescription
            this.isMeetUp = isMeetUp
        }
    }

    /**
     * Adds one sheet item per logistics service on the current account, and yields an empty list
     * when the account, its services or their items are null. An item is marked selected when its
     * key matches the view model's current courier.
     */
    private fun createActionItem() = arrayListOf<ActionItemModel>().also { items ->
        App.me.account?.logisticsServices?.logisticsServiceItems?.forEach { item ->
            items.add(ActionItemModel(item.value, null, isSelected = editOtherDeliveryViewModel.changeCourier?.key == item.key).apply {
                // Each item keeps the service in obj so that the sheet callback can hand it back
                // to onChangeCourier.
                selectedTextColor = ColorUtils.shared.getThemePrimaryColorIds()
                obj = item
            })
        }
    }

    /**
     * When something has changed, the dialog asks whether to save, and confirming runs the same
     * validate-and-save path as the save button. Declining does nothing, so the screen stays open.
     */
    private fun confirmBack() {
        if (isNeedToSave()) {
            getString(R.string.TXT_STORE_Save_Before_Back).also { msg ->
                showConfirmDialog(text = msg, touchCancel = true, completion = {
                    if(it) try {
                        editOtherDeliveryViewModel.onSaveDeliveryOption(onValidData())
                    } catch (e: BTThrowable) { showMessageDialog(e.message) }
                })
            }
        } else {
            // Closes only when the views still match the form model.
            finish()
        }
    }

    /**
     * Compares nine trimmed view values with the view model's formModel using plain string and
     * boolean equality. For example, a stored checkout price of "0.0" against an emptied price
     * field ("") counts as a change, even though saving would normalise it back to "0.0".
     */
    private fun isNeedToSave(): Boolean {

        val carrierName = findViewById<ThemeTextInputEditText>(R.id.carrierNameView).text.toString().trim()

        val payOnCheckOut = findViewById<LockerItemCardView>(R.id.payOnCheckOutView).toggleSwitchView.isChecked
        val price = findViewById<EditText>(R.id.priceInputView).text.toString().trim()
        val description = findViewById<EditText>(R.id.descriptionFieldView).text.toString().trim()

        val payOnDelivery = findViewById<LockerItemCardView>(R.id.payOnDeliveryItemView).toggleSwitchView.isChecked
        val acceptCash = findViewById<LockerItemCardView>(R.id.acceptCashView).toggleSwitchView.isChecked
        val pickUpPointLink = findViewById<EditText>(R.id.pointInfoLinkView).text.toString().trim()

        val meetUpPrice = findViewById<EditText>(R.id.meetUpPriceInputView).text.toString().trim()
        val meetUpDescription = findViewById<EditText>(R.id.meetUpDescriptionText).text.toString().trim()

        val defaultFormModel = editOtherDeliveryViewModel.formModel

        return  carrierName != defaultFormModel.pickupLocation              ||
                payOnCheckOut != defaultFormModel.isPayOnCheckOut           ||
                price != defaultFormModel.payOnCheckOutPrice                ||
                description != defaultFormModel.payOnCheckOutDesc           ||
                payOnDelivery != defaultFormModel.isPayOnDelivery           ||
                acceptCash != defaultFormModel.isAcceptCash                 ||
                pickUpPointLink != defaultFormModel.pickUpPointLink         ||
                meetUpPrice != defaultFormModel.meetUpPrice                 ||
                meetUpDescription != defaultFormModel.meetUpDesc
    }

}
