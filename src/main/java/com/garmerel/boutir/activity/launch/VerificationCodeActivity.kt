/*
 * Lets the user finish sign-up by entering a verification code, reusing the email, password, name
 * and phone already stored in PrefManager. Tapping verify checks that the code is not empty, logs
 * a tracking event and builds request params from the stored values plus the country. It then
 * calls onSignUp on the IO dispatcher inside a lifecycle-scoped flow. On success it stores the
 * verified flag, token and account id, opens the store setup screen with the country and finishes.
 * The resend link calls signUp again with the stored data and shows the outcome in a dialog.
 */
package com.garmerel.boutir.activity.launch

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.launch.country.models.Country
import com.garmerel.boutir.activity.store.models.SignUpReturnTuple
import com.garmerel.boutir.data.PrefManager
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.manager.signUp
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.onSignUp
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.LanguageUtil
import com.garmerel.boutir.utils.setCursorColor
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.utils.setTrackEvent
import com.garmerel.boutir.widget.NButton
import com.garmerel.boutir.widget.NTextView
import com.garmerel.boutir.widget.NToolbar
import com.garmerel.boutir.widget.RichTextView.RichTextView
import com.garmerel.boutir.widget.custom.SignUpEditTextView
import java.util.HashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch
import org.jetbrains.anko.startActivity

class VerificationCodeActivity : BasicActivity() {

    /**
     * Read once from the intent on first access; it is null when the extra is missing or is not a
     * Country, and init then falls back.
     */
    private val selectedCountry: Country? by lazy {
        intent.getSerializableExtra("SelectCountryKey") as? Country
    }

    /**
     * Set only in init, so init must run before any handler that reads it, or the lateinit access
     * throws.
     */
    private lateinit var countryModel: Country

    override fun setLayout(): Int = R.layout.page_verification_code

    override fun onBindView(savedInstanceState: Bundle?) {
        // init runs before initEvent, so countryModel is set before the verify button can be
        // tapped.
        this.init()
        this.initEvent()
    }

    private fun init() {
        // Only the first occurrence of the resend phrase in the message is made bold and
        // clickable; activateLink lets the text view pass the tap to the handler.
        RichTextView(this, getString(R.string.TXT_Reg_Verify_Send_Again_Msg))
            .matchFirst(getString(R.string.TXT_Reg_Verify_Send_Again))
            .bold()
            .clickable(View.OnClickListener {
                resendVerifyEmail()
            })
            .activateLink(findViewById<NTextView>(R.id.resendView).textView)
            .apply {
                findViewById<NTextView>(R.id.resendView).setText(this)
            }

        findViewById<SignUpEditTextView>(R.id.verifyCodeView).contentView.apply {
            setCursorColor(ColorUtils.shared.getColor(this@VerificationCodeActivity, R.color.white))
        }

        // With no country in the intent, a Country is built from the device's country short name.
        countryModel = selectedCountry ?: Country(LanguageUtil.getCountryShortName())
    }

    private fun initEvent() {
        addTo(findViewById<NToolbar>(R.id.toolbar).leftIconView.setOnShakeProofClickListener {
            onBackPressed()
        })

        addTo(findViewById<NButton>(R.id.verifyView).setOnShakeProofClickListener {
            verify()
        })
    }

    // Submits the stored sign-up data again so that a new verification e-mail is sent
    private fun resendVerifyEmail() {
        showLoading()
        val email = PrefManager.getUserEmail()
        val pwd = PrefManager.getUserPassword()
        // TextUtils.isEmpty is true for null as well as "", so a missing username or phone is sent
        // as an empty string.
        val username = (PrefManager.getUsername()).let {
            if (TextUtils.isEmpty(it)) "" else it
        }
        val phone = (PrefManager.getUserPhone()).let {
            if (TextUtils.isEmpty(it)) "" else it
        }
        // Only the email, username, phone and password positions are filled; the returned value is
        // ignored and only the error decides which dialog appears.
        DataRepository.shared.signUp(email, "", "", username, phone, "", pwd, "", "", "", "", "") { _, error ->
            hideLoading()
            val errorMessage = error?.localizedMessage
            if (errorMessage != null) {
                showMessageDialog(errorMessage)
            } else {
                val pattern = getString(R.string.TXT_Resend_Verify_Email_Alert)
                val message = String.format(pattern, email)

                // The stored email is filled into the format pattern, and its first match in the
                // message is then shown in bold.
                RichTextView(this, message).matchFirst(email).bold()
                    .apply { showMessageDialog(this) }
            }
        }
    }

    private fun verify() {

        val verifyCode = findViewById<SignUpEditTextView>(R.id.verifyCodeView).content

        // An empty code shows a prompt naming the field and sends no request.
        if (verifyCode.isEmpty()) {
            showMessageDialog("${getString(R.string.TXT_APP_Msg_input_field)} ${getString(R.string.TXT_Verification_Code)}")
            return
        }

        val eventInfo = HashMap<String, String>()
        // withPhone is "YES" only when a non-empty phone is stored.
        if (!TextUtils.isEmpty(PrefManager.getUserPhone())) {
            eventInfo["withPhone"] = "YES"
        } else {
            eventInfo["withPhone"] = "NO"
        }
        setTrackEvent("Reg_tap_signup", "Reg_tap_signup", eventInfo)

        val params = getRequestParams()
        params["reg_code"] = verifyCode

        lifecycleScope.launch {
            flow {

                // onSignUp reports failure in the pair rather than by throwing; rethrowing here
                // sends the error to catch below.
                val result: Pair<SignUpReturnTuple, Throwable?> = RxServiceFactory.shared.onSignUp(params)
                if (result.second != null) {
                    throw result.second!!
                }
                emit(result.first)

            }
                .flowOn(Dispatchers.IO)
                .onStart { hideKB(); showLoading() }
                .catch {
                    hideLoading()
                    // An error without a message only hides the loading indicator and shows no
                    // dialog.
                    it.message?.let {
                        text -> showMessageDialog(text)
                    }
                }
                .collect {
                    hideLoading()
                    // Credentials are saved before the next screen is started.
                    saveSignUpInfo(it)
                    goToStepUpStorePage()
                }
        }
    }

    private fun getRequestParams(): HashMap<String, Any> {

        val email = PrefManager.getUserEmail()
        val pwd = PrefManager.getUserPassword()
        val username = PrefManager.getUsername()
        val phone = PrefManager.getUserPhone()

        return HashMap<String, Any>().apply {
            this["email"] = email
            this["password"] = pwd
            this["full_name"] = username
            this["phone"] = phone
            // The app's current language setting is sent, not the device locale.
            this["language"] = LanguageUtil.appLanguageType.identifier
            this["country_code"] = countryModel.countryCode
        }
    }

    fun saveSignUpInfo(signUpUser: SignUpReturnTuple) {
        PrefManager.saveUserVerified(true)
        // Marks the user as verified and clears the pre-registration flag.
        PrefManager.saveAccountPreReg(false)
        PrefManager.saveAccessToken(signUpUser.token)
        PrefManager.saveAccountId(signUpUser.userId)
    }

    fun goToStepUpStorePage() {
        startActivity<StoreSetupNewActivity>("SetupStoreSelectCountryKey" to countryModel)
        // Finishing removes this screen, so going back from store setup does not return to
        // verification.
        finish()
    }
}
