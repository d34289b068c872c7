/*
 * Drives the screen from two LiveData streams of the view model. Each form posted to
 * updateDomesticPickUpData rebuilds every section through bindData. onChangePickUpLiveData turns a
 * change request's progress into the loading indicator, an error dialog or an account update.
 * Switch listeners and row taps open setting screens or ask the view model for a change, and the
 * new state then comes back through bindData. formModel keeps the last bound form so
 * toLockerPickUpSetting can pass one locker type's saved options.
 */
package com.garmerel.boutir.activity.store.deliveryPayment

import android.os.Bundle
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.Observer

import com.garmerel.boutir.R
import com.garmerel.boutir.activity.store.deliveryPayment.dialog.LockerInfoDialog
import com.garmerel.boutir.activity.store.deliveryPayment.option.AlfredLockerActivity
import com.garmerel.boutir.activity.store.deliveryPayment.option.EFLockerSettingActivity
import com.garmerel.boutir.activity.store.deliveryPayment.option.EditOtherDeliveryActivity
import com.garmerel.boutir.activity.store.deliveryPayment.option.LockerOptionActivity
import com.garmerel.boutir.activity.store.deliveryPayment.widget.LockerItemCardView
import com.garmerel.boutir.activity.store.models.BaseShippingOptionModel
import com.garmerel.boutir.activity.store.models.StoreShippingType
import com.garmerel.boutir.activity.store.models.onUpdateAccountInfo
import com.garmerel.boutir.activity.store.viewmodels.DomesticPickUpBasicFormModel
import com.garmerel.boutir.activity.store.viewmodels.DomesticPickUpBasicViewModel
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.ApiResult
import com.garmerel.boutir.manager.ConfigManager
import com.garmerel.boutir.manager.isEnableHKPostPickup
import com.garmerel.boutir.model.SettingShippingType
import com.garmerel.boutir.utils.getFormattedPrice
import com.garmerel.boutir.utils.inject
import com.garmerel.boutir.utils.setHidden
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.utils.showConfirmDialog
import com.garmerel.boutir.widget.custom.InfoOptionTextView
import com.garmerel.boutir.widget.theme.ThemeLinearLayout

import kotlinx.android.synthetic.main.activity_domestic_pick_up_basic.*

import org.jetbrains.anko.startActivity

/**
 * Screen for domestic pick-up options: EasyParcel, the SF (EF locker), Alfred, ZTO and HK Post
 * lockers, and other pick-up points. Like the mailing screen, switch states always follow the
 * saved data delivered through the view model; turning a locker on opens its setting screen.
 */
class DomesticPickUpBasicActivity : DeliveryBasicActivity() {

    /**
     * Created on first access, in initCommon. It uses no locking because only the main thread
     * touches it here.
     */
    private val domesticPickUpViewModel by lazy(LazyThreadSafetyMode.NONE) {
        DomesticPickUpBasicViewModelFactory(this, null, null).invoke() as DomesticPickUpBasicViewModel
    }

    /**
     * The last form bound, so a locker's setting screen gets the saved options of that locker.
     */
    private var formModel: DomesticPickUpBasicFormModel? = null

    override fun setLayout(): Int? {
        return R.layout.activity_domestic_pick_up_basic
    }

    /**
     * initCommon sets the texts, the HK Post visibility and the observers; initEvent then wires
     * the controls.
     */
    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }

    private fun initCommon() {
        needBackButton = true

        easyParcelView.titleView.text = getString(R.string.TXT_Store_Delivery_Service_Solution_Name)
        easyParcelView.subTitleView.setHidden(true)

        efLockerView.titleView.text = getString(R.string.TXT_Store_Delivery_SF_Pickup)
        efLockerView.subTitleView.text = getString(R.string.TXT_Store_Delivery_Locker_Detail_Desc)

        alfredLockerView.titleView.text = getString(R.string.TXT_STORE_Payment_accept_alfred_locker)
        alfredLockerView.subTitleView.text = getString(R.string.TXT_Store_Delivery_Locker_Detail_Desc)

        ztoPickUpView.titleView.text = getString(R.string.TXT_Store_Delivery_ZTO_Pickup)
        ztoPickUpView.subTitleView.text = getString(R.string.TXT_Store_Delivery_Locker_Detail_Desc)

        hkPostPickUpView.titleView.text = getString(R.string.TXT_Store_Delivery_HK_Post_Pickup_Title)
        hkPostPickUpView.subTitleView.text = getString(R.string.TXT_Store_Delivery_Locker_Detail_Desc)
        hkPostPickUpView.isHiddenLineView = true
        // The HK Post row is shown only when the config enables HK Post pick-up.
        hkPostPickUpView.visibility = if (ConfigManager.shared.isEnableHKPostPickup()) View.VISIBLE else View.GONE

        // Every new form model rebuilds the whole screen.
        domesticPickUpViewModel.updateDomesticPickUpData.observe(this, Observer {
            bindData(it)
        })

        // Each change request reports its state here: loading, error, success or anything else.
        domesticPickUpViewModel.onChangePickUpLiveData.observe(this, Observer {
            when (it) {
                is ApiResult.Loading -> {
                    // The keyboard is put away before the loading indicator appears.
                    hideKB()
                    showLoading()
                }
                is ApiResult.Error -> {
                    hideLoading()
                    // An error without a message only hides the indicator and shows no dialog.
                    it.throwable.message?.let { message -> showMessageDialog(message) }
                }
                is ApiResult.Success -> {
                    hideLoading()
                    // The result goes to onUpdateAccountInfo. The screen itself is redrawn only
                    // when a new form arrives through updateDomesticPickUpData.
                    onUpdateAccountInfo(it.result)
                }
                else -> {
                    // Any other ApiResult state just clears the indicator.
                    hideLoading()
                }
            }
        })
    }

    private fun initEvent() {
        // As on the mailing screen, only a user tap runs an action; bindData sets the switches in
        // code.
        easyParcelView.toggleSwitchView.setOnCheckedChangeListener { compoundButton, status ->
            if (!compoundButton.isPressed) return@setOnCheckedChangeListener
            // The tapped state picks the path: on checks the account first, off asks for
            // confirmation.
            openSettingEasyParcelAccount(status)
        }
        easyParcelView.infoView.setOnShakeProofClickListener {
            openEasyParcelDialog(SettingShippingType.PickupLocker)
        }.addTo()
        easyParcelAccountView.setOnShakeProofClickListener {
            // The account row opens EasyParcel setup in edit mode for the pick-up setting.
            toSetEasyParcelActivity(false, SettingShippingType.PickupLocker)
        }.addTo()

        // The SF, Alfred, ZTO and HK Post switches get listener objects built with this activity
        // instead of lambdas.
        efLockerView.toggleSwitchView.setOnCheckedChangeListener(EfLockerCheckedListener(this))
        efLockerView.infoView.setOnShakeProofClickListener {
            openSFDeliveryInfoDialog()
        }.addTo()

        alfredLockerView.toggleSwitchView.setOnCheckedChangeListener(AlfredLockerCheckedListener(this))
        alfredLockerView.infoView.setOnShakeProofClickListener {
            LockerInfoDialog.create(this, R.drawable.as_btn_store_tips,
                    R.string.TXT_STORE_Delivery_Alfred_Locker_Title,
                    R.string.TXT_Store_Delivery_Logistics_Automation_Alfred_Dialog_Desc).show()
        }.addTo()

        ztoPickUpView.toggleSwitchView.setOnCheckedChangeListener(ZtoCheckedListener(this))
        ztoPickUpView.infoView.setOnShakeProofClickListener {
            openZTODeliveryInfoDialog()
        }.addTo()

        // The HK Post listener is set even when the config hides the row; a hidden switch gets no
        // taps.
        hkPostPickUpView.toggleSwitchView.setOnCheckedChangeListener(HkPostCheckedListener(this))
        hkPostPickUpView.infoView.setOnShakeProofClickListener {
            showHKPostInfoDialog(R.string.TXT_Store_Delivery_HK_Post_Pickup_Title,
                    R.string.TXT_Store_Delivery_Locker_Detail_Desc)
        }.addTo()

        addOtherShippingAccount.setOnShakeProofClickListener {
            // With no options, the edit screen opens to add a new pick-up point.
            toSetDetailActivity()
        }.addTo()
    }

    private fun bindData(formModel: DomesticPickUpBasicFormModel) {
        // Stored before anything else, so a setting screen opened later gets this form's options.
        this.formModel = formModel
        // Set the currency first, because the price titles built below read it.
        currency = formModel.currency

        // setup easy parcel
        if (formModel.showEasyParcelOption) {
            easyParcelContainerView.setHidden(false)
            // The switch is reset to off first, so it stays off unless an EasyParcel setting turns
            // local pick-up on. For example, an account on EasyParcel with easyParcel null shows
            // the account rows with the switch off.
            easyParcelView.toggleSwitchView.isChecked = false
            if (formModel.isEasyParcel) {
                easyParcelView.isHiddenLineView = true
                easyParcelAccountTitle.setHidden(false)
                easyParcelAccountView.setHidden(false)
                easyParcelDescription.setHidden(false)
                formModel.easyParcel?.let {
                    easyParcelView.toggleSwitchView.isChecked = it.isLocalPickup
                    easyParcelAccountView.setTitle(it.easyParcelKey)
                }
            } else {
                easyParcelView.isHiddenLineView = false
                easyParcelAccountTitle.setHidden(true)
                easyParcelAccountView.setHidden(true)
                easyParcelDescription.setHidden(true)
            }
        } else {
            easyParcelContainerView.setHidden(true)
        }

        // The locker services are offered in Hong Kong only.
        if (formModel.isHK) {
            headerView.setHidden(false)
            lockerContainerView.setHidden(false)
            val pickupOptions = formModel.localPickupOptions
            bindLocker(efLockerView, efLockerInfoView, pickupOptions?.SFPickups, StoreShippingType.SFPickup)
            bindLocker(alfredLockerView, alfredLockerInfoView, pickupOptions?.AlfredLockers, StoreShippingType.AlfredLocker)
            bindLocker(ztoPickUpView, ztoPickUpInfoView, pickupOptions?.ZTOPickups, StoreShippingType.ZTOPickup)
            // bindLocker runs for HK Post only while its row is visible; a row hidden by the
            // config keeps its switch and info row as they were.
            if (hkPostPickUpView.visibility == View.VISIBLE) {
                bindLocker(hkPostPickUpView, hkPostPickUpInfoView, pickupOptions?.hkPostPickups, StoreShippingType.hkPostPickup)
            }
        } else {
            headerView.setHidden(true)
            lockerContainerView.setHidden(true)
        }

        // setup other pick-up points
        if (otherShippingLayout.childCount > 0) {
            // Rows from the previous form are removed so each bind shows the current options once.
            otherShippingLayout.removeAllViews()
        }
        // Each other pick-up option gets its own row, and a tap on it goes to a
        // BindDataOptionClickListener that holds that option and this activity.
        formModel.localPickupOptions?.options?.forEach { option ->
            createShippingItemUI(option, otherShippingLayout)
                    .setOnShakeProofClickListener(listener = BindDataOptionClickListener(option, this)).addTo()
        }
    }

    /**
     * Shows one locker's saved options as a row under its switch. The switch is on exactly when
     * options are saved; the row keeps them in viewHolder for onRemoveDelivery.
     */
    private fun bindLocker(lockerView: LockerItemCardView,
                           infoView: ThemeLinearLayout,
                           options: List<BaseShippingOptionModel>?,
                           type: StoreShippingType) {
        // Clearing first keeps at most one row per locker across repeated binds.
        if (infoView.childCount > 0) infoView.removeAllViews()
        // With no saved options the switch is off, the divider shows and no row is added.
        if (options.isNullOrEmpty()) {
            lockerView.isHiddenLineView = false
            lockerView.toggleSwitchView.isChecked = false
            return
        }
        lockerView.isHiddenLineView = true
        lockerView.toggleSwitchView.isChecked = true

        var title = ""
        // Only the first prepaid option and the first pay-on-delivery option are read. For
        // example, a prepaid option with integration plus a pay-on-delivery option give the
        // checkout price line with the automation note, and the pay-upon line on a new line
        // beneath it.
        val prepayShippingModel = options.firstOrNull { !it.payOnDelivery }
        val payUponModel = options.firstOrNull { it.payOnDelivery }
        if (prepayShippingModel != null) {
            // The checkout text is filled with the form's currency and the prepaid option's price
            // formatted by getFormattedPrice.
            title = getString(R.string.TXT_Store_Delivery_Pay_On_Checkout).inject(
                    hashMapOf("currency" to currency, "total" to getFormattedPrice(prepayShippingModel.optionPrice)))
            if (prepayShippingModel.hasIntegration) {
                title += "(" + getString(R.string.TXT_Store_Delivery_Logistics_Automation_Title) + ")"
            }
        }
        if (payUponModel != null) {
            title = if (title.isEmpty()) {
                getString(R.string.TXT_Store_Delivery_EFLocker_Pay_Upon)
            } else {
                "$title\n" + getString(R.string.TXT_Store_Delivery_EFLocker_Pay_Upon)
            }
        }

        createShippingItemUI(options, infoView, false).apply {
            setTitle(title)
            setContent("")
            // onRemoveDelivery reads these options back from viewHolder of the first child of
            // infoView, so this row must stay that child.
            this.viewHolder = options
        }.setOnShakeProofClickListener {
            // Tapping the row reopens this locker type's setting screen with the saved options.
            toLockerPickUpSetting(type)
        }.addTo()
    }

    private fun openSettingEasyParcelAccount(status: Boolean) {
        if (status) {
            // With no account loaded, turning the switch on still goes straight to the view model.
            val curAccount = App.me.account
            // An account not yet on EasyParcel gets the setup dialog instead.
            if (curAccount != null && !curAccount.isEasyParcel) {
                // The tap already turned the switch on, so it is turned back off before the dialog
                // opens.
                easyParcelView.toggleSwitchView.isChecked = false
                openEasyParcelDialog(SettingShippingType.PickupLocker)
            } else {
                domesticPickUpViewModel.onActionEasyParcel(status)
            }
        } else {
            // Turning off asks first. A cancel puts the switch back on, since the tap has already
            // flipped it, and only a confirm reaches the view model.
            showConfirmDialog(getString(R.string.TXT_STORE_Remove_local_pickup_option), false, false) {
                if (it) {
                    domesticPickUpViewModel.onActionEasyParcel(status)
                } else {
                    easyParcelView.toggleSwitchView.isChecked = true
                }
            }
        }
    }

    /**
     * Opens the setting screen of one locker type with its saved options: Alfred lockers have
     * their own screen, the SF, ZTO and HK Post lockers share the locker option screen.
     */
    fun toLockerPickUpSetting(type: StoreShippingType) {
        // With no form bound yet, options stays empty and the setting screen opens with none.
        val pickupOptions = formModel?.localPickupOptions
        val options = ArrayList<BaseShippingOptionModel>()
        // Picks the saved list for the type; a null list leaves options empty.
        when (type) {
            StoreShippingType.SFPickup -> pickupOptions?.SFPickups
            StoreShippingType.AlfredLocker -> pickupOptions?.AlfredLockers
            StoreShippingType.ZTOPickup -> pickupOptions?.ZTOPickups
            StoreShippingType.hkPostPickup -> pickupOptions?.hkPostPickups
            else -> pickupOptions?.LockerLifeLockers
        }?.let { options.addAll(it) }

        when (type) {
            StoreShippingType.AlfredLocker -> {
                startActivity<AlfredLockerActivity>("EditItemShippingOptionsKey" to options)
            }
            StoreShippingType.SFPickup, StoreShippingType.ZTOPickup, StoreShippingType.hkPostPickup -> {
                // The shared screen learns which locker it edits from the type name and gets the
                // matching title, with SF as the default.
                val titleId = when (type) {
                    StoreShippingType.ZTOPickup -> R.string.TXT_Store_Delivery_ZTO_Pickup
                    StoreShippingType.hkPostPickup -> R.string.TXT_Store_Delivery_HK_Post_Pickup_Title
                    else -> R.string.TXT_Store_Delivery_SF_Pickup
                }
                startActivity<LockerOptionActivity>(
                        "StoreShippingTypeKey" to type.name,
                        "EditItemShippingOptionsKey" to options,
                        "NavigationTitleKey" to titleId
                )
            }
            else -> {
                // Any other type opens the EF locker setting screen with no extras.
                startActivity<EFLockerSettingActivity>()
            }
        }
    }

    /**
     * Without options the edit screen opens for a new pick-up point; with options it edits them.
     */
    fun toSetDetailActivity(options: List<Any>? = null) {
        // The options are copied into an ArrayList so the intent can carry them as a Serializable
        // extra; the items themselves must be serializable too.
        options?.let {
            startActivity<EditOtherDeliveryActivity>(
                    "EditSettingShippingTypeKey" to SettingShippingType.PickupLocker.name,
                    "EditItemShippingOptions" to ArrayList(it)
            )
        } ?: run {
            startActivity<EditOtherDeliveryActivity>("EditSettingShippingTypeKey" to SettingShippingType.PickupLocker.name)
        }
    }

    /**
     * Closes the options kept by the first row of infoView. Nothing is sent when there is none.
     */
    fun onRemoveDelivery(infoView: ViewGroup) {
        val options = mutableListOf<BaseShippingOptionModel>()
        // Only the first child is read, and only when it is an InfoOptionTextView. Entries in its
        // list that are not shipping options are dropped.
        if (infoView.childCount != 0) {
            (infoView.getChildAt(0) as? InfoOptionTextView)?.viewHolder?.let {
                (it as? List<*>)?.let { temps ->
                    options.addAll(temps.mapNotNull { item -> item as? BaseShippingOptionModel })
                }
            }
        }
        // The view model is asked to close options only when at least one was found.
        if (options.isNotEmpty()) {
            domesticPickUpViewModel.onCloseDelivery(options)
        }
    }
}
