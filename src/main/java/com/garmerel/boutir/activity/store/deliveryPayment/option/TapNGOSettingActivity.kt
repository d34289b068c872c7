/*
 * Screen where a store edits its TapNGo payment credentials in a single text field, prefilled from
 * the account's saved model. Save can be triggered from the toolbar's right item or from the
 * back-confirmation dialog. Both check that the field is not empty, call the service off the main
 * thread, store the result on the shared account, post a sticky store-payment update event and
 * close the screen. Toolbar and system back both compare the field with the prefilled text and
 * only ask to save when they differ.
 */
package com.garmerel.boutir.activity.store.deliveryPayment.option

import android.os.Bundle
import android.util.Log
import androidx.lifecycle.lifecycleScope
import com.jakewharton.rxbinding4.appcompat.navigationClicks
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.store.deliveryPayment.PaymentType
import com.garmerel.boutir.activity.store.models.TapNGoUserModel
import com.garmerel.boutir.activity.store.models.onUpdateAccountInfo
import com.garmerel.boutir.app.App
import com.garmerel.boutir.app.EventConstantForStore
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.onSettingTapngoOption
import com.garmerel.boutir.utils.AppUtils
import com.garmerel.boutir.utils.BTThrowable
import com.garmerel.boutir.utils.OpenUrlUtils
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.utils.showConfirmDialog
import com.garmerel.boutir.widget.theme.ThemeTextInputEditText
import com.garmerel.boutir.widget.theme.ThemeTextView
import com.garmerel.boutir.widget.theme.ThemeToolbar
import io.reactivex.rxjava3.kotlin.subscribeBy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus

class TapNGOSettingActivity : BasicActivity() {

    // Summary of the saved Tap & Go credentials, empty when none are set up
    private val tapngoCode by lazy {
        // Lazy, so it is computed once and stays the baseline for isNeedToSave even if the account
        // changes while the screen is open.
        val model = App.me.account?.tapNGOUserModel
        // A null account makes the missing-option check null, which is not false, so the field
        // starts empty.
        if (model == null || App.me.account?.getMissingTapngoOption() != false) {
            ""
        } else {
            "Payment Method ID\t ${model.appId}\nAPI Key\t${model.apiKey}\nPublic Key\t${model.publicKey}"
        }
    }

    override fun setLayout(): Int? = R.layout.activity_tap_ngosetting

    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }

    /**
     * System back follows the same confirm-or-finish path as the toolbar navigation button.
     */
    override fun onBackPressed() {
        confirmBack()
    }

    private fun initCommon() {
        needBackButton = true
        findViewById<ThemeTextInputEditText>(R.id.activationCodeView).setText(tapngoCode)
    }

    private fun initEvent() {
        addTo(findViewById<ThemeTextView>(R.id.learnMoreView).setOnShakeProofClickListener {
            OpenUrlUtils.shared.openBrowser("https://link.store.example/tapngo-intro")
        })

        addTo(findViewById<ThemeTextView>(R.id.registerNowView).setOnShakeProofClickListener {
            OpenUrlUtils.shared.openBrowser("https://link.store.example/tapngo-registration")
        })

        addTo(
            findViewById<ThemeToolbar>(R.id.newToolbar).navigationClicks()
                .subscribeBy(onError = {
                    val errorTxt = "監聽返回按鈕時間異常 -> $it"
                    if (AppUtils.shared.isDebug()) {
                        // Errors are logged only in debug builds; a stream that has errored
                        // delivers no further clicks.
                        Log.i(TapNGOSettingActivity::class.java.simpleName, errorTxt)
                    }
                }, onNext = {
                    confirmBack()
                })
        )

        // Saves directly, with no confirmation dialog.
        addTo(findViewById<ThemeTextView>(R.id.rightItem).setOnShakeProofClickListener {
            onCallService()
        })
    }

    private fun confirmBack() {
        if (isNeedToSave()) {
            val message = getString(R.string.TXT_STORE_Save_Before_Back)
            // Declining only closes the dialog and leaves the screen open; accepting saves, and
            // the screen closes only if the save succeeds.
            showConfirmDialog(message, true) {
                if (it) {
                    onCallService()
                }
            }
        } else {
            finish()
        }
    }

    fun isNeedToSave(): Boolean {
        val codeText = findViewById<ThemeTextInputEditText>(R.id.activationCodeView).text?.toString() ?: ""
        // Exact string comparison, so added whitespace counts as a change; with no saved
        // credentials and an untouched field, "" equals "" and back just finishes.
        return codeText != tapngoCode
    }

    private fun onVailData(): HashMap<String, Any> {
        val codeText = findViewById<ThemeTextInputEditText>(R.id.activationCodeView).text?.toString() ?: ""
        if (codeText.isEmpty()) {
            val errorMessage =
                "${getString(R.string.TXT_APP_Msg_input_field)}: ${getString(R.string.TXT_STORE_Payment_PayMe_Business_Input_Hint_Message)}"
            // Thrown synchronously and caught in onCallService before any request starts.
            throw BTThrowable(errorMessage, 699)
        }

        // The whole field is sent unparsed under a single key.
        return hashMapOf("tapngo_credentials" to codeText)
    }

    private fun onCallService() {
        try {
            hideKB()
            val param = onVailData()
            // The try/catch covers only validation; failures inside the flow go to the catch
            // operator instead.
            lifecycleScope.launch {
                flow<TapNGoUserModel?> {
                    val response = RxServiceFactory.shared.onSettingTapngoOption(param)
                    val throwable = response.throwable
                    throwable?.let {
                        // Rethrowing the service's throwable routes the failure to catch, skipping
                        // collect.
                        throw it
                    }

                    emit(response.result)
                }.flowOn(Dispatchers.IO)
                    .onStart {
                        // flowOn only moves the upstream block to IO, so onStart, catch and
                        // collect run on the lifecycleScope's context.
                        showLoading()
                    }.catch {
                        // On failure the screen stays open for correction; a throwable without a
                        // message shows nothing.
                        hideLoading()
                        it.message?.let { message ->
                            showMessageDialog(message)
                        }
                    }.collect { result ->
                        hideLoading()
                        // A null result clears the saved model, so reopening this screen would
                        // show an empty field.
                        App.me.account?.tapNGOUserModel = result
                        onUpdateAccountInfo(App.me.account)
                        // Sticky, so a subscriber that registers after this screen finishes still
                        // receives the update.
                        EventBus.getDefault().postSticky(EventConstantForStore.StorePaymentSettingUpdate(PaymentType.Tapngo))
                        finish()
                    }
            }
        } catch (e: BTThrowable) {
            showMessageDialog(e.message)
        }
    }
}
