/*
 * Collects the code, a new password and its confirmation, and checks them locally. Then it sends
 * the code and an MD5 hash of the password to DataManager.changePassword. The checks run in order
 * and stop at the first failure: empty code, then a password that is empty or under six
 * characters, then a mismatch with the confirmation. On success the saved receive time is cleared,
 * and the screen finishes from the success dialog's callback.
 */
package com.garmerel.boutir.activity.launch

import android.os.Bundle
import android.text.TextUtils
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.data.model.ApiResponse
import com.garmerel.boutir.data.DataCallback
import com.garmerel.boutir.data.DataManager
import com.garmerel.boutir.data.PrefManager
import com.garmerel.boutir.data.param.ChangePasswordParams
import com.garmerel.boutir.util.MD5
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import kotlinx.android.synthetic.main.page_one_time_password.*
import org.jetbrains.anko.startActivity
import retrofit2.Call

/**
 * Second step of a forgotten password: the one-time password e-mailed to EXTRA_EMAIL and a new
 * password go to the server (change_password); the code stays valid for five minutes
 * (PrefManager.isOtpExpired), after which LoginNewActivity asks for a new one.
 */
class OneTimePasswordActivity : BasicActivity() {
    override fun setLayout() = R.layout.page_one_time_password

    override fun onBindView(savedInstanceState: Bundle?) {
        // The extra wins; the address saved by ForgetPasswordActivity is used only when the extra
        // is absent.
        emailView.text = intent.getStringExtra("EXTRA_EMAIL") ?: PrefManager.getForgetPwEmail()

        addTo(toolbar.leftIconView.setOnShakeProofClickListener {
            onBackPressed()
        })

        addTo(resendView.setOnShakeProofClickListener {
            // Resend starts the first step again and finishes this screen, so the screens do not
            // stack.
            startActivity<ForgetPasswordActivity>()
            finish()
        })

        addTo(resetView.setOnShakeProofClickListener {
            val otp = otpView.content.trim { it <= ' ' }
            // The password is not trimmed, unlike the code, so spaces count toward the
            // six-character minimum and must match the confirmation exactly. For example, "abc de"
            // has six characters and passes.
            val password = passwordView.content
            when {
                TextUtils.isEmpty(otp) ->
                    showMessageDialog(getString(R.string.TXT_APP_Msg_input_field) + " " + getString(R.string.launch_verification_code))
                TextUtils.isEmpty(password) || password.length < 6 ->
                    showMessageDialog(getString(R.string.TXT_APP_Msg_password_format_incorrect))
                password != confirmPasswordView.content ->
                    showMessageDialog(R.string.TXT_APP_Msg_password_not_match)
                else -> resetPassword(otp, password)
            }
        })
    }

    private fun resetPassword(otp: String, password: String) {
        val params = ChangePasswordParams()
        params.otp = otp
        // The password travels as MD5.getMD5 of the typed text, never as typed.
        params.newPw = MD5.getMD5(password)
        showLoading()
        DataManager.getInstance().changePassword(params, object : DataCallback<Void> {
            override fun onSuccess(call: Call<*>?, meta: ApiResponse?, data: Void?) {
                hideLoading()
                // The time is cleared only on success; a failed attempt keeps it, so the same code
                // can be tried again.
                PrefManager.clearOtpReceivedTime()
                showMessageDialog(getString(R.string.TXT_MEMBER_Pw_Reset_Successful)) { finish() }
            }

            override fun onError(call: Call<*>?, message: String?) {
                hideLoading()
                // A null message from the server falls back to the incorrect-password text.
                showMessageDialog(message ?: getString(R.string.TXT_APP_Msg_input_password_incorrect))
            }

            override fun onFailure(call: Call<*>?) {
                hideLoading()
                showNetworkErrorDialog()
            }
        })
    }
}
