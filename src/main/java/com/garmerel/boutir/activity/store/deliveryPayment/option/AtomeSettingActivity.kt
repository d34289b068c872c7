/*
 * Lets a store enter an Atome active code and password, check that both are filled in, and save
 * them through AtomeSettingViewModel. The view model's form LiveData fills both fields and is also
 * the baseline used to detect unsaved edits. Its loading-status LiveData drives the spinner and
 * the error dialog; on success it posts a sticky StorePaymentSettingUpdate event and closes the
 * screen. The toolbar arrow and system back both run onBackPressed, which prompts only when a
 * field changed. The save item and that prompt both lead through a confirm dialog, then
 * validation, then onSaveAtomeInfo.
 */
package com.garmerel.boutir.activity.store.deliveryPayment.option

import android.os.Bundle
import android.util.Log
import com.jakewharton.rxbinding4.appcompat.navigationClicks
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import com.garmerel.boutir.activity.store.deliveryPayment.PaymentType
import com.garmerel.boutir.activity.store.deliveryPayment.viewModels.AtomeSettingViewModel
import com.garmerel.boutir.app.EventConstantForStore
import com.garmerel.boutir.utils.AppUtils
import com.garmerel.boutir.utils.OpenUrlUtils
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.utils.showConfirmDialog
import io.reactivex.rxjava3.kotlin.subscribeBy
import kotlinx.android.synthetic.main.activity_atome_setting.*
import org.greenrobot.eventbus.EventBus
import org.koin.androidx.viewmodel.ext.android.getViewModel
import kotlin.LazyThreadSafetyMode

class AtomeSettingActivity : BasicActivity() {

    /**
     * NONE skips locking, which holds as long as every access stays in UI callbacks on the main
     * thread, as all uses here do.
     */
    private val viewModel: AtomeSettingViewModel by lazy(LazyThreadSafetyMode.NONE) { getViewModel<AtomeSettingViewModel>() }

    override fun setLayout(): Int? = R.layout.activity_atome_setting

    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }

    override fun onBackPressed() {
        // Accepting the prompt does not finish directly; the screen closes only after the save
        // reports success.
        if (isNeedToSave()) {
            this.showConfirmDialog(
                getString(R.string.TXT_STORE_Save_Before_Back),
                touchCancel = true
            ) {
                if (!it) return@showConfirmDialog
                onShowConfirmDialog()
            }
        }else {
            finish()
        }
    }

    private fun initCommon() {
        needBackButton = true

        // Each emission overwrites whatever the user has typed into both fields.
        viewModel.atomeFormModelLiveData.observe(this) { atomeForm ->
            userNameView.setContent(atomeForm.activeCode)
            passwordView.setContent(atomeForm.password)
        }

        viewModel.loadingStatus.observe(this) { status ->
            when (status) {
                is OutputProtocolType.Loading -> {
                    hideKB()
                    showLoading()
                }
                is OutputProtocolType.Failure -> {
                    hideLoading()
                    // A failure whose message is null hides the spinner and shows no dialog.
                    status.throwable.message?.let {
                        showMessageDialog(it)
                    }
                }
                is OutputProtocolType.Success -> {
                    hideLoading()
                    // A sticky post lets a subscriber registered after this screen closes still
                    // receive the update.
                    EventBus.getDefault().postSticky(EventConstantForStore.StorePaymentSettingUpdate(PaymentType.Atome))
                    finish()
                }
                else -> {}
            }
        }
    }

    private fun initEvent() {
        // The toolbar arrow goes through onBackPressed, so it runs the same unsaved-changes check
        // as the system back key.
        newToolbar.navigationClicks().subscribeBy(
            onError = {
                if (AppUtils.shared.isDebug()) {
                    Log.i(
                        AtomeSettingActivity::class.java.simpleName,
                        "監聽返回按鈕異常 -> $it"
                    )
                }
            },
            onNext = {
                onBackPressed()
            })

        // Unlike back, this always asks for confirmation, even when nothing changed.
        addTo(rightItem.setOnShakeProofClickListener {
            onShowConfirmDialog()
        })

        addTo(getItNowButton.setOnShakeProofClickListener {
            OpenUrlUtils.shared.openBrowser("https://www.atome.hk/registration-form/boutir23542620210510")
        })
    }

    private fun onShowConfirmDialog() {
        showConfirmDialog(
            "",
            getString(R.string.TXT_Store_Payment_Atome_Setting_Confirm_Message),
            R.string.TXT_Confirm, R.string.TXT_APP_Cancel,
            touchCancel = false,
        ) {
            if (!it) return@showConfirmDialog
            onVaildAndSaveData()
        }
    }

    /**
     * Fields are checked in order, so only the first blank one is reported: with both empty, only
     * the code message shows.
     */
    private fun onVaildAndSaveData() {
        val activeCode = userNameView.content
        val password = passwordView.content

        if (activeCode.isEmpty()) {
            showMessageDialog(
                getString(R.string.TXT_APP_Msg_input_field) + getString(R.string.TXT_Store_Payment_Atome_Setting_Code_Title)
            )
            return
        }

        if (password.isEmpty()) {
            showMessageDialog(
                getString(R.string.TXT_APP_Msg_input_field) + getString(R.string.TXT_MEMBER_Password)
            )
            return
        }

        // The outcome comes back through the loadingStatus observer, not from this call.
        viewModel.onSaveAtomeInfo(
            activeCode,
            password,
        )
    }

    private fun isNeedToSave(): Boolean {
        val oriAtomeForm = viewModel.atomeFormModelLiveData.value
        // If no form has loaded yet, the stored value is null and never equals the text, so back
        // always prompts. With a stored code of A and B typed in, the result is true.
        return oriAtomeForm?.activeCode != userNameView.content ||
                    oriAtomeForm?.password != passwordView.content

    }
}
