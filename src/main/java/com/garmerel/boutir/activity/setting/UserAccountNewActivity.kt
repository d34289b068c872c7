/*
 * A profile-editing screen for a user's name, phone number and postal address. The address is
 * shown in one of two parallel layouts: addressInfoLayoutCN when LanguageUtil.isChinese() is true,
 * and addressInfoLayoutDefault otherwise. Every update is written to both layouts, so whichever
 * one is visible stays current. UserAccountNewViewModel holds the form state: this activity
 * observes its LiveData to fill fields, switch dropdowns against free-text inputs and open picker
 * sheets, and it forwards taps back to it. Country choices go out to ChangeCountryActivity and
 * come back on a LiveEventBus channel. Saving runs onVerifyData, which reads the visible layout
 * and throws BTThrowable on the first missing field, and then viewModel.onSave; a SuccessAndBack
 * status closes the screen.
 */
package com.garmerel.boutir.activity.setting

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.core.view.isVisible
import com.jeremyliao.liveeventbus.LiveEventBus
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.launch.country.ChangeCountryActivity
import com.garmerel.boutir.activity.launch.country.models.Country
import com.garmerel.boutir.activity.launch.country.models.NewStateProvinceModel
import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import com.garmerel.boutir.activity.store.deliveryPayment.widget.DeliverySelectAreaBottomSheet
import com.garmerel.boutir.activity.store.refreshLocalHomePageKey
import com.garmerel.boutir.activity.viewmodels.UserAccountNewViewModel
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.ConfigManager
import com.garmerel.boutir.manager.isEnableGMCVerifyPhoneInfo
import com.garmerel.boutir.utils.BTThrowable
import com.garmerel.boutir.utils.LanguageUtil
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.utils.showConfirmDialog
import com.garmerel.boutir.widget.NToolbar
import com.garmerel.boutir.widget.PhoneNumberWidget
import com.garmerel.boutir.widget.commonBottomSheet.ActionItemModel
import com.garmerel.boutir.widget.custom.InfoEditTextView
import com.garmerel.boutir.widget.custom.InfoTextView
import com.garmerel.boutir.widget.theme.ThemeTextView
import org.jetbrains.anko.startActivity
import org.koin.androidx.viewmodel.ext.android.viewModel

class UserAccountNewActivity : BasicActivity() {
    companion object{
        /**
         * The same string is both the LiveEventBus channel observed in initCommon and the
         * ChangeDataResultKey extra handed to ChangeCountryActivity. Both uses must agree, or the
         * chosen Country never reaches viewModel.onUpdateCountry.
         */
        const val EXTRA_CHANGE_COUNTRY_USER_ACCOUNT = "EXTRA_CHANGE_COUNTRY_USER_ACCOUNT"
    }
    private val viewModel: UserAccountNewViewModel by viewModel()
    /**
     * Read once when the activity is constructed, so a config change during the screen's life is
     * not picked up. It decides whether the address section is shown (set last in the form
     * observer) and whether onVerifyData checks and sends the address fields at all.
     */
    private val isShowNewUI= ConfigManager.shared.isEnableGMCVerifyPhoneInfo()
    override fun setLayout(): Int? = R.layout.activity_user_account

    /**
     * Observers are registered before the click handlers, so LiveData already emitted by the view
     * model reaches the views before the user can act.
     */
    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }

    /**
     * The system back gesture goes through the same unsaved-changes check as the toolbar's left
     * icon, instead of closing directly.
     */
    override fun onBackPressed() {
        confirmBack()
    }

    /**
     * Both address layouts are styled and kept in sync even though only one is visible. The
     * language check here must match the one in isNeedToSave and onVerifyData, which read from the
     * visible layout only.
     */
    private fun initCommon() {
       findViewById<View>(R.id.addressInfoLayoutCN).isVisible = LanguageUtil.isChinese()
       findViewById<View>(R.id.addressInfoLayoutDefault).isVisible = !LanguageUtil.isChinese()
        findViewById<View>(R.id.addressInfoLayoutCN).findViewById<AppCompatButton>(R.id.changCountryButton).setBackgroundResource(R.drawable.bg_border_grey_2_radius)
        findViewById<View>(R.id.addressInfoLayoutCN).findViewById<AppCompatButton>(R.id.changProvinceButton).setBackgroundResource(R.drawable.bg_border_grey_2_radius)
        findViewById<View>(R.id.addressInfoLayoutCN).findViewById<AppCompatButton>(R.id.changCityButton).setBackgroundResource(R.drawable.bg_border_grey_2_radius)
        findViewById<View>(R.id.addressInfoLayoutDefault).findViewById<AppCompatButton>(R.id.changCountryButton).setBackgroundResource(R.drawable.bg_border_grey_2_radius)
        findViewById<View>(R.id.addressInfoLayoutDefault).findViewById<AppCompatButton>(R.id.changProvinceButton).setBackgroundResource(R.drawable.bg_border_grey_2_radius)
        findViewById<View>(R.id.addressInfoLayoutDefault).findViewById<AppCompatButton>(R.id.changCityButton).setBackgroundResource(R.drawable.bg_border_grey_2_radius)


        // Loading hides the keyboard before the spinner appears. Every non-loading status hides
        // the spinner, including unknown ones in the else branch, so no status leaves it stuck on
        // screen.
        viewModel.loadingStatus.observe(this) {
            when (it) {
                is OutputProtocolType.Loading -> {
                    hideKB()
                    showLoading()
                }
                is OutputProtocolType.Failure -> {
                    hideLoading()
                    if (it.throwable is BTThrowable) {
                        // A BTThrowable with messageId -100 is not shown with its own text.
                        // Instead a province prompt is shown, worded as a district prompt when the
                        // current country isHK. Any other BTThrowable shows its message as is.
                        if ((it.throwable as? BTThrowable)?.messageId==-100) {
                            if (viewModel.updateCountryLiveData.value?.isHK() == true) {
                                showMessageDialog(getString(R.string.TXT_More_User_Account_Select_Districts_Hint))
                            } else {
                                showMessageDialog(getString(R.string.TXT_More_Account_Office_Province_Hint))
                            }

                        } else {
                            showMessageDialog((it.throwable as BTThrowable).message)
                        }
                    } else {
                        // A non-BTThrowable whose message is null shows no dialog; only the
                        // spinner is hidden.
                        it.throwable.message?.let { showMessageDialog(it) }
                    }
                }
                is OutputProtocolType.SuccessAndBack -> {
                    hideLoading()
                    // The refresh flag is posted before finish so that listeners on
                    // refreshLocalHomePageKey learn about the saved change even after this screen
                    // is gone.
                    LiveEventBus.get(refreshLocalHomePageKey, Boolean::class.java).post(true)
                    finish()
                }
                else -> {
                    hideLoading()
                }
            }
        }

        // Fills both layouts from one snapshot of the form. The same snapshot is later the
        // baseline that isNeedToSave compares against, so fields written here define what counts
        // as "unchanged".
        viewModel.formModelLiveData.observe(this) {
            findViewById<LinearLayout>(R.id.addressInfoLayout).isVisible = it.showAddressInfo
            findViewById<InfoTextView>(R.id.changePwView).isVisible = it.showChangePwd
            findViewById<ThemeTextView>(R.id.boutirHintView).isVisible = it.showAddressInfo
            findViewById<InfoEditTextView>(R.id.usernameView).setContent(it.userName)
            findViewById<View>(R.id.addressInfoLayoutCN).findViewById<AppCompatButton>(R.id.changCountryButton).text = it.country
            findViewById<View>(R.id.addressInfoLayoutDefault).findViewById<AppCompatButton>(R.id.changCountryButton).text = it.country
            findViewById<View>(R.id.addressInfoLayoutCN).findViewById<AppCompatButton>(R.id.changProvinceButton).text = it.province
            findViewById<View>(R.id.addressInfoLayoutDefault).findViewById<AppCompatButton>(R.id.changProvinceButton).text = it.province
            findViewById<View>(R.id.addressInfoLayoutCN).findViewById<AppCompatButton>(R.id.changCityButton).text = it.city
            findViewById<View>(R.id.addressInfoLayoutDefault).findViewById<AppCompatButton>(R.id.changCityButton).text = it.city

            // Province is written to both the dropdown button and the edit text.
            // showProvinceDropdown then makes exactly one of the two visible (the button's
            // visibility is set a few lines below), so the shown value is right in either mode.
            findViewById<View>(R.id.addressInfoLayoutCN).findViewById<EditText>(R.id.provinceEditText).setText(it.province)
            findViewById<View>(R.id.addressInfoLayoutCN).findViewById<EditText>(R.id.provinceEditText).isVisible = !it.showProvinceDropdown

            findViewById<View>(R.id.addressInfoLayoutDefault).findViewById<EditText>(R.id.provinceEditText).setText(it.province)
            findViewById<View>(R.id.addressInfoLayoutDefault).findViewById<EditText>(R.id.provinceEditText).isVisible = !it.showProvinceDropdown

            findViewById<View>(R.id.addressInfoLayoutCN).findViewById<EditText>(R.id.cityEditText).setText(it.city)
            findViewById<View>(R.id.addressInfoLayoutCN).findViewById<EditText>(R.id.cityEditText).isVisible = !it.showCityDropdown
            findViewById<View>(R.id.addressInfoLayoutDefault).findViewById<EditText>(R.id.cityEditText).setText(it.city)
            findViewById<View>(R.id.addressInfoLayoutDefault).findViewById<EditText>(R.id.cityEditText).isVisible = !it.showCityDropdown

            // The post code text is filled even when showPostCode hides the field. This keeps the
            // value in place if the field is shown later.
            findViewById<View>(R.id.addressInfoLayoutCN).findViewById<EditText>(R.id.postCodeEditText).setText(it.postCode)
            findViewById<View>(R.id.addressInfoLayoutDefault).findViewById<EditText>(R.id.postCodeEditText).setText(it.postCode)
            findViewById<View>(R.id.addressInfoLayoutCN).findViewById<EditText>(R.id.postCodeEditText).isVisible = it.showPostCode
            findViewById<View>(R.id.addressInfoLayoutDefault).findViewById<EditText>(R.id.postCodeEditText).isVisible = it.showPostCode

            findViewById<View>(R.id.addressInfoLayoutCN).findViewById<EditText>(R.id.address1EditText).setText(it.address1)
            findViewById<View>(R.id.addressInfoLayoutDefault).findViewById<EditText>(R.id.address1EditText).setText(it.address1)
            findViewById<View>(R.id.addressInfoLayoutCN).findViewById<EditText>(R.id.address2EditText).setText(it.address2)
            findViewById<View>(R.id.addressInfoLayoutDefault).findViewById<EditText>(R.id.address2EditText).setText(it.address2)
            findViewById<View>(R.id.addressInfoLayoutCN).findViewById<AppCompatButton>(R.id.changProvinceButton).isVisible = it.showProvinceDropdown

            findViewById<View>(R.id.addressInfoLayoutDefault).findViewById<AppCompatButton>(R.id.changProvinceButton).isVisible = it.showProvinceDropdown
            // An empty code shows the "please select" text. Otherwise a plus sign is prefixed, so
            // a countryCode of "44" is displayed as "+44". The updateCountryCodeLiveData observer
            // applies the same rule.
            if (it.countryCode.isEmpty()) {
                findViewById<PhoneNumberWidget>(R.id.phoneNumberView).setCountryCode(getString(R.string.TXT_PROMOTION_Please_Select))
            } else {
                findViewById<PhoneNumberWidget>(R.id.phoneNumberView).setCountryCode("+" + it.countryCode)
            }
            findViewById<PhoneNumberWidget>(R.id.phoneNumberView).setInputText(it.phone)
            // This runs after the showAddressInfo assignment at the top of this observer, so the
            // address section's visibility ends up following isShowNewUI alone.
            findViewById<LinearLayout>(R.id.addressInfoLayout).isVisible = isShowNewUI
            findViewById<ThemeTextView>(R.id.addressTitleLabel).isVisible = isShowNewUI
            findViewById<PhoneNumberWidget>(R.id.phoneNumberView).setVisibleChangeDataView(isShowNewUI)
            // Once the phone is verified, the widget is disabled. onVerifyData then leaves both
            // phone and country_code out of the saved map.
            findViewById<PhoneNumberWidget>(R.id.phoneNumberView).isEnabled(!it.isVerifyPhone)
        }

        // Only the hint texts change with the country. A country that isHK gets district/area
        // wording, and any other country gets province/city wording. The same texts go on the
        // dropdown buttons and the edit texts in both layouts.
        viewModel.updateCountryLiveData.observe(this) {
            findViewById<View>(R.id.addressInfoLayoutCN).findViewById<AppCompatButton>(R.id.changCountryButton).text = it.getDisplayName()
            findViewById<View>(R.id.addressInfoLayoutDefault).findViewById<AppCompatButton>(R.id.changCountryButton).text = it.getDisplayName()
            if (it.isHK()) {
                findViewById<View>(R.id.addressInfoLayoutCN).findViewById<AppCompatButton>(R.id.changProvinceButton).hint = getString(
                    R.string.TXT_More_User_Account_Districts_Title)
                findViewById<View>(R.id.addressInfoLayoutCN).findViewById<EditText>(R.id.provinceEditText).hint = getString(R.string.TXT_More_User_Account_Districts_Title)
                findViewById<View>(R.id.addressInfoLayoutDefault).findViewById<AppCompatButton>(R.id.changProvinceButton).hint = getString(
                    R.string.TXT_More_User_Account_Districts_Title)
                findViewById<View>(R.id.addressInfoLayoutDefault).findViewById<EditText>(R.id.provinceEditText).hint = getString(R.string.TXT_More_User_Account_Districts_Title)

                findViewById<View>(R.id.addressInfoLayoutCN).findViewById<AppCompatButton>(R.id.changCityButton).hint = getString(R.string.TXT_More_User_Account_Area_Title)
                findViewById<View>(R.id.addressInfoLayoutCN).findViewById<EditText>(R.id.cityEditText).hint = getString(R.string.TXT_More_User_Account_Area_Title)
                findViewById<View>(R.id.addressInfoLayoutDefault).findViewById<AppCompatButton>(R.id.changCityButton).hint = getString(
                    R.string.TXT_More_User_Account_Area_Title)
                findViewById<View>(R.id.addressInfoLayoutDefault).findViewById<EditText>(R.id.cityEditText).hint = getString(R.string.TXT_More_User_Account_Area_Title)
            } else {
                findViewById<View>(R.id.addressInfoLayoutCN).findViewById<AppCompatButton>(R.id.changProvinceButton).hint = getString(
                    R.string.TXT_More_Account_Office_Province_Title)
                findViewById<View>(R.id.addressInfoLayoutCN).findViewById<EditText>(R.id.provinceEditText).hint = getString(
                    R.string.TXT_More_Account_Office_Province_Title)
                findViewById<View>(R.id.addressInfoLayoutDefault).findViewById<AppCompatButton>(R.id.changProvinceButton).hint = getString(
                    R.string.TXT_More_Account_Office_Province_Title)
                findViewById<View>(R.id.addressInfoLayoutDefault).findViewById<EditText>(R.id.provinceEditText).hint = getString(
                    R.string.TXT_More_Account_Office_Province_Title)

                findViewById<View>(R.id.addressInfoLayoutCN).findViewById<AppCompatButton>(R.id.changCityButton).hint = getString(
                    R.string.TXT_More_Account_Office_City_Title)
                findViewById<View>(R.id.addressInfoLayoutCN).findViewById<EditText>(R.id.cityEditText).hint = getString(
                    R.string.TXT_More_Account_Office_City_Title)
                findViewById<View>(R.id.addressInfoLayoutDefault).findViewById<AppCompatButton>(R.id.changCityButton).hint = getString(
                    R.string.TXT_More_Account_Office_City_Title)
                findViewById<View>(R.id.addressInfoLayoutDefault).findViewById<EditText>(R.id.cityEditText).hint = getString(
                    R.string.TXT_More_Account_Office_City_Title)
            }
        }

        // The dialing code is tracked apart from the address country. It is the value read by
        // isNeedToSave and onVerifyData, and it is the Country passed to ChangeCountryActivity
        // when the phone's change button is tapped.
        viewModel.updateCountryCodeLiveData.observe(this) {
            if (it.countryCode.isEmpty()) {
                findViewById<PhoneNumberWidget>(R.id.phoneNumberView).setCountryCode(getString(R.string.TXT_PROMOTION_Please_Select))
            } else {
                findViewById<PhoneNumberWidget>(R.id.phoneNumberView).setCountryCode("+" + it.countryCode)
            }
        }

        // The value is untyped. A String shows as itself, and a NewStateProvinceModel shows its
        // disPlayName. Any other type leaves the buttons unchanged. isNeedToSave and onVerifyData
        // read the model's name instead, so the displayed and the saved text can differ.
        viewModel.updateProvinceLiveData.observe(this) {
            when (it) {
                is String -> {
                    findViewById<View>(R.id.addressInfoLayoutCN).findViewById<AppCompatButton>(R.id.changProvinceButton).text = it
                    findViewById<View>(R.id.addressInfoLayoutDefault).findViewById<AppCompatButton>(R.id.changProvinceButton).text = it
                }
                is NewStateProvinceModel -> {
                    findViewById<View>(R.id.addressInfoLayoutCN).findViewById<AppCompatButton>(R.id.changProvinceButton).text = it.disPlayName
                    findViewById<View>(R.id.addressInfoLayoutDefault).findViewById<AppCompatButton>(R.id.changProvinceButton).text = it.disPlayName
                }
            }
        }

        // Same String or NewStateProvinceModel handling as for the province, applied to the city
        // buttons.
        viewModel.updateCityLiveData.observe(this) {
            when (it) {
                is String -> {
                    findViewById<View>(R.id.addressInfoLayoutCN).findViewById<AppCompatButton>(R.id.changCityButton).text = it
                    findViewById<View>(R.id.addressInfoLayoutDefault).findViewById<AppCompatButton>(R.id.changCityButton).text = it
                }
                is NewStateProvinceModel -> {
                    findViewById<View>(R.id.addressInfoLayoutCN).findViewById<AppCompatButton>(R.id.changCityButton).text = it.disPlayName
                    findViewById<View>(R.id.addressInfoLayoutDefault).findViewById<AppCompatButton>(R.id.changCityButton).text = it.disPlayName
                }
            }
        }

        // The dropdown button and the free-text field are mutually exclusive. When true, the value
        // must be picked from a list. When false, it is typed. onVerifyData chooses its "select"
        // or "input" error wording from this same value.
        viewModel.showProvinceDropDownLiveData.observe(this) {
            this.findViewById<View>(R.id.addressInfoLayoutCN).findViewById<AppCompatButton>(R.id.changProvinceButton).isVisible = it
            this.findViewById<View>(R.id.addressInfoLayoutCN).findViewById<EditText>(R.id.provinceEditText).isVisible = !it
            this.findViewById<View>(R.id.addressInfoLayoutDefault).findViewById<AppCompatButton>(R.id.changProvinceButton).isVisible = it
            this.findViewById<View>(R.id.addressInfoLayoutDefault).findViewById<EditText>(R.id.provinceEditText).isVisible = !it
        }

        // Same button or text swap as for the province, for the city field in both layouts.
        viewModel.showCityDropDownLiveData.observe(this) {
            this.findViewById<View>(R.id.addressInfoLayoutCN).findViewById<AppCompatButton>(R.id.changCityButton).isVisible = it
            this.findViewById<View>(R.id.addressInfoLayoutCN).findViewById<EditText>(R.id.cityEditText).isVisible = !it
            this.findViewById<View>(R.id.addressInfoLayoutDefault).findViewById<AppCompatButton>(R.id.changCityButton).isVisible = it
            this.findViewById<View>(R.id.addressInfoLayoutDefault).findViewById<EditText>(R.id.cityEditText).isVisible = !it
        }

        // Controls the post code field only. onVerifyData requires a post code just while this
        // value is true.
        viewModel.showPostCodeLiveData.observe(this) {
            this.findViewById<View>(R.id.addressInfoLayoutCN).findViewById<EditText>(R.id.postCodeEditText).isVisible = it
            this.findViewById<View>(R.id.addressInfoLayoutDefault).findViewById<EditText>(R.id.postCodeEditText).isVisible = it
        }

        // A new province list opens the picker sheet in province mode. The city list below passes
        // false, so the picked item goes to onUpdateCity instead.
        viewModel.provinceListLiveData.observe(this) {
            showSheepDialog(items = it)
        }

        viewModel.cityListLiveData.observe(this) {
            showSheepDialog(false,it)
        }
        // The observer is bound to this activity's lifecycle. A Country posted while the activity
        // is in the background is passed to onUpdateCountry, which must decide from
        // isChangeCountryCode whether it is the address country or the phone code.
        LiveEventBus.get(EXTRA_CHANGE_COUNTRY_USER_ACCOUNT, Country::class.java).observe(this) {
            viewModel.onUpdateCountry(it)
        }


    }

    private fun initEvent() {
        addTo(findViewById<NToolbar>(R.id.toolbar).leftIconView.setOnShakeProofClickListener { confirmBack() })
        // Saving validates first. A BTThrowable from onVerifyData is shown as a dialog, and onSave
        // is not called, so nothing reaches the view model until every check passes.
        addTo(findViewById<NToolbar>(R.id.toolbar).rightTextView.setOnShakeProofClickListener {
            try {
                val map = onVerifyData()
                viewModel.onSave(map)
            } catch (it: BTThrowable) {
                showMessageDialog(it.message)
            }
        })
        addTo(this.findViewById<InfoTextView>(R.id.changePwView).setOnShakeProofClickListener {
            startActivity<ChangePasswordActivity>()
        })

        // The country buttons in both layouts and the phone widget's change button all lead to
        // toChangeCountry. Only the phone button passes true.
        addTo(findViewById<View>(R.id.addressInfoLayoutCN).findViewById<AppCompatButton>(R.id.changCountryButton).setOnShakeProofClickListener { toChangeCountry() })
        addTo(findViewById<View>(R.id.addressInfoLayoutDefault).findViewById<AppCompatButton>(R.id.changCountryButton).setOnShakeProofClickListener { toChangeCountry() })
        addTo(findViewById<View>(R.id.addressInfoLayoutCN).findViewById<AppCompatButton>(R.id.changProvinceButton).setOnShakeProofClickListener {
            viewModel.onChangeProvince()
        })
        addTo(findViewById<View>(R.id.addressInfoLayoutDefault).findViewById<AppCompatButton>(R.id.changProvinceButton).setOnShakeProofClickListener {
            viewModel.onChangeProvince()
        })

        addTo(findViewById<View>(R.id.addressInfoLayoutCN).findViewById<AppCompatButton>(R.id.changCityButton).setOnShakeProofClickListener {
            viewModel.onChangeCity()
        })

        addTo(findViewById<View>(R.id.addressInfoLayoutDefault).findViewById<AppCompatButton>(R.id.changCityButton).setOnShakeProofClickListener {
            viewModel.onChangeCity()
        })

        addTo(findViewById<PhoneNumberWidget>(R.id.phoneNumberView).changeValueButton.setOnShakeProofClickListener { toChangeCountry(true) })
    }

    /**
     * The flag is stored on the view model before launching. The picked Country comes back on the
     * single EXTRA_CHANGE_COUNTRY_USER_ACCOUNT channel whichever button was tapped, and this flag
     * is all that tells the two requests apart.
     */
    private fun toChangeCountry(isChangePhoneCountryCode: Boolean = false) {
        viewModel.isChangeCountryCode = isChangePhoneCountryCode
        // The current selection for the matching purpose is passed as the "country" extra when one
        // exists. With no selection yet, the activity is started without it.
        val country =
            if (isChangePhoneCountryCode) viewModel.updateCountryCodeLiveData.value
            else viewModel.updateCountryLiveData.value
        country?.let {
            startActivity<ChangeCountryActivity>("country" to it, "isSyncSave" to false, "ChangeDataResultKey" to EXTRA_CHANGE_COUNTRY_USER_ACCOUNT)
        } ?: run {
            startActivity<ChangeCountryActivity>("isSyncSave" to false, "ChangeDataResultKey" to EXTRA_CHANGE_COUNTRY_USER_ACCOUNT)
        }
    }

    /**
     * Each item's label is its disPlayName for a NewStateProvinceModel, the text itself for a
     * String, and empty otherwise. An item is marked selected when it equals the current province
     * or city value. So a typed String matches only an identical String entry. Tapping an item
     * whose obj is set forwards that original item to the view model.
     */
    private fun showSheepDialog(isProvince: Boolean = true, items: List<Any>) {
        DeliverySelectAreaBottomSheet().create(this, items.map { onCreateActionItem(if (it is NewStateProvinceModel) it.disPlayName
        else if (it is String) it else "" , it == (if (isProvince) viewModel.updateProvinceLiveData.value else viewModel.updateCityLiveData.value) , it) }){
            it.obj?.let { stateProvinceModel ->
                if(isProvince){
                    viewModel.onUpdateProvince(stateProvinceModel)
                }else{
                    viewModel.onUpdateCity(stateProvinceModel)
                }
            }
        }
    }
    /**
     * The original list item is kept in obj, so the sheet's click callback gets back the same
     * object that onUpdateProvince or onUpdateCity expect.
     */
    private fun onCreateActionItem(displayName: String, isSelect: Boolean, obj: Any) = ActionItemModel(displayName,null,-1,isSelect,false,true,0).apply {
        this.obj = obj
    }

    /**
     * With no changes, the screen closes at once. With changes, confirming validates and saves.
     * The screen then closes only through the SuccessAndBack status, so a validation or server
     * error keeps the user here. A false result from the dialog takes no action in this handler.
     */
    private fun confirmBack() {
        if (isNeedToSave()) {
            showConfirmDialog(getString(R.string.TXT_STORE_Save_Before_Back), true) { isOK ->
                if (isOK) {
                    try {
                        val map = onVerifyData()
                        viewModel.onSave(map)
                    } catch (it: BTThrowable) {
                        showMessageDialog(it.message)
                    }
                }
            }

        } else {
            finish()
        }
    }

    /**
     * Rebuilds the current values the same way onVerifyData does and compares each one with the
     * formModelLiveData snapshot. Any single difference, even whitespace, counts as a change.
     */
    private fun isNeedToSave(): Boolean {
        val userName = findViewById<InfoEditTextView>(R.id.usernameView).content.trim()
        // The country is compared by display name against oldData.country, while province and city
        // are compared by the model's name. The snapshot has to be in the matching forms, or an
        // untouched form reports a change.
        val country = viewModel.updateCountryLiveData.value?.getDisplayName() ?: ""
        val province = when (val data = viewModel.updateProvinceLiveData.value) {
            is String -> data
            is NewStateProvinceModel -> data.name
            else -> ""
        }
        val city = when (val data = viewModel.updateCityLiveData.value) {
            is String -> data
            is NewStateProvinceModel -> data.name
            else -> ""
        }
        // Only the Chinese layout is trimmed here. For example, a default-layout post code "12345
        // " differs from a stored "12345" and so triggers the save prompt.
        val postCode =
            if (LanguageUtil.isChinese()) findViewById<View>(R.id.addressInfoLayoutCN).findViewById<EditText>(R.id.postCodeEditText).text.toString().trim() else findViewById<View>(R.id.addressInfoLayoutDefault).findViewById<EditText>(R.id.postCodeEditText).text.toString()
        val address1 =
            if (LanguageUtil.isChinese()) findViewById<View>(R.id.addressInfoLayoutCN).findViewById<EditText>(R.id.address1EditText).text.toString()
                .trim() else findViewById<View>(R.id.addressInfoLayoutDefault).findViewById<EditText>(R.id.address1EditText).text.toString()
        val address2 =
            if (LanguageUtil.isChinese()) findViewById<View>(R.id.addressInfoLayoutCN).findViewById<EditText>(R.id.address2EditText).text.toString()
                .trim() else findViewById<View>(R.id.addressInfoLayoutDefault).findViewById<EditText>(R.id.address2EditText).text.toString()
        val countryCode = viewModel.updateCountryCodeLiveData.value?.countryCode ?: ""
        val phone = findViewById<PhoneNumberWidget>(R.id.phoneNumberView).getInputText()?.trim()?.toString() ?: ""
        // Assumes the form snapshot has already been emitted. The !! throws if back is pressed
        // before formModelLiveData holds a value.
        val oldData = viewModel.formModelLiveData.value!!
        return userName != oldData.userName ||
                country != oldData.country ||
                province != oldData.province ||
                city != oldData.city ||
                postCode != oldData.postCode ||
                address2 != oldData.address2 ||
                address1 != oldData.address1 ||
                countryCode != oldData.countryCode ||
                (phone != oldData.phone)
    }

    /**
     * Builds the save payload from the same sources as isNeedToSave. Checks run in a fixed order
     * and the first failure throws, so the user sees one message at a time: country, province,
     * city, post code, address, dialing code, then phone length.
     */
    @Throws(BTThrowable::class)
    private fun onVerifyData(): HashMap<String, Any> {
        val fullName = findViewById<InfoEditTextView>(R.id.usernameView).content.trim()
        val countryShortName = viewModel.updateCountryLiveData.value?.countryShortName ?: ""
        val province = when (val data = viewModel.updateProvinceLiveData.value) {
            is String -> data
            is NewStateProvinceModel -> data.name
            else -> ""
        }
        val city = when (val data = viewModel.updateCityLiveData.value) {
            is String -> data
            is NewStateProvinceModel -> data.name
            else -> ""
        }
        val postCode =
            if (LanguageUtil.isChinese()) findViewById<View>(R.id.addressInfoLayoutCN).findViewById<EditText>(R.id.postCodeEditText).text.toString().trim() else findViewById<View>(R.id.addressInfoLayoutDefault).findViewById<EditText>(R.id.postCodeEditText).text.toString()
        val address1 =
            if (LanguageUtil.isChinese()) findViewById<View>(R.id.addressInfoLayoutCN).findViewById<EditText>(R.id.address1EditText).text.toString()
                .trim() else findViewById<View>(R.id.addressInfoLayoutDefault).findViewById<EditText>(R.id.address1EditText).text.toString()
        val address2 =
            if (LanguageUtil.isChinese()) findViewById<View>(R.id.addressInfoLayoutCN).findViewById<EditText>(R.id.address2EditText).text.toString()
                .trim() else findViewById<View>(R.id.addressInfoLayoutDefault).findViewById<EditText>(R.id.address2EditText).text.toString()
        val countryCode = viewModel.updateCountryCodeLiveData.value?.countryCode ?: ""
        val phone = findViewById<PhoneNumberWidget>(R.id.phoneNumberView).getInputText()?.trim()?.toString() ?: ""
        return hashMapOf<String, Any>().apply {
            // Address checks and address keys apply only to non-enterprise users with isShowNewUI
            // on. Everyone else is checked only on phone length, and sends full_name and possibly
            // phone.
            if (!App.me.isEnterpriseUser() && isShowNewUI){
                if (countryShortName.isEmpty()) {
                    throw BTThrowable(getString(R.string.TXT_More_Account_Office_Country_Hint))
                }
                // The message is chosen from two facts. Dropdown mode gets "select" wording, and
                // text mode gets "input" wording. Within each, an isHK country gets district
                // wording instead of province wording.
                if(province.isEmpty()){
                    if(viewModel.showProvinceDropDownLiveData.value == true){
                        if(viewModel.updateCountryLiveData.value?.isHK() == true){
                            throw BTThrowable(getString(R.string.TXT_More_User_Account_Select_Districts_Hint))
                        }
                        throw BTThrowable(getString(R.string.TXT_More_Account_Office_Province_Hint))
                    }else{
                        if(viewModel.updateCountryLiveData.value?.isHK() == true){
                            throw BTThrowable(getString(R.string.TXT_More_User_Account_Input_Districts_Hint))
                        }
                        throw BTThrowable(getString(R.string.TXT_More_Account_Office_Province_Input_Hint))
                    }

                }
                if(city.isEmpty()){
                    if(viewModel.showCityDropDownLiveData.value == true){
                        if(viewModel.updateCountryLiveData.value?.isHK() == true){
                            throw BTThrowable(getString(R.string.TXT_More_User_Account_Select_Area_Hint))
                        }
                        throw BTThrowable(getString(R.string.TXT_More_Account_Office_City_Hint))
                    }else{
                        if(viewModel.updateCountryLiveData.value?.isHK() == true){
                            throw BTThrowable(getString(R.string.TXT_More_User_Account_Input_Area_Hint))
                        }
                        throw BTThrowable(getString(R.string.TXT_More_Account_Office_City_Input_Hint))
                    }
                }
                // The post code is required only while the field is shown. A post code typed
                // earlier and then hidden still passes this check.
                if(viewModel.showPostCodeLiveData.value == true && postCode.isEmpty()){
                    throw BTThrowable(getString(R.string.TXT_More_Account_Office_Post_Code_Hint))
                }
                // Either address line alone is enough. The check fails only when both are empty.
                if (address1.isEmpty() && address2.isEmpty()) {
                    throw BTThrowable(getString(com.garmerel.boutir.R.string.TXT_More_Account_Office_Address_One_Hint))
                }
                if (countryCode.isEmpty()){
                    throw BTThrowable(getString( R.string.TXT_APP_Check_Country_Code_Hint))
                }
                // The lines are joined with a newline only when the second one is present. "Flat
                // 3" and "Block B" become "Flat 3\nBlock B", while "Flat 3" and "" become "Flat
                // 3". An empty first line with "Block B" gives "\nBlock B".
                put("internal_address", "$address1${if (address2.isEmpty()) "" else "\n$address2"}")
                if (postCode.isNotEmpty()) put("internal_zip_code", postCode)
                put("internal_city", city)
                put("internal_state", province)
                put("iso3166_1_alpha_2", countryShortName)
                // Only an explicit false adds the code. A null snapshot or a verified phone leaves
                // country_code out, so a verified number's code is not resent.
                if(viewModel.formModelLiveData.value?.isVerifyPhone == false){
                    put("country_code", countryCode)
                }

            }
            // This applies to every user, after the address block. Length is counted in characters
            // of the trimmed input, so a 7-digit number fails and an 8-digit one passes.
            if(phone.isEmpty() || phone.length<8){
                throw BTThrowable(getString(R.string.TXT_PHONE_Length_Restriction))
            }
            // The full name is trimmed but not checked, so an empty name is sent as an empty
            // string.
            put("full_name", fullName)
            if(viewModel.formModelLiveData.value?.isVerifyPhone == false){
                put("phone", phone)
            }
        }
    }
}
