/*
 * Shows a read-only summary of a Google ad account setup (account email, ID, region, language,
 * phone and address) and lets the user switch into an edit form for the phone number and address.
 * GoogleMCPreviewModel owns the state as LiveData, and the observers registered in initCommon copy
 * each emission into the views. Clicks in initEvent call back into the view model, open
 * ChangeCountryActivity, or open a bottom-sheet picker for province and city. The picked country
 * comes back through LiveEventBus under EXTRA_CHANGE_COUNTRY_GMC. Saving runs onVerifyData, which
 * either throws a BTThrowable with a user-facing message or returns the request map that is handed
 * to viewModel.onSave.
 */
package com.garmerel.boutir.activity.google

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import com.jeremyliao.liveeventbus.LiveEventBus
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.google.viewModels.GoogleMCPreviewModel
import com.garmerel.boutir.activity.google.widgets.AdAccountItemView
import com.garmerel.boutir.activity.google.widgets.GoogleAdErrorDialog
import com.garmerel.boutir.activity.google.widgets.TopErrorView
import com.garmerel.boutir.activity.launch.country.ChangeCountryActivity
import com.garmerel.boutir.activity.launch.country.models.Country
import com.garmerel.boutir.activity.launch.country.models.NewStateProvinceModel
import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import com.garmerel.boutir.activity.store.deliveryPayment.widget.DeliverySelectAreaBottomSheet
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.ConfigManager
import com.garmerel.boutir.manager.isEnableGMCVerifyPhoneInfo
import com.garmerel.boutir.utils.BTThrowable
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.LanguageUtil
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.widget.PhoneNumberWidget
import com.garmerel.boutir.widget.commonBottomSheet.ActionItemModel
import com.garmerel.boutir.widget.theme.ThemeBackgroundTextView
import com.garmerel.boutir.widget.theme.ThemeButton
import com.garmerel.boutir.widget.theme.ThemeTextView
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Screen controller with no state of its own apart from the injected view model. Every value it
 * displays or submits is read from the view model's LiveData, either in observers or directly
 * through .value.
 */
class GoogleMCPreviewActivity : BasicActivity() {

    /**
     * Resolved lazily through Koin. Its LiveData fields (form model, country, phone country code,
     * province, city and the dropdown flags) are the only source the save path reads from,
     * alongside the text fields.
     */
    private val viewModel: GoogleMCPreviewModel by viewModel()

    override fun setLayout(): Int {
        return R.layout.activity_google_m_c_preview
    }

    /**
     * initCommon registers the LiveData observers and the static labels, and initEvent then
     * attaches click handlers. Neither step depends on the other having produced data.
     */
    override fun onBindView(savedInstanceState: Bundle?) {

        initCommon()
        initEvent()
    }

    private fun initCommon() {
        needBackButton = true

        // The four account rows hide their icon and act as label-plus-value displays. Their values
        // are filled only by the formModelLiveData observer below.
        findViewById<AdAccountItemView>(R.id.googleAccountView).isHiddenIcon = true
        findViewById<AdAccountItemView>(R.id.googleAccountView).getHintView().setText(R.string.TXT_Promotion_Google_Ad_Create_Account_Title)
        findViewById<AdAccountItemView>(R.id.merchantCenterView).isHiddenIcon = true
        findViewById<AdAccountItemView>(R.id.merchantCenterView).getHintView().setText(R.string.TXT_Promotion_Google_Ad_Create_Account_Merchant_Center_Title)
        findViewById<AdAccountItemView>(R.id.regionView).isHiddenIcon = true
        findViewById<AdAccountItemView>(R.id.regionView).getHintView().setText(R.string.TXT_Promotion_Google_Ad_Create_Account_Location_Title)
        findViewById<AdAccountItemView>(R.id.languageView).isHiddenIcon = true
        findViewById<AdAccountItemView>(R.id.languageView).getHintView().setText(R.string.TXT_Promotion_Google_Ad_Create_Account_Language_Title)

        // Passes eight equal values of 2f to the custom background, so the reimport button gets
        // the same shape on every corner.
        findViewById<ThemeBackgroundTextView>(R.id.reImportButton).setShapeBackground(
            floatArrayOf(2f, 2f, 2f, 2f, 2f, 2f, 2f, 2f)
        )

        // The banner is shown only while hasError is true. When it is false, nothing else is
        // updated, so the old message and button state stay behind for the next time it appears.
        viewModel.hasErrorLiveData.observe(this) { model ->
            findViewById<TopErrorView>(R.id.errorView).visibility =
                if (model.hasError) View.VISIBLE else View.GONE
            if (model.hasError) {
                findViewById<TopErrorView>(R.id.errorView).doneButton.visibility = if (model.showActionButton) View.VISIBLE else View.GONE
                // errorMsg may hold literal text (String) or a string resource id (Int). Any other
                // type, or null, leaves the previous banner text in place.
                model.errorMsg?.let { msg ->
                    if (msg is String) {
                        findViewById<TopErrorView>(R.id.errorView).message.text = msg
                    } else if (msg is Int) {
                        findViewById<TopErrorView>(R.id.errorView).message.text = getString(msg)
                    }
                }
            }
        }

        // Maps the view model's request state onto the loading overlay. Loading also hides the
        // keyboard first so the overlay is not covered.
        viewModel.loadingStatus.observe(this) {
            if (it is OutputProtocolType.Loading) {
                hideKB()
                showLoading()
            } else if (it is OutputProtocolType.Failure) {
                hideLoading()
                if (it.throwable is BTThrowable) {
                    // A BTThrowable with messageId -100 is not shown with its own message. It is
                    // replaced by a province prompt, or by the district prompt when the current
                    // address country isHK.
                    if ((it.throwable as BTThrowable).messageId == -100) {
                        if (viewModel.updateCountryLiveData.value?.isHK() == true) {
                            showMessageDialog(getString(R.string.TXT_More_User_Account_Select_Districts_Hint))
                        } else {
                            showMessageDialog(getString(R.string.TXT_More_Account_Office_Province_Hint))
                        }
                    } else {
                        showMessageDialog((it.throwable as BTThrowable).message)
                    }
                } else {
                    // Other throwables are shown only if they carry a message; a null message just
                    // hides the loading overlay with no dialog.
                    it.throwable.message?.let { msg ->
                        showMessageDialog(msg)
                    }
                }
            } else if (it is OutputProtocolType.Success) {
                hideLoading()
            } else if (it is OutputProtocolType.SuccessResult) {
                hideLoading()
                toast(R.string.TXT_HomePage_FBE_Setting_Reimport_Product_Success)
            }
        }

        // Each emission puts the screen back into preview mode. It refills every field, hides both
        // address forms, the phone input and the save button, and shows the edit button. An
        // emission that arrives while the user is editing therefore discards their edit-mode
        // layout and typed text.
        viewModel.formModelLiveData.observe(this) { model ->
            findViewById<AdAccountItemView>(R.id.googleAccountView).message = model.email
            findViewById<AdAccountItemView>(R.id.merchantCenterView).message = model.gmcId
            findViewById<AdAccountItemView>(R.id.regionView).message = model.region
            findViewById<AdAccountItemView>(R.id.languageView).message = model.language

            findViewById<LinearLayout>(R.id.phoneLayout).visibility =
                if (model.showPhoneView) View.VISIBLE else View.GONE

            // The phone text is hidden when displayPhone is empty, and the verify button below
            // copies that visibility, so this block must run first.
            findViewById<ThemeTextView>(R.id.displayPhoneView).let {
                it.text = model.displayPhone
                it.visibility = if (model.displayPhone.isNotEmpty()) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
            }

            findViewById<AppCompatButton>(R.id.verifyButton).let {
                it.visibility = if (findViewById<ThemeTextView>(R.id.displayPhoneView).visibility == View.VISIBLE) {
                    View.VISIBLE
                } else {
                    View.GONE
                }

                // A verified phone gets a disabled button with the check icon, theme colour and
                // start gravity. An unverified phone gets an enabled red button aligned to the
                // end, whose tap opens the verification menu.
                if (model.isVerifyPhone) {
                    it.setTextColor(ColorUtils.shared.queryThemePrimaryColor(this))
                    it.text = getString(R.string.TXT_Promotion_GMC_Phone_Number_Verified_Title)
                    it.setCompoundDrawablesWithIntrinsicBounds(
                        ContextCompat.getDrawable(
                            this, R.drawable.as_ic_select
                        ), null, null, null
                    )
                    it.isEnabled = false
                    it.gravity = Gravity.START or Gravity.CENTER_VERTICAL
                } else {
                    it.setTextColor(
                        ColorUtils.shared.getColor(
                            this,
                            R.color.credit_history_amount_red
                        )
                    )
                    it.gravity = Gravity.END
                    it.text = getString(R.string.TXT_Promotion_GMC_Phone_Number_Not_Verified_Title)
                    it.setCompoundDrawables(null, null, null, null)
                    it.isEnabled = true
                }
            }


            // An empty country code shows the "please select" placeholder instead of a bare "+".
            // Otherwise the code is prefixed, e.g. "852" becomes "+852".
            if (model.countryCode.isEmpty()) {
                findViewById<PhoneNumberWidget>(R.id.phoneInputView).setCountryCode(getString(R.string.TXT_PROMOTION_Please_Select))
            } else {
                findViewById<PhoneNumberWidget>(R.id.phoneInputView).setCountryCode("+${model.countryCode}")
            }

            findViewById<PhoneNumberWidget>(R.id.phoneInputView).setInputText(model.phone)
            findViewById<ThemeButton>(R.id.editButton).visibility = View.VISIBLE

            // Both address forms (Chinese and default) get the same values. Whichever one the edit
            // button reveals is then already filled.
            findViewById<View>(R.id.addressInfoLayoutCN).findViewById<EditText>(R.id.address1EditText).setText(model.address1)
            findViewById<View>(R.id.addressInfoLayoutDefault).findViewById<EditText>(R.id.address1EditText).setText(model.address1)

            findViewById<View>(R.id.addressInfoLayoutCN).findViewById<EditText>(R.id.address2EditText).setText(model.address2)
            findViewById<View>(R.id.addressInfoLayoutDefault).findViewById<EditText>(R.id.address2EditText).setText(model.address2)

            findViewById<View>(R.id.addressInfoLayoutCN).findViewById<EditText>(R.id.postCodeEditText).setText(model.postCode)
            findViewById<View>(R.id.addressInfoLayoutDefault).findViewById<EditText>(R.id.postCodeEditText).setText(model.postCode)

            // The post code field visibility follows showPostCode in both forms. onVerifyData only
            // requires a post code when showPostCode is true.
            findViewById<View>(R.id.addressInfoLayoutCN).findViewById<EditText>(R.id.postCodeEditText).visibility = if (model.showPostCode) {
                View.VISIBLE
            } else {
                View.GONE
            }
            findViewById<View>(R.id.addressInfoLayoutDefault).findViewById<EditText>(R.id.postCodeEditText).visibility = if (model.showPostCode) {
                View.VISIBLE
            } else {
                View.GONE
            }

            // Province and city are each shown either as a dropdown button or as a free-text
            // field, never both. The same flag controls both pairs here, and the dedicated
            // observers below can later set them separately.
            findViewById<View>(R.id.addressInfoLayoutCN).findViewById<AppCompatButton>(R.id.changProvinceButton).visibility =
                if (model.showProvinceDropdown) View.VISIBLE else View.GONE
            findViewById<View>(R.id.addressInfoLayoutDefault).findViewById<AppCompatButton>(R.id.changProvinceButton).visibility =
                if (model.showProvinceDropdown) View.VISIBLE else View.GONE
            findViewById<View>(R.id.addressInfoLayoutCN).findViewById<EditText>(R.id.provinceEditText).visibility =
                if (!model.showProvinceDropdown) View.VISIBLE else View.GONE
            findViewById<View>(R.id.addressInfoLayoutDefault).findViewById<EditText>(R.id.provinceEditText).visibility =
                if (!model.showProvinceDropdown) View.VISIBLE else View.GONE

            findViewById<View>(R.id.addressInfoLayoutCN).findViewById<AppCompatButton>(R.id.changCityButton).visibility =
                if (model.showProvinceDropdown) View.VISIBLE else View.GONE
            findViewById<View>(R.id.addressInfoLayoutDefault).findViewById<AppCompatButton>(R.id.changCityButton).visibility =
                if (model.showProvinceDropdown) View.VISIBLE else View.GONE
            findViewById<View>(R.id.addressInfoLayoutCN).findViewById<EditText>(R.id.cityEditText).visibility =
                if (!model.showProvinceDropdown) View.VISIBLE else View.GONE
            findViewById<View>(R.id.addressInfoLayoutDefault).findViewById<EditText>(R.id.cityEditText).visibility =
                if (!model.showProvinceDropdown) View.VISIBLE else View.GONE

            // In preview mode the address is shown as the single fullAddress text. The two forms
            // only become visible through the edit button.
            findViewById<View>(R.id.addressInfoLayoutCN).visibility = View.GONE
            findViewById<View>(R.id.addressInfoLayoutDefault).visibility = View.GONE

            findViewById<ThemeTextView>(R.id.addressDisplayView).let {
                it.text = model.fullAddress
                it.visibility = View.VISIBLE
            }

            findViewById<ThemeButton>(R.id.saveButton).visibility = View.GONE

            findViewById<PhoneNumberWidget>(R.id.phoneInputView).visibility = View.GONE

            // The config flag can only hide the phone and address sections, never reveal them. A
            // section already GONE stays GONE, and a visible one becomes GONE when the flag is
            // off.
            val isEnableGMCVerifyPhoneInfo = ConfigManager.shared.isEnableGMCVerifyPhoneInfo()
            if (findViewById<LinearLayout>(R.id.phoneLayout).isVisible) {
                findViewById<LinearLayout>(R.id.phoneLayout).visibility = if (isEnableGMCVerifyPhoneInfo) View.VISIBLE else View.GONE
            }

            // addressInfoLayout is not shown anywhere in this class, so its visibility changes
            // only through this check.
            if (findViewById<LinearLayout>(R.id.addressInfoLayout).isVisible) {
                findViewById<LinearLayout>(R.id.addressInfoLayout).visibility = if (isEnableGMCVerifyPhoneInfo) View.VISIBLE else View.GONE
            }
        }

        // The address country sets the label on both country buttons and switches the wording of
        // the province and city hints. An isHK country uses the district and area titles, and
        // every other country uses the province and city titles.
        viewModel.updateCountryLiveData.observe(this) { country ->
            findViewById<View>(R.id.addressInfoLayoutCN).findViewById<AppCompatButton>(R.id.changCountryButton).text =
                country.getDisplayName()
            findViewById<View>(R.id.addressInfoLayoutDefault).findViewById<AppCompatButton>(R.id.changCountryButton).text =
                country.getDisplayName()
            if (country.isHK()) {
                findViewById<View>(R.id.addressInfoLayoutCN).findViewById<AppCompatButton>(R.id.changProvinceButton)
                    .setHint(getString(R.string.TXT_More_User_Account_Districts_Title))
                findViewById<View>(R.id.addressInfoLayoutCN).findViewById<EditText>(R.id.provinceEditText)
                    .setHint(getString(R.string.TXT_More_User_Account_Districts_Title))
                findViewById<View>(R.id.addressInfoLayoutDefault).findViewById<AppCompatButton>(R.id.changProvinceButton)
                    .setHint(getString(R.string.TXT_More_User_Account_Districts_Title))
                findViewById<View>(R.id.addressInfoLayoutDefault).findViewById<EditText>(R.id.provinceEditText)
                    .setHint(getString(R.string.TXT_More_User_Account_Districts_Title))

                findViewById<View>(R.id.addressInfoLayoutCN).findViewById<AppCompatButton>(R.id.changCityButton)
                    .setHint(getString(R.string.TXT_More_User_Account_Area_Title))
                findViewById<View>(R.id.addressInfoLayoutCN).findViewById<EditText>(R.id.cityEditText)
                    .setHint(getString(R.string.TXT_More_User_Account_Area_Title))
                findViewById<View>(R.id.addressInfoLayoutDefault).findViewById<AppCompatButton>(R.id.changCityButton)
                    .setHint(getString(R.string.TXT_More_User_Account_Area_Title))
                findViewById<View>(R.id.addressInfoLayoutDefault).findViewById<EditText>(R.id.cityEditText)
                    .setHint(getString(R.string.TXT_More_User_Account_Area_Title))
            } else {
                findViewById<View>(R.id.addressInfoLayoutCN).findViewById<AppCompatButton>(R.id.changProvinceButton)
                    .setHint(getString(R.string.TXT_More_Account_Office_Province_Title))
                findViewById<View>(R.id.addressInfoLayoutCN).findViewById<EditText>(R.id.provinceEditText)
                    .setHint(getString(R.string.TXT_More_Account_Office_Province_Title))
                findViewById<View>(R.id.addressInfoLayoutDefault).findViewById<AppCompatButton>(R.id.changProvinceButton)
                    .setHint(getString(R.string.TXT_More_Account_Office_Province_Title))
                findViewById<View>(R.id.addressInfoLayoutDefault).findViewById<EditText>(R.id.provinceEditText)
                    .setHint(getString(R.string.TXT_More_Account_Office_Province_Title))

                findViewById<View>(R.id.addressInfoLayoutCN).findViewById<AppCompatButton>(R.id.changCityButton)
                    .setHint(getString(R.string.TXT_More_Account_Office_City_Title))
                findViewById<View>(R.id.addressInfoLayoutCN).findViewById<EditText>(R.id.cityEditText)
                    .setHint(getString(R.string.TXT_More_Account_Office_City_Title))
                findViewById<View>(R.id.addressInfoLayoutDefault).findViewById<AppCompatButton>(R.id.changCityButton)
                    .setHint(getString(R.string.TXT_More_Account_Office_City_Title))
                findViewById<View>(R.id.addressInfoLayoutDefault).findViewById<EditText>(R.id.cityEditText)
                    .setHint(getString(R.string.TXT_More_Account_Office_City_Title))
            }
        }

        // Tracks the phone country code separately from the address country. It uses the same
        // placeholder rule as the form observer, so a picker result can update the prefix without
        // a full form refresh.
        viewModel.updateCountryCodeLiveData.observe(this) { country ->
            if (country.countryCode.isEmpty()) {
                findViewById<PhoneNumberWidget>(R.id.phoneInputView).setCountryCode(getString(R.string.TXT_PROMOTION_Please_Select))
            } else {
                findViewById<PhoneNumberWidget>(R.id.phoneInputView).setCountryCode("+${country.countryCode}")
            }
        }

        // The selected province may be a plain String or a NewStateProvinceModel, in which case
        // its disPlayName is shown. Values of any other type leave the button text unchanged.
        viewModel.updateProvinceLiveData.observe(this) { obj ->
            if (obj is String) {
                findViewById<View>(R.id.addressInfoLayoutCN).findViewById<AppCompatButton>(R.id.changProvinceButton).text =
                    obj
                findViewById<View>(R.id.addressInfoLayoutDefault).findViewById<AppCompatButton>(R.id.changProvinceButton).text =
                    obj
            } else if (obj is NewStateProvinceModel) {
                findViewById<View>(R.id.addressInfoLayoutCN).findViewById<AppCompatButton>(R.id.changProvinceButton).text =
                    obj.disPlayName
                findViewById<View>(R.id.addressInfoLayoutDefault).findViewById<AppCompatButton>(R.id.changProvinceButton).text =
                    obj.disPlayName
            }
        }

        // Same rules as the province observer, applied to the city buttons of both forms.
        viewModel.updateCityLiveData.observe(this) { obj ->
            if (obj is String) {
                findViewById<View>(R.id.addressInfoLayoutCN).findViewById<AppCompatButton>(R.id.changCityButton).text =
                    obj
                findViewById<View>(R.id.addressInfoLayoutDefault).findViewById<AppCompatButton>(R.id.changCityButton).text =
                    obj
            } else if (obj is NewStateProvinceModel) {
                findViewById<View>(R.id.addressInfoLayoutCN).findViewById<AppCompatButton>(R.id.changCityButton).text =
                    obj.disPlayName
                findViewById<View>(R.id.addressInfoLayoutDefault).findViewById<AppCompatButton>(R.id.changCityButton).text =
                    obj.disPlayName
            }
        }

        viewModel.showProvinceDropDownLiveData.observe(this) { showDropDown ->
            findViewById<View>(R.id.addressInfoLayoutCN).findViewById<AppCompatButton>(R.id.changProvinceButton).visibility =
                if (showDropDown) View.VISIBLE else View.GONE
            findViewById<View>(R.id.addressInfoLayoutCN).findViewById<EditText>(R.id.provinceEditText).visibility =
                if (!showDropDown) View.VISIBLE else View.GONE

            findViewById<View>(R.id.addressInfoLayoutDefault).findViewById<AppCompatButton>(R.id.changProvinceButton).visibility =
                if (showDropDown) View.VISIBLE else View.GONE
            findViewById<View>(R.id.addressInfoLayoutDefault).findViewById<EditText>(R.id.provinceEditText).visibility =
                if (showDropDown) View.GONE else View.VISIBLE
        }

        viewModel.showCityDropDownLiveData.observe(this) { showDropDown ->
            findViewById<View>(R.id.addressInfoLayoutCN).findViewById<AppCompatButton>(R.id.changCityButton).visibility =
                if (showDropDown) View.VISIBLE else View.GONE
            findViewById<View>(R.id.addressInfoLayoutCN).findViewById<EditText>(R.id.cityEditText).visibility =
                if (!showDropDown) View.VISIBLE else View.GONE

            findViewById<View>(R.id.addressInfoLayoutDefault).findViewById<AppCompatButton>(R.id.changCityButton).visibility =
                if (showDropDown) View.VISIBLE else View.GONE
            findViewById<View>(R.id.addressInfoLayoutDefault).findViewById<EditText>(R.id.cityEditText).visibility =
                if (showDropDown) View.GONE else View.VISIBLE
        }

        viewModel.showPostCodeLiveData.observe(this) { showPostCode ->
            findViewById<View>(R.id.addressInfoLayoutCN).findViewById<EditText>(R.id.postCodeEditText).visibility =
                if (showPostCode) View.VISIBLE else View.GONE

            findViewById<View>(R.id.addressInfoLayoutDefault).findViewById<EditText>(R.id.postCodeEditText).visibility =
                if (showPostCode) View.VISIBLE else View.GONE
        }

        // Every new province list opens the picker straight away with province selection. The city
        // list below opens it in city mode.
        viewModel.provinceListLiveData.observe(this) { list ->
            showSheepDialog(items = list)
        }

        viewModel.cityListLiveData.observe(this) { list ->
            showSheepDialog(isProvince = false, items = list)
        }

        // Receives the country chosen in ChangeCountryActivity, which is launched with this same
        // key as its ChangeDataResultKey. The isChangePhoneCountryCode flag set in toChangeCountry
        // stays on the view model while this call runs.
        LiveEventBus.get(EXTRA_CHANGE_COUNTRY_GMC, Country::class.java).observe(this) {
            viewModel.onUpdateCountry(it)
        }
    }

    private fun initEvent() {
        findViewById<ThemeTextView>(R.id.learnMoreView).run {
            addTo(setOnShakeProofClickListener {
            })
        }

        findViewById<TopErrorView>(R.id.errorView).run {
            addTo(doneButton.setOnShakeProofClickListener {
                // The detail dialog opens only when the view model holds an mcSateModel, and is
                // told whether it is a critical issue. Otherwise the tap does nothing.
                viewModel.mcSateModel?.let {
                    GoogleAdErrorDialog.createDialog(this@GoogleMCPreviewActivity, it.isCriticalIssue())
                }
            })
        }

        // Switches to edit mode. It forces the phone section visible (even if the config flag hid
        // it), hides the address summary and edit button, shows the save button, and reveals
        // exactly one address form chosen by LanguageUtil.isChinese().
        findViewById<ThemeButton>(R.id.editButton).let { editButton ->
            addTo(editButton.setOnShakeProofClickListener {
                findViewById<LinearLayout>(R.id.phoneLayout).let {
                    if (it.visibility != View.VISIBLE) {
                        it.visibility = View.VISIBLE
                    }

                    // A verified phone stays read-only with the verify button. An unverified
                    // phone, or a form model that is still null, gets the editable input instead.
                    if (viewModel.formModelLiveData.value?.isVerifyPhone == true) {
                        findViewById<PhoneNumberWidget>(R.id.phoneInputView).visibility =
                            View.GONE
                        findViewById<ThemeTextView>(R.id.displayPhoneView).visibility =
                            View.VISIBLE
                        findViewById<AppCompatButton>(R.id.verifyButton).visibility =
                            View.VISIBLE
                    } else {
                        findViewById<PhoneNumberWidget>(R.id.phoneInputView).visibility =
                            View.VISIBLE
                        findViewById<ThemeTextView>(R.id.displayPhoneView).visibility =
                            View.GONE
                        findViewById<AppCompatButton>(R.id.verifyButton).visibility =
                            View.GONE
                    }
                }

                findViewById<ThemeTextView>(R.id.addressDisplayView).visibility = View.GONE

                findViewById<ThemeButton>(R.id.editButton).visibility = View.GONE

                findViewById<View>(R.id.addressInfoLayoutCN).visibility =
                    if (LanguageUtil.isChinese()) View.VISIBLE else View.GONE
                findViewById<View>(R.id.addressInfoLayoutDefault).visibility =
                    if (!LanguageUtil.isChinese()) View.VISIBLE else View.GONE

                findViewById<ThemeButton>(R.id.saveButton).visibility = View.VISIBLE

            })
        }

        // The country, province and city buttons exist in both address forms and are wired to the
        // same handlers. The user sees the same behaviour whichever form the language selects.
        findViewById<View>(R.id.addressInfoLayoutCN).findViewById<AppCompatButton>(R.id.changCountryButton).run {
            addTo(setOnShakeProofClickListener {
                toChangeCountry()
            })
        }

        findViewById<View>(R.id.addressInfoLayoutDefault).findViewById<AppCompatButton>(R.id.changCountryButton).run {
            addTo(setOnShakeProofClickListener {
                toChangeCountry()
            })
        }

        findViewById<View>(R.id.addressInfoLayoutCN).findViewById<AppCompatButton>(R.id.changProvinceButton).run {
            addTo(setOnShakeProofClickListener {
                viewModel.onChangeProvince()
            })
        }

        findViewById<View>(R.id.addressInfoLayoutDefault).findViewById<AppCompatButton>(R.id.changProvinceButton).run {
            addTo(setOnShakeProofClickListener {
                viewModel.onChangeProvince()
            })
        }

        findViewById<View>(R.id.addressInfoLayoutCN).findViewById<AppCompatButton>(R.id.changCityButton).run {
            addTo(setOnShakeProofClickListener {
                viewModel.onChangeCity()
            })
        }

        findViewById<View>(R.id.addressInfoLayoutDefault).findViewById<AppCompatButton>(R.id.changCityButton).run {
            addTo(setOnShakeProofClickListener {
                viewModel.onChangeCity()
            })
        }

        // The country button inside the phone widget opens the same picker, but flags it as a
        // phone-code change.
        findViewById<PhoneNumberWidget>(R.id.phoneInputView).changeValueButton.run {
            addTo(setOnShakeProofClickListener {
                toChangeCountry(true)
            })
        }

        findViewById<ThemeBackgroundTextView>(R.id.reImportButton).run {
            addTo(setOnShakeProofClickListener {
                viewModel.onReimportProduct()
            })
        }

        // onVerifyData throws at the first rule that fails. Its message is shown in a dialog and
        // onSave is not called, so nothing is sent until every check passes.
        findViewById<ThemeButton>(R.id.saveButton).run {
            addTo(setOnShakeProofClickListener {
                try {
                    onVerifyData().let {
                        viewModel.onSave(it)
                    }
                } catch (ex: BTThrowable) {
                    showMessageDialog(ex.message)
                }
            })
        }

        findViewById<AppCompatButton>(R.id.verifyButton).run {
            addTo(setOnShakeProofClickListener {
                // The verification menu receives the displayed phone under "PhoneNumberKey", or an
                // empty string when no form model has arrived yet.
                val phoneNumber = viewModel.formModelLiveData.value?.displayPhone ?: ""
                startActivity<GMCVerifyPhoneMenuActivity>("PhoneNumberKey" to phoneNumber)
            })
        }
    }

    /**
     * Stores the mode on the view model before launching, so the result that comes back through
     * LiveEventBus can be applied to the right value. The current country is passed as "country"
     * when one exists, and the picker is started without it otherwise.
     */
    private fun toChangeCountry(isChangePhoneCountryCode: Boolean = false) {
        viewModel.isChangePhoneCountryCode = isChangePhoneCountryCode
        if (isChangePhoneCountryCode) {
            viewModel.updateCountryCodeLiveData.value?.let { country ->
                startActivity<ChangeCountryActivity>(
                    "country" to country,
                    "isSyncSave" to false,
                    "ChangeDataResultKey" to EXTRA_CHANGE_COUNTRY_GMC
                )
            } ?: run {
                startActivity<ChangeCountryActivity>(
                    "isSyncSave" to false,
                    "ChangeDataResultKey" to EXTRA_CHANGE_COUNTRY_GMC
                )
            }
        } else {
            viewModel.updateCountryLiveData.value?.let { country ->
                startActivity<ChangeCountryActivity>(
                    "country" to country,
                    "isSyncSave" to false,
                    "ChangeDataResultKey" to EXTRA_CHANGE_COUNTRY_GMC
                )
            } ?: run {
                startActivity<ChangeCountryActivity>(
                    "isSyncSave" to false,
                    "ChangeDataResultKey" to EXTRA_CHANGE_COUNTRY_GMC
                )
            }
        }
    }

    /**
     * Builds the bottom-sheet rows from raw items. The label is the disPlayName of a
     * NewStateProvinceModel, the String itself, or empty for other types. A row is marked selected
     * when it equals the current province (or city) value.
     */
    private fun showSheepDialog(isProvince: Boolean = true, items: List<Any>) {

        DeliverySelectAreaBottomSheet().create(this,
            items.map {
                onCreateActionItem(
                    if (it is NewStateProvinceModel) {
                        it.disPlayName
                    } else if (it is String) {
                        it
                    } else {
                        ""
                    }, it == (if (isProvince) {
                        viewModel.updateProvinceLiveData.value
                    } else {
                        viewModel.updateCityLiveData.value
                    }), it
                )
            }) { item ->
            item.obj?.let {
                if (isProvince) {
                    viewModel.onUpdateProvince(it)
                } else {
                    viewModel.onUpdateCity(it)
                }
            }
        }
    }

    /**
     * Wraps one picker row and attaches the raw item as obj. Only displayName, the selected flag
     * and obj vary here; the other constructor arguments are fixed for every row.
     */
    private fun onCreateActionItem(
        displayName: String, isSelect: Boolean, obj: Any
    ): ActionItemModel {
        return ActionItemModel(displayName, null, -1, isSelect, false, true).apply {
            this.obj = obj
        }
    }

    /**
     * Gathers the edit form into the save request. Country and phone code come from view-model
     * state, province and city from the picked values, and the address lines, post code and phone
     * from the form the current language shows.
     */
    private fun onVerifyData(): HashMap<String, Any> {
        val paramsHashMap = HashMap<String, Any>()
        val countryShortName = viewModel.updateCountryLiveData.value?.countryShortName ?: ""
        // A model contributes its name rather than its disPlayName, so the saved value can differ
        // from the text on the button. A null or unknown value becomes an empty string.
        val province = viewModel.updateProvinceLiveData.value.let {
            if (it is NewStateProvinceModel) {
                it.name
            } else if (it is String) {
                it
            } else {
                ""
            }
        }
        val city = viewModel.updateCityLiveData.value.let {
            if (it is NewStateProvinceModel) {
                it.name
            } else if (it is String) {
                it
            } else {
                ""
            }
        }

        // Only the values read from the Chinese form are trimmed; the default form passes its text
        // exactly as typed.
        val postcode = if (LanguageUtil.isChinese()) {
            findViewById<View>(R.id.addressInfoLayoutCN).findViewById<EditText>(R.id.postCodeEditText).text.toString()
                .trim()
        } else {
            findViewById<View>(R.id.addressInfoLayoutDefault).findViewById<EditText>(R.id.postCodeEditText).text.toString()
        }

        val address1 = if (LanguageUtil.isChinese()) {
            findViewById<View>(R.id.addressInfoLayoutCN).findViewById<EditText>(R.id.address1EditText).text.toString()
                .trim()
        } else {
            findViewById<View>(R.id.addressInfoLayoutDefault).findViewById<EditText>(R.id.address1EditText).text.toString()
        }

        val address2 = if (LanguageUtil.isChinese()) {
            findViewById<View>(R.id.addressInfoLayoutCN).findViewById<EditText>(R.id.address2EditText).text.toString()
                .trim()
        } else {
            findViewById<View>(R.id.addressInfoLayoutDefault).findViewById<EditText>(R.id.address2EditText).text.toString()
        }

        val countryCode = viewModel.updateCountryCodeLiveData.value?.countryCode ?: ""

        // Whitespace around the phone number is trimmed. A null input becomes an empty string so
        // the length check below still runs.
        val phone = findViewById<PhoneNumberWidget>(R.id.phoneInputView).getInputText()?.trim()?.toString() ?: ""

        // Enterprise users skip every address check. The phone country code and phone length
        // checks below apply to all users.
        val isEnterpriseUser = App.me.isEnterpriseUser()

        // region check
        if (!isEnterpriseUser) {
            // 不是企业帐号的时候才进行验证
            if (countryShortName.isEmpty()) {
                // Checks run in a fixed order (country, province, city, post code, address), so
                // the user sees one message at a time for the first missing field.
                throw BTThrowable(getString(R.string.TXT_More_Account_Office_Country_Hint))
            }
            if (province.isEmpty()) {
                // Each message matches the kind of input in use, "select" wording for a dropdown
                // and "input" wording for free text, with district wording when the country isHK.
                if (viewModel.showProvinceDropDownLiveData.value == true) {
                    if (viewModel.updateCountryLiveData.value?.isHK() == true) {
                        throw BTThrowable(getString(R.string.TXT_More_User_Account_Select_Districts_Hint))
                    } else {
                        throw BTThrowable(getString(R.string.TXT_More_Account_Office_Province_Hint))
                    }

                } else {
                    if (viewModel.updateCountryLiveData.value?.isHK() == true) {
                        throw BTThrowable(getString(R.string.TXT_More_User_Account_Input_Districts_Hint))
                    } else {
                        throw BTThrowable(getString(R.string.TXT_More_Account_Office_Province_Input_Hint))
                    }
                }
            }

            if (city.isEmpty()) {
                if (viewModel.showCityDropDownLiveData.value == true) {
                    if (viewModel.updateCountryLiveData.value?.isHK() == true) {
                        throw BTThrowable(getString(R.string.TXT_More_User_Account_Select_Area_Hint))
                    } else {
                        throw BTThrowable(getString(R.string.TXT_More_Account_Office_City_Hint))
                    }
                } else {
                    if (viewModel.updateCountryLiveData.value?.isHK() == true) {
                        throw BTThrowable(getString(R.string.TXT_More_User_Account_Input_Area_Hint))
                    } else {
                        throw BTThrowable(getString(R.string.TXT_More_Account_Office_City_Input_Hint))
                    }
                }
            }

            // A post code is required only when showPostCode is true. A null flag counts as not
            // required.
            if (viewModel.showPostCodeLiveData.value == true) {
                if (postcode.isEmpty()) {
                    throw BTThrowable(getString(R.string.TXT_More_Account_Office_Post_Code_Hint))
                }
            }

            // One of the two address lines is enough. The check fails only when both are empty.
            if (address1.isEmpty() && address2.isEmpty()) {
                throw BTThrowable(getString(R.string.TXT_More_Account_Office_Address_One_Hint))
            }
        }

        if (countryCode.isEmpty()) {
            throw BTThrowable(getString(R.string.TXT_APP_Check_Country_Code_Hint))
        }
        // The limit counts characters after trimming, e.g. "1234567" fails and "12345678" passes.
        if (phone.isEmpty() || phone.length < 8) {
            throw BTThrowable(getString(R.string.TXT_PHONE_Length_Restriction))
        }
        // endregion

        paramsHashMap.put(
            "internal_address", "$address1" + if (address2.isEmpty()) "" else "\n$address2"
        )
        // The zip code key is sent only when a post code was entered. City, state and country keys
        // are always sent, even when empty for enterprise users.
        if (postcode.isNotEmpty()) {
            paramsHashMap.put("internal_zip_code", postcode)
        }
        paramsHashMap.put("internal_city", city)
        paramsHashMap.put("internal_state", province)
        paramsHashMap.put("iso3166_1_alpha_2", countryShortName)
        // Phone and country code are sent only when the form model says the phone is not verified.
        // A verified phone, or a null form model, leaves both keys out.
        if (viewModel.formModelLiveData.value?.isVerifyPhone == false) {

            paramsHashMap.put("phone", phone)
            paramsHashMap.put("country_code", countryCode)
        }
        return paramsHashMap
    }

    companion object {
        /**
         * The key is shared by the picker launch in toChangeCountry and the LiveEventBus
         * subscription in initCommon. Changing one without the other stops country results from
         * arriving.
         */
        const val EXTRA_CHANGE_COUNTRY_GMC = "EXTRA_CHANGE_COUNTRY_GMC"
    }
}
