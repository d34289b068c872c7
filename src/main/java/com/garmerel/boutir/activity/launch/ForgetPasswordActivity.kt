/*
 * Checks the typed e-mail locally, then asks DataManager to send a one-time password to it. On
 * success the address and the receive time are saved in PrefManager. OneTimePasswordActivity is
 * then started with the address, and this screen finishes so back does not return to it. A server
 * error shows its message, falling back to the format message; a network failure shows the network
 * dialog.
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
import com.garmerel.boutir.data.param.ForgetPasswordParams
import com.garmerel.boutir.util.Common
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import kotlinx.android.synthetic.main.page_forget_password.*
import org.jetbrains.anko.startActivity
import retrofit2.Call

/**
 * Asks the server (forget_password) to e-mail a one-time password to the account's address, then
 * goes on to OneTimePasswordActivity, where the code and a new password are entered.
 */
class ForgetPasswordActivity : BasicActivity() {
    override fun setLayout() = R.layout.page_forget_password

    override fun onBindView(savedInstanceState: Bundle?) {
        addTo(toolbar.leftIconView.setOnShakeProofClickListener {
            onBackPressed()
        })

        addTo(sendView.setOnShakeProofClickListener {
            // Trims characters at or below a space at both ends, that is whitespace and control
            // characters, so padding around a typed address is ignored.
            val email = emailAddressView.content.trim { it <= ' ' }
            // An empty or malformed address stops here with a message and sends no request.
            if (TextUtils.isEmpty(email) || !Common.isValidEmail(email)) {
                showMessageDialog(getString(R.string.TXT_APP_Msg_email_format_incorrect))
                return@setOnShakeProofClickListener
            }

            val params = ForgetPasswordParams()
            params.email = email
            params.isOtp = true
            showLoading()
            DataManager.getInstance().forgetPassword(params, object : DataCallback<Void> {
                override fun onSuccess(call: Call<*>?, meta: ApiResponse?, data: Void?) {
                    hideLoading()
                    // Both values are saved before the next screen opens. OneTimePasswordActivity
                    // uses the saved address when no EXTRA_EMAIL extra arrives, and it clears the
                    // saved time once the reset succeeds.
                    PrefManager.saveForgetPwEmail(email)
                    PrefManager.saveOtpReceivedTime()
                    startActivity<OneTimePasswordActivity>("EXTRA_EMAIL" to email)
                    finish()
                }

                override fun onError(call: Call<*>?, message: String?) {
                    hideLoading()
                    // A null message from the server falls back to the e-mail format text.
                    showMessageDialog(message ?: getString(R.string.TXT_APP_Msg_email_format_incorrect))
                }

                override fun onFailure(call: Call<*>?) {
                    hideLoading()
                    showNetworkErrorDialog()
                }
            })
        })
    }
}
