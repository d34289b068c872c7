/*
 * Lets a store set up, edit or switch off its EasyParcel pickup settings: an account key, a pickup
 * address with country and state, and a drop-off filter switch. initCommon copies the account's
 * saved EasyParcel values into editEasyParcelModel and the form, and initEvent wires the toolbar,
 * save, delete, country and state controls. A save runs validate, which writes the form back into
 * editEasyParcelModel, and then callService, which sends that model to the repository. If the
 * activity was opened with a shipping option extra, onSettingOption sends a second request to
 * switch the delivery type. Each path here that calls finish first posts a sticky
 * StoreShippingEasyParcelUpdate event.
 */
package com.garmerel.boutir.activity.store.deliveryPayment

import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import com.afollestad.materialdialogs.MaterialDialog
import com.jakewharton.rxbinding4.appcompat.navigationClicks
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.store.deliveryPayment.dialog.EasyParcelSettingSuccessDialog
import com.garmerel.boutir.activity.store.deliveryPayment.widget.CountryBottomSheet
import com.garmerel.boutir.activity.store.deliveryPayment.widget.StateBottomSheet
import com.garmerel.boutir.activity.store.models.onUpdateAccountInfo
import com.garmerel.boutir.app.App
import com.garmerel.boutir.app.EventConstantForStore
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.manager.changeDeliveryType
import com.garmerel.boutir.manager.getCountryList
import com.garmerel.boutir.manager.getStateList
import com.garmerel.boutir.manager.setUpEasyParcelInfo
import com.garmerel.boutir.model.CountryModel
import com.garmerel.boutir.model.EasyParcelModel
import com.garmerel.boutir.model.SettingShippingType
import com.garmerel.boutir.model.StateModel
import com.garmerel.boutir.utils.AppUtils
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.utils.showConfirmDialog
import com.garmerel.boutir.widget.theme.ThemeTextView
import com.garmerel.boutir.widget.theme.ThemeToolbar
import io.reactivex.rxjava3.kotlin.subscribeBy
import org.greenrobot.eventbus.EventBus

class EasyParcelSettingActivity : BasicActivity() {

    companion object {
        /**
         * Intent extra key read by selectedOptionType; its string value is passed to
         * SettingShippingType.enumOf.
         */
        const val SELECTEDSHIPPINGOPTION = "SELECTEDSHIPPINGOPTION"
        const val registerUrl = "https://bit.ly/EPregister"
        const val learnModelUrl = "https://bit.ly/EPlink"
    }

    /**
     * Set to true at open when an account exists with EasyParcel off. After a successful save it
     * takes the returned account's isEasyParcel, and it is reset to false on a failed save. It is
     * carried in every update event.
     */
    private var isCreate = false
    /**
     * Holds the last loaded or validated values. isNeedToSave compares the form against it,
     * validate overwrites it, and callService sends it.
     */
    private lateinit var editEasyParcelModel: EasyParcelModel
    private var successDialog: MaterialDialog? = null
    /**
     * Country and state lists are fetched once and then reused from these lists on later taps.
     */
    private var countryArray: MutableList<CountryModel> = arrayListOf()
    private var stateArray: MutableList<StateModel> = arrayListOf()
    /**
     * Starts as the default country and changes only through the country sheet. validate sends its
     * shortName as the country, whatever text initCommon put in the country field.
     */
    var selectedCountry: CountryModel = CountryModel.defaultCountry()
    /**
     * Set only by the state sheet, and only while the default country is selected. When it is
     * null, validate sends the typed state text instead.
     */
    private var selectedState: StateModel? = null
    private var countryBottomSheet: CountryBottomSheet? = null
    private var stateBottomSheet: StateBottomSheet? = null
    /**
     * Null when the activity was started without the SELECTEDSHIPPINGOPTION extra. Its presence
     * makes callService follow up with onSettingOption.
     */
    private val selectedOptionType: SettingShippingType? by lazy {
        intent.getStringExtra(SELECTEDSHIPPINGOPTION)?.let { SettingShippingType.enumOf(it) }
    }

    override fun setLayout() = R.layout.activity_easy_parcel_setting

    override fun onBindView(savedInstanceState: Bundle?) {

        initCommon()
        initEvent()
    }

    override fun onBackPressed() {

        configBack()
    }

    private fun initCommon() {

        needBackButton = true
        editEasyParcelModel = EasyParcelModel()
        // A present account with EasyParcel off counts as a new setup and leaves the model blank.
        // Otherwise, including when there is no account, any saved easyParcel values are copied
        // and the delete button is shown. For example, an account with isEasyParcel true and city
        // "Ipoh" gets "Ipoh" in the model and the city field.
        if ((App.me.account != null && App.me.account!!.isEasyParcel.not())) {
            isCreate = true
        } else {
            App.me.account?.easyParcel?.let {

                editEasyParcelModel.city = it.city
                editEasyParcelModel.country = it.country
                editEasyParcelModel.easyParcelKey = it.easyParcelKey
                editEasyParcelModel.isEasyParcel = it.isEasyParcel
                editEasyParcelModel.isFilterOutDropOff = it.isFilterOutDropOff
                editEasyParcelModel.isInternationalDelivery = it.isInternationalDelivery
                editEasyParcelModel.isLocalDelivery = it.isLocalDelivery
                editEasyParcelModel.isLocalPickup = it.isLocalPickup
                editEasyParcelModel.pickAddressOne = it.pickAddressOne
                editEasyParcelModel.pickAddressTwo = it.pickAddressTwo
                editEasyParcelModel.postCode = it.postCode
                editEasyParcelModel.state = it.state
            }

            findViewById<AppCompatButton>(R.id.delEasyParcelAccount).visibility = View.VISIBLE
        }

        // Only non-empty values are written to the fields, so blank fields keep their layout
        // hints.
        if (editEasyParcelModel.easyParcelKey.isNotEmpty()) {

            findViewById<AppCompatEditText>(R.id.accountId).setText(editEasyParcelModel.easyParcelKey)
        }

        if (editEasyParcelModel.pickAddressOne.isNotEmpty()) {

            findViewById<AppCompatEditText>(R.id.addressOne).setText(editEasyParcelModel.pickAddressOne)
        }

        if (editEasyParcelModel.pickAddressTwo.isNotEmpty()) {

            findViewById<AppCompatEditText>(R.id.addressTwo).setText(editEasyParcelModel.pickAddressTwo)
        }

        if (editEasyParcelModel.city.isNotEmpty()) {

            findViewById<AppCompatEditText>(R.id.addressCity).setText(editEasyParcelModel.city)
        }

        if (editEasyParcelModel.state.isNotEmpty()) {

            findViewById<AppCompatEditText>(R.id.addressState).setText(editEasyParcelModel.state)
        }

        if (editEasyParcelModel.postCode.isNotEmpty()) {

            findViewById<AppCompatEditText>(R.id.addressPostcode).setText(editEasyParcelModel.postCode)
        }

        // When the country is the default, the state field is made non-focusable so tapping it
        // does not open the keyboard. The tap still reaches the click handler that opens the state
        // list.
        if (editEasyParcelModel.country.isNotEmpty()) {
            findViewById<AppCompatTextView>(R.id.addressCountry).text = editEasyParcelModel.country
            if (editEasyParcelModel.country.equals(CountryModel.defaultCountry().fullName, true)) {
                findViewById<AppCompatEditText>(R.id.addressState).isFocusableInTouchMode = false
            }
        } else {
            findViewById<AppCompatTextView>(R.id.addressCountry).text = selectedCountry.fullName
            findViewById<AppCompatEditText>(R.id.addressState).isFocusableInTouchMode = false
        }

        (findViewById<SwitchCompat>(R.id.switchView)).isChecked = editEasyParcelModel.isFilterOutDropOff
    }

    /**
     * The dialog is built once and reused on later shows. Its own completion callback and the back
     * key both call configBack(false), which skips the unsaved-changes prompt and finishes.
     */
    private fun showSuccessDialog() {
        if (successDialog == null) {
            successDialog = EasyParcelSettingSuccessDialog.create(this) {
                configBack(false)
            }
        }

        successDialog?.show()
        // Returning true for the back key marks the event as consumed, so the dialog does not
        // handle it a second time.
        successDialog?.setOnKeyListener { dialog, keyCode, _ ->
            var isBlock = false
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                dialog.dismiss()
                configBack(false)
                isBlock = true
            }

            isBlock
        }
    }

    private fun initEvent() {

        // Errors from the toolbar click stream are only logged, and only in debug builds.
        findViewById<ThemeToolbar>(R.id.newToolbar).let {
            addTo(it.navigationClicks().subscribeBy(
                onError = {
                    if (AppUtils.shared.isDebug()) {
                        Log.i(EasyParcelSettingActivity::class.java.simpleName, "back error -> $it")
                    }
                },
                onNext = { configBack() })
            )
        }

        findViewById<ThemeTextView>(R.id.rightItem).let {
            addTo(it.setOnShakeProofClickListener {
                onSave()
            })
        }

        // After the user confirms, callService(false) is called without validate, so the request
        // carries the model's current values with is_easyParcel set to false.
        findViewById<AppCompatButton>(R.id.delEasyParcelAccount).let {
            addTo(it.setOnShakeProofClickListener {
                showConfirmDialog(getString(R.string.TXT_Store_Delivery_EasyParcel_Confirm_Del_Account)) { isOK ->
                    if (isOK) {
                        callService(false)
                    }
                }
            })
        }

        findViewById<AppCompatTextView>(R.id.addressCountry).let {
            addTo(it.setOnShakeProofClickListener {
                queryCountryList()
            })
        }

        // openCountryListView later sets or clears this field's click listener directly, depending
        // on the chosen country.
        findViewById<AppCompatEditText>(R.id.addressState).let {
            addTo(it.setOnShakeProofClickListener {
                queryStateList()
            })
        }
    }

    /**
     * The default argument is evaluated at each call, so back actions compare the form against the
     * model. For example, an edited city makes isNeedToSave true and shows the confirm dialog,
     * whose answer picks between onSave and posting the update event.
     */
    private fun configBack(isCallSave: Boolean? = isNeedToSave()) {

        if (isCallSave == true) {
            showConfirmDialog(getString(R.string.TXT_STORE_Save_Before_Back), true) {
                if (it) {
                    onSave()
                } else {
                    notifyEasyParcelOptionUpdated()
                }
            }
        } else {
            notifyEasyParcelOptionUpdated()
            finish()
        }
    }

    /**
     * The event is sticky, so a subscriber registered after this post still receives it. It always
     * reports the Mailing type along with the current isCreate.
     */
    private fun notifyEasyParcelOptionUpdated() {
        EventBus.getDefault()
            .postSticky(EventConstantForStore.StoreShippingEasyParcelUpdate(SettingShippingType.Mailing, isCreate))
    }

    /**
     * Compares trimmed field text and the switch state against the model; the country selection is
     * not among the compared values.
     */
    private fun isNeedToSave():Boolean {
        return findViewById<AppCompatEditText>(R.id.accountId).text.toString().trim() != editEasyParcelModel.easyParcelKey ||
                findViewById<AppCompatEditText>(R.id.addressOne).text.toString().trim() != editEasyParcelModel.pickAddressOne ||
                findViewById<AppCompatEditText>(R.id.addressTwo).text.toString().trim() != editEasyParcelModel.pickAddressTwo ||
                findViewById<AppCompatEditText>(R.id.addressCity).text.toString().trim() != editEasyParcelModel.city ||
                findViewById<AppCompatEditText>(R.id.addressState).text.toString().trim() != editEasyParcelModel.state ||
                findViewById<AppCompatEditText>(R.id.addressPostcode).text.toString().trim() != editEasyParcelModel.postCode ||
                findViewById<SwitchCompat>(R.id.switchView).isChecked != editEasyParcelModel.isFilterOutDropOff
    }

    /**
     * Fields are checked in order and the first empty required field raises a message. Address two
     * is optional. A postcode must have at least 5 characters, so "1234" fails and "12345" passes.
     * The model is written only after every check passes, so a failed validate leaves it
     * unchanged.
     */
    private fun validate(): Boolean {

        val accountId = findViewById<AppCompatEditText>(R.id.accountId).text.toString().trim()
        val addressOne = findViewById<AppCompatEditText>(R.id.addressOne).text.toString().trim()
        val addressTwo = findViewById<AppCompatEditText>(R.id.addressTwo).text.toString().trim()
        val addressCity = findViewById<AppCompatEditText>(R.id.addressCity).text.toString().trim()
        val addressState = findViewById<AppCompatEditText>(R.id.addressState).text.toString().trim()
        val addressCountryShortNameStr = selectedCountry.shortName
        val addressPostcode = findViewById<AppCompatEditText>(R.id.addressPostcode).text.toString().trim()

        if (accountId.isEmpty()) {

            showMessageDialog("${getString(R.string.TXT_APP_Msg_input_field)}: ${getString(R.string.TXT_Store_EasyParcel_Setting_Account_Id)}")
            return false
        } else if (addressOne.isEmpty()) {

            showMessageDialog("${getString(R.string.TXT_APP_Msg_input_field)}: ${getString(R.string.TXT_Store_EasyParcel_Setting_Address_One)}")
            return false
        } else if (addressCity.isEmpty()) {

            showMessageDialog("${getString(R.string.TXT_APP_Msg_input_field)}: ${getString(R.string.TXT_Store_EasyParcel_Setting_Address_City)}")
            return false
        } else if (addressState.isEmpty()) {

            showMessageDialog("${getString(R.string.TXT_APP_Msg_input_field)}: ${getString(R.string.TXT_Store_EasyParcel_Setting_Address_State)}")
            return false
        } else if (addressPostcode.isEmpty()) {

            showMessageDialog("${getString(R.string.TXT_APP_Msg_input_field)}: ${getString(R.string.TXT_Store_EasyParcel_Setting_Address_Postcode)}")
            return false
        } else if (addressPostcode.isNotEmpty() && addressPostcode.length < 5) {

            showMessageDialog(getString(R.string.TXT_Store_EasyParcel_Setting_PostCode_Checking_Hint))
            return false
        }

        editEasyParcelModel.easyParcelKey = accountId.trim()
        editEasyParcelModel.pickAddressOne = addressOne.trim()
        editEasyParcelModel.pickAddressTwo = addressTwo.trim()
        editEasyParcelModel.city = addressCity.trim()
        // A state picked from the list is sent by its shortName, while the field shows its
        // fullName.
        if (selectedState == null) {
            editEasyParcelModel.state = addressState.trim()
        } else {
            editEasyParcelModel.state = selectedState!!.shortName
        }
        editEasyParcelModel.country = addressCountryShortNameStr
        editEasyParcelModel.postCode = addressPostcode.trim()
        editEasyParcelModel.isFilterOutDropOff = findViewById<SwitchCompat>(R.id.switchView).isChecked

        return true
    }

    private fun onSave() {

        hideKB()
        if (validate()) {
            callService()
        }
    }

    /**
     * masterStatus is true for a save and false when the delete button turns EasyParcel off. On
     * error the loading indicator is hidden and isCreate is reset. On success the indicator stays
     * up, and onSettingOption hides it when that path follows.
     */
    private fun callService(masterStatus: Boolean = true) {

        showLoading()
        val arguments = HashMap<String, Any>().apply {
            put("easyParcel_api_key", editEasyParcelModel.easyParcelKey)
            put("easyParcel_pick_address1", editEasyParcelModel.pickAddressOne)
            put("easyParcel_pick_address2", editEasyParcelModel.pickAddressTwo)
            put("easyParcel_pick_city", editEasyParcelModel.city)
            put("easyParcel_pick_state", editEasyParcelModel.state)
            put("easyParcel_pick_country", editEasyParcelModel.country)
            put("easyParcel_pick_code", editEasyParcelModel.postCode)
            put("easyParcel_filterout_dropoff", editEasyParcelModel.isFilterOutDropOff)
            put("is_easyParcel", masterStatus)
        }
        DataRepository.shared.setUpEasyParcelInfo(arguments) { account, error ->
            error?.let {
                hideLoading()
                isCreate = false
                showMessageDialog(it.message)
                return@setUpEasyParcelInfo
            }

            onUpdateAccountInfo(account)
            account?.let {
                isCreate = it.isEasyParcel
            }

            // The path is chosen in this order: an option extra leads to onSettingOption;
            // otherwise a newly enabled account shows the success dialog; otherwise the update
            // event is posted and the activity finishes.
            if (null != selectedOptionType) {
                onSettingOption()
            } else if (isCreate) {
                showSuccessDialog()
            } else {
                notifyEasyParcelOptionUpdated()
                finish()
            }
        }
    }

    /**
     * Turns on the EasyParcel flag for the chosen option: Mailing maps to local delivery,
     * PickupLocker maps to local pickup, and any other type maps to international delivery.
     * delivery_type carries the option's value.
     */
    private fun onSettingOption() {

        val arguments = HashMap<String, Any>().apply {
            put("delivery_type", selectedOptionType!!.value)
            put(
                when(selectedOptionType) {
                    SettingShippingType.Mailing -> "is_easyParcel_localDelivery"
                    SettingShippingType.PickupLocker -> "is_easyParcel_localPickup"
                    else -> "is_easyParcel_internationalDelivery"
                }, true
            )
        }
        DataRepository.shared.changeDeliveryType(arguments) { account, error ->
            hideLoading()

            error?.let {
                showMessageDialog(it.message)
                return@changeDeliveryType
            }

            onUpdateAccountInfo(account)
            account?.let {
                // If the returned account has EasyParcel on, the success dialog handles the exit,
                // and isCreate is reset to false first. Otherwise the update event is posted and
                // the activity finishes.
                if (it.isEasyParcel) {
                    isCreate = false
                    showSuccessDialog()
                    return@changeDeliveryType
                }
            }

            notifyEasyParcelOptionUpdated()
            finish()
        }

    }

    /**
     * A failed fetch leaves the cache empty, so the next tap retries the request.
     */
    private fun queryCountryList() {

        if (countryArray.isNotEmpty()) {

            openCountryListView()
        } else {
            showLoading()
            DataRepository.shared.getCountryList { list, error ->

                hideLoading()

                error?.let {
                    showMessageDialog(it.message)
                    return@getCountryList
                }

                countryArray.clear()
                countryArray.addAll(list)
                openCountryListView()
            }
        }
    }

    private fun queryStateList() {

        if (stateArray.isNotEmpty()) {

            openStateListView()
        } else {
            showLoading()
            DataRepository.shared.getStateList { list, error ->

                hideLoading()

                error?.let {
                    showMessageDialog(it.message)
                    return@getStateList
                }

                stateArray.clear()
                stateArray.addAll(list)
                openStateListView()
            }
        }
    }

    /**
     * The sheet is created once and reused. Before each show, every country's isSelected flag is
     * reset so that only entries matching selectedCountry by both shortName and fullName are
     * marked.
     */
    private fun openCountryListView() {

        if (countryBottomSheet == null) {
            countryBottomSheet = CountryBottomSheet()
        }

        countryArray.forEach {
            it.isSelected =
                it.shortName == selectedCountry.shortName && it.fullName == selectedCountry.fullName
        }

        countryBottomSheet?.create(this, countryArray)
        countryBottomSheet?.callback = {

            selectedCountry = it
            findViewById<AppCompatTextView>(R.id.addressCountry).text =
                selectedCountry.fullName

            /**
             * For the default country the state is picked from the state list instead of typed in.
             */
            if (selectedCountry.shortName == CountryModel.defaultCountry().shortName && selectedCountry.fullName == CountryModel.defaultCountry().fullName) {
                findViewById<AppCompatEditText>(R.id.addressState).isFocusableInTouchMode = false
                findViewById<AppCompatEditText>(R.id.addressState).setOnClickListener { queryStateList() }
            } else {
                findViewById<AppCompatEditText>(R.id.addressState).isFocusableInTouchMode = true
                findViewById<AppCompatEditText>(R.id.addressState).setOnClickListener(null)
            }
        }


    }

    /**
     * Entries are marked by matching both names against selectedState. When it is null, an entry
     * is marked only if both of its names are null. The callback keeps the picked state only while
     * the default country is selected, but it always writes the state's fullName into the field.
     */
    private fun openStateListView() {

        if (stateBottomSheet == null) {
            stateBottomSheet = StateBottomSheet()
        }

        stateArray.forEach {
            it.isSelected =
                it.shortName == selectedState?.shortName && it.fullName == selectedState?.fullName
        }

        stateBottomSheet?.create(this, stateArray)
        stateBottomSheet?.callback = {

            selectedState = if (selectedCountry.fullName == CountryModel.defaultCountry().fullName && selectedCountry.shortName == CountryModel.defaultCountry().shortName) {
                it
            } else {
                null
            }

            findViewById<AppCompatEditText>(R.id.addressState).setText(it.fullName)
        }
    }
}
