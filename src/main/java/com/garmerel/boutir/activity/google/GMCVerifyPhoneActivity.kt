/*
 * Screen where the user enters a phone verification code. Its view model is built with the verify
 * type and verification id from the intent. The view model's loadingStatus events drive the
 * loading indicator, error dialogs and the resend countdown, and a SuccessAndBack event calls
 * FinishActivityManager with GoogleMCPreviewActivity. The verify button is enabled only when the
 * input has five or more characters. The job field holds the running countdown so that a refresh
 * can cancel it before a new one starts.
 */
package com.garmerel.boutir.activity.google

import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import com.jakewharton.rxbinding4.widget.textChanges
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.google.viewModels.GMCVerifyPhoneViewModel
import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import com.garmerel.boutir.manager.FinishActivityManager
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import io.reactivex.rxjava3.kotlin.subscribeBy
import kotlinx.android.synthetic.main.activity_gmcverify_phone.*
import kotlinx.coroutines.Job
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

class GMCVerifyPhoneActivity : BasicActivity() {

    // View Model
    private val verificationId: String by lazy { this.intent.getStringExtra("VerificationIdKey") ?: "" }
    /**
     * A missing extra falls back to TextMessage. An extra that names no constant of
     * VerifyPhoneType makes valueOf throw.
     */
    private val verifyType: VerifyPhoneType by lazy { VerifyPhoneType.valueOf(this.intent.getStringExtra("verifyTypeKey") ?: VerifyPhoneType.TextMessage.name) }
    private val viewModel by viewModel<GMCVerifyPhoneViewModel> { parametersOf(verifyType, verificationId) }

    // Property
    private var job: Job? = null

    override fun setLayout(): Int? {
        return R.layout.activity_gmcverify_phone
    }

    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }

    private fun initCommon() {
        needBackButton = true
        // Failure events whose throwable has a null message hide the loading indicator but show no
        // dialog.
        viewModel.loadingStatus.observe(this, Observer { event ->
            when (event) {
                is OutputProtocolType.Loading -> {
                    hideKB()
                    showLoading()
                }
                is OutputProtocolType.Failure -> {
                    hideLoading()
                    event.throwable.message?.let {
                        showMessageDialog(it)
                    }
                }
                is OutputProtocolType.SuccessRefresh -> {
                    hideLoading()
                    // The old countdown is cancelled before a new one starts, so two countdowns
                    // never update the label and the buttons at the same time.
                    job?.let {
                        it.cancel()
                        job = null
                    }
                    onStartCountDown()
                }
                is OutputProtocolType.SuccessAndBack -> {
                    hideLoading()
                    FinishActivityManager.shared.finishTargetAfterActivity(GoogleMCPreviewActivity::class.java)
                }
                is OutputProtocolType.Success -> {
                    hideLoading()
                }
                else -> {}
            }
        })
        // The check runs on the raw text, while the click handler trims it. So five characters
        // that include spaces enable the button even though fewer are sent.
        inputTextField.textChanges().map { (it.length >= 5) }.subscribeBy(
                onError = {},
                onNext = {
                    verifyButton.isEnabled = it
                    verifyButton.alpha = if (it) 1f else 0.25f
                }
        ).addTo()
        // The first countdown starts when the page opens, and the resend button stays hidden until
        // it ends.
        onStartCountDown()
    }

    private fun initEvent() {
        this.verifyButton.setOnShakeProofClickListener {
            // The trimmed input goes to the view model. The result comes back through
            // loadingStatus.
            viewModel.onVerifyPhone(inputTextField.text.toString().trim())
        }.addTo()
        this.sendAgainButton.setOnShakeProofClickListener {
            viewModel.getVerifyCode()
        }.addTo()
    }

    // function
    private fun onStartCountDown() {
        // Starts a countdown from 60. The first callback runs on every tick, and the second one
        // hides the countdown and shows the resend button.
        job = viewModel.countDownCoroutines(60, {
            if (countDownContainerView.visibility != View.VISIBLE) {
                countDownContainerView.visibility = View.VISIBLE
            }
            if (sendAgainButton.visibility == View.VISIBLE) {
                sendAgainButton.visibility = View.GONE
            }
            // The value is split into minutes and seconds and each is zero-padded. For example, 75
            // gives m = 1 and s = 15, which shows as "01:15".
            val m = it % 3600 / 60
            val s = it % 3600 % 60
            val mm = if (m > 9) m.toString() else "0$m"
            val ss = if (s > 9) s.toString() else "0$s"
            countDownLabel.text = "$mm:$ss"
        }, {
            countDownContainerView.visibility = View.GONE
            sendAgainButton.visibility = View.VISIBLE
        })
    }
}
