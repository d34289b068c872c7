/*
 * Shows the two ways to receive a phone verification code, with the phone number passed in the
 * intent highlighted in each description. Each button asks the view model for a code of its type.
 * The activity follows the request through the view model's loading status and, on success, opens
 * GMCVerifyPhoneActivity with the returned value.
 */
package com.garmerel.boutir.activity.google

import android.os.Bundle
import androidx.lifecycle.Observer
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.google.viewModels.GMCVerifyPhoneMenuViewModel
import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import com.garmerel.boutir.utils.inject
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.widget.RichTextView.RichTextView
import kotlinx.android.synthetic.main.activity_gmcverify_phone_menu.*
import org.jetbrains.anko.internals.AnkoInternals
import org.koin.androidx.viewmodel.ext.android.viewModel

class GMCVerifyPhoneMenuActivity : BasicActivity() {

    private val viewModel: GMCVerifyPhoneMenuViewModel by viewModel()
    /**
     * A missing extra falls back to an empty string; lazy reading means the intent is first read
     * when initCommon builds the descriptions.
     */
    private val phoneNumber: String by lazy { intent.getStringExtra("PhoneNumberKey") ?: "" }

    override fun setLayout(): Int? {
        return R.layout.activity_gmcverify_phone_menu
    }

    override fun onBindView(savedInstanceState: Bundle?) {
        // The status observer is registered before the click listeners are attached.
        initCommon()
        initEvent()
    }

    private fun initCommon() {
        needBackButton = true

        val textMessageDesc = getString(R.string.TXT_Promotion_GMC_Phone_Verified_Text_Message_Desc).inject(hashMapOf("phoneNumber" to phoneNumber))
        val voiceCallDesc = getString(R.string.TXT_Promotion_GMC_Phone_Verified_Voice_Call_Desc).inject(hashMapOf("phoneNumber" to phoneNumber))

        // Highlight the phone number inside each description
        textMessageView.text = RichTextView(this, textMessageDesc).matchFirst(phoneNumber).textColor(R.color.google_ad_main_green).bold().activateLink(textMessageView)
        phoneCallView.text = RichTextView(this, voiceCallDesc).matchFirst(phoneNumber).textColor(R.color.google_ad_main_green).bold().activateLink(phoneCallView)

        // Bound to this activity's lifecycle, so updates are delivered only while it is active.
        viewModel.loadingStatus.observe(this, Observer {
            when (it) {
                is OutputProtocolType.Loading -> {
                    hideKB()
                    showLoading()
                }
                is OutputProtocolType.Failure -> {
                    hideLoading()
                    // When the throwable has no message, the spinner is still hidden but no dialog
                    // appears.
                    it.throwable.message?.let { it1 -> showMessageDialog(it1) }
                }
                is OutputProtocolType.SuccessResult -> {
                    hideLoading()
                    // The success data is passed on as the "VerificationIdKey" extra, and this
                    // activity is not finished.
                    AnkoInternals.internalStartActivity(
                        this@GMCVerifyPhoneMenuActivity,
                        GMCVerifyPhoneActivity::class.java,
                        arrayOf("VerificationIdKey" to it.data)
                    )
                }
                else -> {}
            }
        })
    }

    private fun initEvent() {
        // The result of either request comes back through loadingStatus, not from this call.
        addTo(textMessageButton.setOnShakeProofClickListener { viewModel.getVerifyCode(VerifyPhoneType.TextMessage) })
        addTo(phoneCallButton.setOnShakeProofClickListener { viewModel.getVerifyCode(VerifyPhoneType.VoiceCall) })
    }
}
