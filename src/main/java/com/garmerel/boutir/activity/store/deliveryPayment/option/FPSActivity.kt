/*
 * Lets the user enter an FPS merchant ID and either save it to the account or run a test that
 * opens the testing screen with a QR code. On open, the field is pre-filled from the account's
 * cached FPS model, and that model is the baseline the back handling compares against to decide
 * whether to offer saving. Save and test both build their request through verificationData, whose
 * thrown exception is caught and shown as a dialog. Each path that finishes this screen first
 * posts a sticky FPS payment-setting update event.
 */
package com.garmerel.boutir.activity.store.deliveryPayment.option

import android.os.Bundle
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.store.deliveryPayment.PaymentType
import com.garmerel.boutir.activity.store.models.onUpdateAccountInfo
import com.garmerel.boutir.app.App
import com.garmerel.boutir.app.EventConstantForStore
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.manager.onTestingAC
import com.garmerel.boutir.manager.setupFPSInfo
import com.garmerel.boutir.model.FPSModel
import com.garmerel.boutir.utils.OpenUrlUtils
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.widget.NToolbar
import com.garmerel.boutir.widget.custom.InfoEditTextView
import com.garmerel.boutir.widget.theme.ThemeButton
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.startActivity

class FPSActivity : BasicActivity() {

    /**
     * Snapshot of the account's FPS settings, taken once in initCommon; null when there is no
     * account or no FPS model.
     */
    private var fpsInfoModel: FPSModel? = null

    override fun setLayout() = R.layout.activity_fps

    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }

    /**
     * Hardware back goes through the same unsaved-change check as the toolbar back icon.
     */
    override fun onBackPressed() {
        configBack()
    }

    private fun initEvent() {
        addTo(findViewById<NToolbar>(R.id.toolbar).leftIconView.setOnShakeProofClickListener {
            configBack()
        })

        // The toolbar's right text acts as the save action.
        addTo(findViewById<NToolbar>(R.id.toolbar).rightTextView.setOnShakeProofClickListener {
            callServiceSave()
        })

        // Testing validates the merchant ID the same way as saving, so an empty field stops it
        // before any request.
        addTo(findViewById<ThemeButton>(R.id.testingButton).setOnShakeProofClickListener {
            callTestingAPI()
        })
        addTo(findViewById<ThemeButton>(R.id.createFPSAC).setOnShakeProofClickListener {
            OpenUrlUtils.shared.openBrowser("https://link.store.example/fps_regform")
        })
    }

    private fun initCommon() {
        // Only the merchant ID is shown; if the model or its merId is null, the field keeps its
        // layout content.
        fpsInfoModel = App.me.account?.fpsModel
        fpsInfoModel?.run {
            merId?.let { findViewById<InfoEditTextView>(R.id.merchantId).setContent(it) }
        }

    }

    private fun configBack() {
        val merid =  findViewById<InfoEditTextView>(R.id.merchantId).content

        // Compares the raw, untrimmed text with the saved ID, so an added trailing space counts as
        // a change even though saving would trim it.
        if (merid != fpsInfoModel?.merId) {
            // Declining discards the edit and leaves; accepting saves, and the screen then closes
            // only if the save succeeds.
            showConfirmDialog(getString(R.string.TXT_STORE_Save_Before_Back), "") { isOk ->
                if (!isOk) {
                    notifyPaymentOptionUpdated()
                    finish()
                } else {
                    callServiceSave()
                }
            }

        } else {
            notifyPaymentOptionUpdated()
            finish()
        }
    }

    //region Navigation
    private fun notifyPaymentOptionUpdated() {
        // Posted sticky so a subscriber that registers after this screen has closed still receives
        // it.
        EventBus.getDefault().postSticky(EventConstantForStore.StorePaymentSettingUpdate(PaymentType.FPS))
    }
    //endregion

    //region Data API
    private fun verificationData(): HashMap<String, Any> {

        // Trimmed first, so a field holding only spaces is treated as empty.
        val merchantID =  findViewById<InfoEditTextView>(R.id.merchantId).content.trim()
        if (merchantID.isEmpty()) {
            // Callers catch this and show its message; no request is sent.
            throw Exception(getString(R.string.TXT_APP_Msg_input_field) + " : " + getString(R.string.TXT_STORE_Payment_Accept_FPS_MerchantID))
        }

        val params = hashMapOf<String, Any>()
        params["mer_id"] = merchantID
        // Saving always sends enabled as true, so saving an ID here also turns FPS on.
        params["enabled"] = true

        return params
    }


    private fun callServiceSave() {
        hideKB()
        try {
            val params = verificationData()
            // Loading is shown only after validation passes, so a validation failure never leaves
            // a spinner up.
            showLoading()

            DataRepository.shared.setupFPSInfo(params) { account, err ->
                hideLoading()

                // On error the screen stays open with the message, and neither the account nor the
                // event is touched.
                if (null != err) {
                    showMessageDialog(err.message)
                    return@setupFPSInfo
                }

                // A null account with no error skips the local account update, but the screen
                // still posts the event and closes.
                account?.run {
                    onUpdateAccountInfo(this)
                }

                notifyPaymentOptionUpdated()
                finish()
            }

        } catch (e: Exception) {
            // An exception with a null localized message produces no dialog.
            e.localizedMessage?.let {
                showMessageDialog(it)
            }
        }
    }

    private fun callTestingAPI() {
        hideKB()
        try {
            val params = verificationData()
            showLoading()

            DataRepository.shared.onTestingAC(params) { qrCodeImgUrl, result, testId, err ->
                hideLoading()

                if (null != err) {
                    showMessageDialog(err.message)
                    return@onTestingAC
                }
                // The testing screen opens only when both the image URL and the test ID are
                // present; otherwise nothing visible happens.
                if (qrCodeImgUrl != null && testId != null) {
                    startActivity<FPSTesttingActivity>(
                        FPSTesttingActivity.QRCODEURLKEY to qrCodeImgUrl,
                        FPSTesttingActivity.TESTIDKEY to testId
                    )
                }
            }

        } catch (ex: Exception) {
            ex.localizedMessage?.let {
                showMessageDialog(it)
            }
        }
    }
    //endregion

}
