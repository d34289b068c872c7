/*
 * Screen that links a Xendit account to the store's payment settings by email. It checks the email
 * locally, then calls checkXenditStatus off the main thread. A usable result posts a sticky
 * StorePaymentSettingUpdate event and replaces this screen with XenditDetailActivity. A
 * BTThrowable with code 404 offers a sign-up dialog, any other BTThrowable shows a plain error
 * dialog, and any other failure shows its message.
 */
package com.garmerel.boutir.activity.store.deliveryPayment.option

import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.store.deliveryPayment.PaymentType
import com.garmerel.boutir.app.EventConstantForStore
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.checkXenditStatus
import com.garmerel.boutir.model.XenditPaymentModel
import com.garmerel.boutir.utils.BTThrowable
import com.garmerel.boutir.utils.ValidationUtils
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.widget.dialog.CommonTipAlertView
import com.garmerel.boutir.widget.dialog.CustomerActionButton
import com.garmerel.boutir.widget.theme.ThemeButton
import com.garmerel.boutir.widget.theme.ThemeTextInputEditText
import com.garmerel.boutir.widget.theme.ThemeTextView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.startActivity

class XenditConnectActivity : BasicActivity() {

    override fun setLayout(): Int? {
        return R.layout.activity_xendit_connector
    }

    override fun onBindView(savedInstanceState: Bundle?) {
        needBackButton = true
        addTo(findViewById<ThemeButton>(R.id.continueButton).setOnShakeProofClickListener { checkAndSave() })
        addTo(findViewById<ThemeTextView>(R.id.signUpButton).setOnShakeProofClickListener {
            startActivity<XenditSignUpActivity>()
        })
    }

    /**
     * The empty check runs before the format check, so a blank field gets the "input field" prompt
     * instead of the invalid-email error. Either failure returns before any network call.
     */
    fun checkAndSave() {
        val contentView = findViewById<ThemeTextInputEditText>(R.id.contentView)
        val email = contentView.text.toString()
        if (email.isEmpty()) {
            showMessageDialog(getString(R.string.TXT_APP_Msg_input_field) + ": " + getString(R.string.TXT_MEMBER_Signup_Email_Address))
            return
        }
        if (!ValidationUtils.isEmail(email)) {
            showMessageDialog(getString(R.string.TXT_Change_Email_Box_Error_Title))
            return
        }

        // lifecycleScope cancels this coroutine when the activity is destroyed, so a late response
        // cannot start navigation on a dead screen.
        lifecycleScope.launch {
            flow {
                // The response carries either a throwable or a result. Throwing inside the flow
                // sends the error to catch below, and emit passes the result on, which may be
                // null.
                RxServiceFactory.shared.checkXenditStatus(email)
                    .also { rxResp -> rxResp.throwable?.let { throw it } }
                    .also { rxResp -> emit(rxResp.result) }
            }
                .flowOn(Dispatchers.IO)
                .onStart {
                    // onStart sits after flowOn, so it runs in the collector's context on the main
                    // thread and can touch views safely.
                    hideKB()
                    showLoading()
                }
                .catch { e ->
                    hideLoading()
                    if (e is BTThrowable) {
                        // 404 means no Xendit account exists for this email yet
                        if (e.errorCode == 404) {
                            showSigUpDialog(e.message)
                        } else {
                            showErrorDialog(e.message)
                        }
                    } else {
                        // A non-BTThrowable with a null message shows nothing; the loading
                        // indicator is still hidden.
                        e.message?.let {
                            showMessageDialog(it)
                        }
                    }
                }
                .collect {
                    // A null result neither navigates nor shows a dialog; it only hides the
                    // loading indicator and leaves the user on this screen.
                    it?.let { xenditPaymentModel ->
                        EventBus.getDefault()
                            .postSticky(EventConstantForStore.StorePaymentSettingUpdate(PaymentType.Xendit))
                        toXenditDetailPage(xenditPaymentModel)
                    }
                    hideLoading()
                }
        }
    }

    /**
     * The model goes to the next screen as an intent extra under the key "xenditPaymentModel".
     * finish() drops this screen, so pressing back from the detail page does not return here.
     */
    private fun toXenditDetailPage(xenditPaymentModel: XenditPaymentModel) {
        startActivity<XenditDetailActivity>(
            "xenditPaymentModel" to xenditPaymentModel
        )
        finish()
    }

    /**
     * The server's error message becomes the dialog body. The sign-up button opens
     * XenditSignUpActivity without finishing this activity, so coming back lands on the email form
     * again.
     */
    private fun showSigUpDialog(errorMessage: CharSequence?) {
        val tipAlertView = CommonTipAlertView(this)
        tipAlertView.titleView.text =
            getString(R.string.TXT_Store_Payment_Xendit_Check_And_SigUp_Title)
        tipAlertView.descView.text = errorMessage

        val signupBtn = CustomerActionButton(this)
        signupBtn.setOnClickListener {
            startActivity<XenditSignUpActivity>()
            tipAlertView.dismiss()
        }
        signupBtn.titleView.text = getString(R.string.TXT_MEMBER_Signup)

        val cancel = CustomerActionButton(this)
        cancel.actionType = CustomerActionButton.CustomerActionType.destructive
        cancel.setOnClickListener { tipAlertView.dismiss() }
        cancel.titleView.text = getString(R.string.TXT_APP_Cancel)

        tipAlertView.addActionButtons(signupBtn, cancel)
        tipAlertView.show()
    }

    /**
     * The dialog has no title and one Cancel button that only dismisses it.
     */
    private fun showErrorDialog(description: CharSequence?) {
        val alertView = CommonTipAlertView(this)
        alertView.descView.text = description
        val cancel = CustomerActionButton(this)
        cancel.setOnClickListener { alertView.dismiss() }
        cancel.titleView.text = getString(R.string.TXT_APP_Cancel)
        alertView.addActionButton(arrayOf(cancel))
        alertView.show()
    }
}
