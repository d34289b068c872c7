/*
 * Login screen that checks the typed email and password locally, sends the email and an MD5 hash
 * of the password to DataRepository's signIn, then routes the returned account to store setup, the
 * unpublished-store page or the home screen. A forgotten-password link picks between requesting a
 * new code and entering a pending one, based on PrefManager's OTP expiry. onBindView runs
 * initCommon and then initEvent, which registers every click handler through addTo.
 */
package com.garmerel.boutir.activity.launch

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.HomeActivity
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.store.StoreUnpublishedNewActivity
import com.garmerel.boutir.activity.store.models.onUpdateAccountInfo
import com.garmerel.boutir.data.PrefManager
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.manager.signIn
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.LanguageUtil
import com.garmerel.boutir.utils.Toolbox
import com.garmerel.boutir.utils.setCursorColor
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.util.Common
import com.garmerel.boutir.util.MD5
import kotlinx.android.synthetic.main.page_login.*
import org.jetbrains.anko.startActivity

class LoginNewActivity : BasicActivity() {
    override fun setLayout() = R.layout.page_login

    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }

    private fun initCommon() {
        emailAddressView.contentView.setCursorColor(ColorUtils.shared.getColor(this, R.color.white))
    }

    private fun initEvent() {
        addTo(toolbar.leftIconView.setOnShakeProofClickListener {
            onBackPressed()
        })

        addTo(forgetPwView.setOnShakeProofClickListener {
            // While the saved OTP is still valid, this skips the request step and opens code entry
            // with the email saved by the earlier forgot-password request.
            if (PrefManager.isOtpExpired()) {
                startActivity<ForgetPasswordActivity>()
            } else {
                startActivity<OneTimePasswordActivity>("EXTRA_EMAIL" to PrefManager.getForgetPwEmail())
            }
        })

        addTo(loginView.setOnShakeProofClickListener {
            // The predicate strips spaces and control characters from both ends. The password is
            // not trimmed, so spaces count toward its six-character minimum.
            val email = emailAddressView.content.trim { it <= ' ' }
            val password = passwordView.content

            if (!TextUtils.isEmpty(email) && Common.isValidEmail(email)) {
                // A five-character password shows the format dialog, while six or more characters
                // go on to sign in.
                if (!TextUtils.isEmpty(password) && password.length >= 6) {

                    showLoading()
                    // Only the MD5 hash of the password is put in the request map, never the typed
                    // text.
                    DataRepository.shared.signIn(hashMapOf("email" to email,
                            "password" to MD5.getMD5(password))) { account, e ->
                        if (isDestroyed) {
                            // The callback can arrive after this screen is destroyed, so it stops
                            // here before touching dialogs or starting activities.
                            return@signIn
                        }

                        hideLoading()
                        if (e != null) {
                            // On error the account info and language are left untouched.
                            showMessageDialog(e.message)
                            return@signIn
                        }

                        // update logged in user info
                        onUpdateAccountInfo(account)
                        account?.language?.let {
                            LanguageUtil.switchLanguage(Toolbox.appContext.applicationContext, it)
                        }

                        when {
                            // Missing store info is checked first, so an account that is both
                            // unset and unpublished goes to setup. A null account falls through to
                            // home. Neither of these branches finishes this screen, so back
                            // returns to login.
                            account != null && !account.isStoreInfoAvailable -> startActivity<StoreSetupNewActivity>()
                            account != null && account.isStoreUnpublished -> startActivity<StoreUnpublishedNewActivity>()
                            else -> {
                                val intent = Intent(this, HomeActivity::class.java)
                                // Clearing the task keeps Back on Home from returning to this
                                // login screen.
                                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                startActivity(intent)
                                finish()
                            }
                        }
                    }

                } else {
                    showMessageDialog(getString(R.string.TXT_APP_Msg_password_format_incorrect))
                }
            } else {
                showMessageDialog(getString(R.string.TXT_APP_Msg_email_format_incorrect))
            }
        })
    }

}
