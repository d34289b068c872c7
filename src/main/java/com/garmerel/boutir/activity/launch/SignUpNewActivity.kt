/*
 * Runs the account sign-up screen: onBindView builds the terms text, promo-code toggle, sale-code
 * banner and country default, then wires the toolbar, sign-up and country-change buttons. The
 * selected country comes first from the country view model (matched to the device locale) and can
 * be replaced by a Country posted on the LiveEventBus under EXTRA_CHANGE_COUNTRY, which
 * ChangeCountryActivity is told to use. Tapping sign up runs validateAndSignUpAccount, which
 * checks the fields in a fixed order and then calls onSignUp on the IO dispatcher. On success it
 * stores the account details in PrefManager, clears the Branch parameters, opens
 * VerificationCodeActivity and finishes this screen. selectedCountry and fbToken are shared by all
 * these steps.
 */
package com.garmerel.boutir.activity.launch

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import com.jeremyliao.liveeventbus.LiveEventBus
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.launch.country.ChangeCountryActivity
import com.garmerel.boutir.activity.launch.country.models.Country
import com.garmerel.boutir.activity.launch.country.viewModel.ChangeCountryViewModel
import com.garmerel.boutir.activity.product.category.models.Resource
import com.garmerel.boutir.app.App
import com.garmerel.boutir.data.PrefManager
import com.garmerel.boutir.manager.BranchIOManager
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.onSignUp
import com.garmerel.boutir.util.MD5
import com.garmerel.boutir.utils.LanguageUtil
import com.garmerel.boutir.utils.OpenUrlUtils
import com.garmerel.boutir.utils.inject
import com.garmerel.boutir.utils.isEmail
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.utils.setTrackEvent
import com.garmerel.boutir.widget.RichTextView.RichTextView
import kotlinx.android.synthetic.main.page_signup.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch
import org.jetbrains.anko.startActivity
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

class SignUpNewActivity : BasicActivity() {


    /**
     * EXTRA_CHANGE_COUNTRY serves two roles: it is the LiveEventBus key observed in initCommon and
     * the "ChangeDataResultKey" value passed to ChangeCountryActivity.
     */
    companion object {
        const val EXTRA_FB_TOKEN = "EXTRA_FB_TOKEN"
        const val EXTRA_CHANGE_COUNTRY = "EXTRA_CHANGE_COUNTRY"
    }

    // region ========================= [ private properties ] ==========================
    private var selectedCountry: Country? = null

    private val PRIVACY_POLICY = "http://www.storefront.example/privacy"
    private val TOS = "http://www.storefront.example/terms"

    /**
     * An empty value means an email/password sign-up; a non-empty token from the intent hides the
     * password fields and skips both password checks.
     */
    private var fbToken: String = ""

    /**
     * Read once when the activity is constructed, so later changes in BranchIOManager are not seen
     * by this screen.
     */
    private val saleCode: String = BranchIOManager.shared.saleCode

    /**
     * The parameter lambda runs when the view model is first created. That first access is in
     * initCommon, before selectedCountry is assigned, so the view model receives null.
     */
    private val countryViewModel: ChangeCountryViewModel by viewModel {
        parametersOf(selectedCountry)
    }
//    endregion

    override fun setLayout(): Int = R.layout.page_signup

    /**
     * initCommon must run first, because it reads fbToken from the intent and sets up the views
     * that the listeners in initEvent act on.
     */
    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }

    // region ========================= [ init functions ] ===========================
    private fun initCommon() {
        val privacyPolicy = getString(R.string.TXT_MEMBER_Privacy_policy)
        val tobTxt = getString(R.string.TXT_MEMBER_Terms)
        // Each localized phrase found inside the hint text is made bold and clickable, opening its
        // own URL in the browser.
        termsView.text = RichTextView(this, getString(R.string.TXT_MEMBER_Terms_hint))
                .matchFirst(privacyPolicy).bold().clickable(View.OnClickListener { OpenUrlUtils.shared.openBrowser(PRIVACY_POLICY) })
                .matchFirst(tobTxt).bold().clickable(View.OnClickListener { OpenUrlUtils.shared.openBrowser(TOS) })
                .activateLink(termsView)

        phoneInputView.apply {
            setBorderDrawable(0)
            setBackgroundColor(0)
            setArrowColor(R.color.COLOR_White)
            setTextColor(R.color.COLOR_White)
        }

        // The switch starts off, so the promo field below begins hidden. The listener then shows
        // the field only while the switch is checked.
        promoCodeSwitch.isChecked = false

        promoCodeEditText.visibility = if (promoCodeSwitch.isChecked) {
            View.VISIBLE
        } else {
            View.GONE
        }

        promoCodeSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            promoCodeEditText.visibility = if (promoCodeSwitch.isChecked) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }

        // The banner is shown only when a Branch sale code exists. Its title template gets the
        // code through the "code" placeholder.
        if (saleCode.isNotEmpty()) {
            saleCodeView.visibility = View.VISIBLE
            saleCodeView.text = getString(R.string.TXT_App_Register_Sale_Code_Title).inject(hashMapOf("code" to saleCode))
        } else {
            saleCodeView.visibility = View.GONE
            saleCodeView.text = saleCode
        }

        //fb token
        intent.getStringExtra(EXTRA_FB_TOKEN)?.let { fbToken = it }

        if (fbToken.isNotEmpty()) {
            passwordView.visibility = View.GONE
            confirmPasswordView.visibility = View.GONE
        }

        //set default country value
        countryViewModel.getCountries().observe(this, Observer { res ->
            if (res is Resource.Success) {
                // Takes the first country whose short name equals the locale's. If none matches,
                // selectedCountry stays null and sign-up is blocked until the user picks a
                // country.
                val country = res.data?.firstOrNull { it.countryShortName == LanguageUtil.getCountryShortName() }
                if (country != null) {
                    selectedCountry = country
                    phoneInputView.setCountryCode(country.countryCodeStr)
                }
            }
        })

        //get selected country
        LiveEventBus
                .get(EXTRA_CHANGE_COUNTRY, Country::class.java)
                .observe(this, androidx.lifecycle.Observer {
                    // A country chosen on the change-country screen replaces the default and
                    // updates the dialing code shown.
                    selectedCountry = it
                    phoneInputView.setCountryCode(selectedCountry!!.countryCodeStr)
                })
    }

    private fun initEvent() {
        toolbar.leftIconView.setOnShakeProofClickListener { onBackPressed() }.addTo()
        signUpView.setOnShakeProofClickListener { validateAndSignUpAccount() }.addTo()
        phoneInputView.changeValueButton.setOnShakeProofClickListener { toChangeCountry() }.addTo()
    }
//    endregion

    // region ========================= [ private functions ] ===========================
    private fun validateAndSignUpAccount() {
        val email = emailAddressView.content.trim()
        val password = passwordView.content
        val confirmPassword = confirmPasswordView.content
        val phone = phoneInputView.getInputText() ?: ""
        val username = usernameView.content

        // Checks run in order, and only the first failure is shown. The email must be non-empty
        // and pass isEmail.
        if (!(email.isNotEmpty() && email.isEmail())) {
            showMessageDialog(R.string.TXT_APP_Msg_email_format_incorrect)
            return
        }
        // A password of five characters, such as "abc12", is rejected; six characters or more
        // passes.
        if (fbToken.isEmpty() && (password.isEmpty() || password.count() < 6)) {
            showMessageDialog(R.string.TXT_APP_Msg_password_format_incorrect)
            return
        }
        if (fbToken.isEmpty() && (password != confirmPassword)) {
            showMessageDialog(R.string.TXT_APP_Msg_password_not_match)
            return
        }
        if (username.isEmpty()) {
            showMessageDialog("${getString(R.string.TXT_APP_Msg_input_field)}: ${getString(R.string.TXT_MEMBER_Your_name)}")
            return
        }
        // Counts the characters returned by the phone input, so an empty phone (length 0) is
        // rejected here.
        if (phone.count() < 8) {
            showMessageDialog(R.string.TXT_MEMBER_Invalid_Phone)
            return
        }

        // Requires a country with a non-empty countryCode, because it is sent as "country_code"
        // below.
        if (selectedCountry == null || selectedCountry?.countryCode?.isEmpty() == true) {
            showMessageDialog(R.string.TXT_APP_Check_Country_Code_Hint)
            return
        }

        //track event
        val hashMap = HashMap<String, String>()
        hashMap["withPhone"] = if (phone.isEmpty()) "NO" else "YES"
        setTrackEvent("Reg_tap_signup", "Reg_tap_signup", hashMap)

        // The password is sent as its MD5 hash. With a Facebook token it is empty, and the hash of
        // the empty string is sent.
        val params = hashMapOf<String, Any>(
                "email" to email,
                "password" to MD5.getMD5(password),
                "full_name" to username,
                "phone" to phoneInputView.getInputText()!!,
                "fbAccessToken" to fbToken,
                "referral_link" to PrefManager.getDynamicLink()
        )

        // Branch data is attached only when a sale code was present at startup.
        if (saleCode.isNotEmpty()) {
            params["branchio_data"] = BranchIOManager.shared.readAllBranchParams()
        }

        params["language"] = LanguageUtil.appLanguageType.identifier
        params["country_code"] = selectedCountry!!.countryCode

        lifecycleScope.launch {
            // onSignUp returns a pair. A non-null second element is thrown so the catch below
            // handles it; otherwise the first element is emitted as the response.
            flow {
                val response = RxServiceFactory.shared.onSignUp(params)
                response.second?.let { throw it }
                emit(response.first)
            }.flowOn(Dispatchers.IO)
                    .onStart {
                        hideKB()
                        showLoading()
                    }.catch { e ->
                        hideLoading()
                        // Errors without a message only hide the loader and show nothing.
                        e.message?.let { showMessageDialog(it) }
                    }.collect { res ->
                        hideLoading()
                        // Branch parameters are removed only after a successful response, so a
                        // failed attempt keeps them for a retry.
                        saveSignUpInfo(res.isPreReg, email, password, username, phone)
                        goToVerifyEmailPage()
                        BranchIOManager.shared.removeAllBranchParams()
                    }
        }
    }

    private fun toChangeCountry() {
        if (selectedCountry != null) {
            // Both branches pass isSyncSave false and the bus key. The current country is included
            // only when one exists, since the !! would throw on null.
            startActivity<ChangeCountryActivity>(
                    "country" to selectedCountry!!,
                    "isSyncSave" to false,
                    "ChangeDataResultKey" to EXTRA_CHANGE_COUNTRY
            )
        } else {
            startActivity<ChangeCountryActivity>(
                    "isSyncSave" to false,
                    "ChangeDataResultKey" to EXTRA_CHANGE_COUNTRY)
        }

    }

    private fun saveSignUpInfo(isPreReg: Boolean, email: String, password: String, username: String, phone: String) {
        // The promo code is stored only when the switch is on and text is entered. If
        // App.me.signupInfo is null, the safe call stores nothing.
        if (promoCodeSwitch.isChecked && promoCodeEditText.text.isNotEmpty()) {
            App.me.signupInfo?.promoCode = promoCodeEditText.text.toString() //save promo code
        }

        PrefManager.saveAccountPreReg(isPreReg) //is pre-reg
        PrefManager.saveUserVerified(false)
        PrefManager.saveUserEmail(email)
        // Stores the MD5 hash, the same value sent as "password" in the request.
        PrefManager.saveUserPassword(MD5.getMD5(password))
        if (!TextUtils.isEmpty(username))
            PrefManager.saveUsername(username)
        if (!TextUtils.isEmpty(phone))
            PrefManager.saveUserPhone(phone)
    }

    /**
     * finish removes this screen from the back stack, so pressing back on the verification page
     * does not return to the filled form.
     */
    private fun goToVerifyEmailPage() {
        if (selectedCountry == null) {
            startActivity<VerificationCodeActivity>()
        } else {
            startActivity<VerificationCodeActivity>("SelectCountryKey" to selectedCountry!!)
        }
        finish()
    }
//    endregion

}
