/*
 * Registers a Xendit account for the current store by email. The screen pre-fills the store name
 * from the signed-in account and validates the typed email locally. It then calls the sign-up
 * service on the IO dispatcher. On success it posts a sticky payment-settings event and shows a
 * dialog whose confirm button leaves the screen. On a failure that has a message, it hides the
 * loading indicator and shows that message.
 */
package com.garmerel.boutir.activity.store.deliveryPayment.option

import android.os.Bundle
import android.util.Log
import androidx.lifecycle.lifecycleScope
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.store.deliveryPayment.PaymentType
import com.garmerel.boutir.app.App
import com.garmerel.boutir.app.EventConstantForStore
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.onSignUpXenditAccount
import com.garmerel.boutir.utils.AppUtils
import com.garmerel.boutir.utils.ValidationUtils
import com.garmerel.boutir.widget.dialog.CommonTipAlertView
import com.garmerel.boutir.widget.dialog.CustomerActionButton
import com.garmerel.boutir.widget.theme.ThemeButton
import com.garmerel.boutir.widget.theme.ThemeTextInputEditText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus

class XenditSignUpActivity : BasicActivity() {
    override fun setLayout(): Int {
        return R.layout.activity_xendit_sign_up
    }

    override fun onBindView(savedInstanceState: Bundle?) {
        needBackButton = true

        val store = App.me.account
        val storeName = store?.storeFullName + ""
        val storeInput = findViewById<ThemeTextInputEditText>(R.id.storeContentView)
        storeInput.setText(storeName)


        val signUpBtn = findViewById<ThemeButton>(R.id.signUpButton)
        signUpBtn.setOnClickListener {
            checkAndSave()
        }
    }

    /**
     * The two checks run in order and each returns early after its dialog, so no request is sent
     * for bad input. An empty field gets the "input field" message rather than the invalid-email
     * one.
     */
    fun checkAndSave() {
        val emailInput = findViewById<ThemeTextInputEditText>(R.id.emailContentView)
        val email = emailInput.text.toString()
        if (email.isEmpty()) {
            val str = (getString(R.string.TXT_APP_Msg_input_field) +
                    ": " +
                    getString(R.string.TXT_MEMBER_Signup_Email_Address))
            showMessageDialog(str)
            return
        }

        if (!ValidationUtils.isEmail(email)) {
            val str = getString(R.string.TXT_Change_Email_Box_Error_Title)
            showMessageDialog(str)
            return
        }

        lifecycleScope.launch {
            // The flowOn below moves only this upstream block to IO. The onStart, catch and
            // collect steps run in lifecycleScope's main-thread context, so they can touch views
            // and dialogs.
            flow {
                // The service returns data and error together. A non-null error is thrown so the
                // catch step handles it and nothing is emitted.
                val (data, error) = RxServiceFactory.shared.onSignUpXenditAccount(email)

                error?.let {
                    throw it
                }

                emit(data)
            }.flowOn(Dispatchers.IO)
                .onStart {
                    hideKB()
                    showLoading()
                }.catch { error ->
                    hideLoading()

                    // An error without a message only hides the loading indicator; no dialog
                    // appears.
                    error.message?.let {
                        val msg = "checkAndSave 異常 -> $it"
                        if (AppUtils.shared.isDebug()) {
                            Log.d(FlowCollector::class.java.simpleName, msg)
                        }

                        showMessageDialog(
                            it
                        )
                    }

                }.collect {
                    // Posting the event as sticky lets a subscriber that registers later still
                    // receive the Xendit payment update.
                    EventBus.getDefault().postSticky(
                        EventConstantForStore.StorePaymentSettingUpdate(paymentType = PaymentType.Xendit)
                    )

                    showSuccessDialog()
                }
        }
    }

    private fun showSuccessDialog() {
        val dialog = CommonTipAlertView(this)
        dialog.titleView.text = getString(R.string.TXT_Store_Payment_Xendit_SignUp_Success_Title)
        dialog.descView.text = getString(R.string.TXT_Store_Payment_Xendit_SignUp_Success_Desc)

        val action = CustomerActionButton(this)
        action.setOnClickListener {
            dialog.dismiss()
            // Dismissing first, then going back, closes this sign-up screen once the user
            // confirms.
            onBackPressed()
        }

        action.titleView.text = getString(R.string.TXT_Confirm)

        dialog.addActionButton(arrayOf(action))
        dialog.show()
    }

}
