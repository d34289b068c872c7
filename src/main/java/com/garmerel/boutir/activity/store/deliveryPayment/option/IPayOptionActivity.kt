/*
 * Lets a store enter its iPay88 merchant code and key, shown prefilled from the current account
 * when it already accepts iPay. Two text-change streams keep one shared unsaved-edits flag, which
 * decides whether leaving asks for confirmation first. Saving checks both fields, sends them
 * through DataRepository, copies the returned values into App.me.account, posts a sticky
 * payment-update event and closes the screen.
 */
package com.garmerel.boutir.activity.store.deliveryPayment.option

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.jakewharton.rxbinding4.widget.textChanges
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BaseActivity
import com.garmerel.boutir.activity.store.deliveryPayment.PaymentType
import com.garmerel.boutir.app.App
import com.garmerel.boutir.app.EventConstantForStore
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.utils.showConfirmDialog
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.activity_ipay_option.*
import org.greenrobot.eventbus.EventBus

class IPayOptionActivity: BaseActivity() {

    /**
     * Both field listeners write this one flag, so it only shows whether the field edited last
     * differs from its stored value.
     */
    private var isNeedToSave = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ipay_option)

        toolbar.leftIconView.setOnClickListener { confirmBack() }
        toolbar.rightTextView.setOnClickListener { save() }
        registeriPayButton.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://link.shop.example/iPay88-online-application"))
            startActivity(intent)
        }

        mechantCodeEditTextView.contentView.run {
            compositeDisposable.add(
                    this.textChanges()
                            .observeOn(AndroidSchedulers.mainThread())
                            .compose(provider.bindToLifecycle())
                            .subscribe {
                                val text = it.toString().trim()
                                isNeedToSave = (text != App.me.account!!.iPayMerchantCode)
                            }
            )
        }

        mechantKeyEditTextView.contentView.run {
            compositeDisposable.add(
                    this.textChanges()
                            .observeOn(AndroidSchedulers.mainThread())
                            .compose(provider.bindToLifecycle())
                            .subscribe {
                                val text = it.toString().trim()
                                isNeedToSave = (text != App.me.account!!.iPayMerchantKey)
                            }
            )
        }

        // Runs after the listeners are attached, so the setText calls emit through them; each text
        // then equals the stored value and the flag ends up false.
        if (App.me.account!!.isAcceptiPay) settingData()
    }

    private fun save() {
        hideKB()

        val code = mechantCodeEditTextView.content.trim()
        val key = mechantKeyEditTextView.content.trim()
        // The code is checked before the key, so only the first empty field is named in the toast.
        if (code.isEmpty()) {
            showToast(getString(R.string.TXT_APP_Msg_input_field) + getString(R.string.TXT_STORE_Payment_iPay88_Code_Title))
            return
        } else if (key.isEmpty()) {
            showToast(getString(R.string.TXT_APP_Msg_input_field) + getString(R.string.TXT_STORE_Payment_iPay88_Key_Title))
            return
        }

        showLoading()
        DataRepository.shared.saveIPayPaymentOption(code, key, true) { t1, t2 ->
            hideLoading()

            // On error the message is shown and the screen stays open; on success a null result
            // leaves the account unchanged but the screen still closes.
            when {
                t2 != null -> showMessageDialog(t2.localizedMessage)
                else -> {
                    t1?.run {
                        App.me.account!!.isAcceptiPay = status
                        App.me.account!!.iPayMerchantCode = this.code
                        App.me.account!!.iPayMerchantKey = this.key
                    }

                    backAndNotification()
                    finish()
                }
            }
        }

    }

    private fun settingData() {
        mechantCodeEditTextView.contentView.setText(App.me.account!!.iPayMerchantCode)
        mechantKeyEditTextView.contentView.setText(App.me.account!!.iPayMerchantKey)
    }

    private fun backAndNotification() {
        // Posted as sticky so a subscriber that registers after this screen closes still receives
        // the IPay update.
        EventBus.getDefault()
                .postSticky(EventConstantForStore.StorePaymentSettingUpdate(PaymentType.IPay))
    }

    override fun onBackPressed() {
        confirmBack()
    }

    private fun confirmBack() {
        if (isNeedToSave) {
            val message = getString(R.string.TXT_STORE_Save_Before_Back)
            // A positive answer runs save(), which closes the screen only if the request succeeds.
            showConfirmDialog(message, true, completion = {
                when (it) {
                    true -> save()
                    else -> {
                        backAndNotification()
                    }
                }
            })
        } else {
            backAndNotification()
            finish()
        }
    }
}
