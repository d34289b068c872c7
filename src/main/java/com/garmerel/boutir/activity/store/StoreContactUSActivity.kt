/*
 * Lets the user edit or clear the store's contact phone and email and save them through the
 * service. initCommon fills the two inputs from the cached App.me.account, and initEvent wires the
 * toolbar, save and remove buttons. Back navigation, save and remove all end in callService, which
 * checks the input, sends both values, reloads store detail, updates the account info and closes
 * the screen. The same cached account is the baseline that isNeedToSave compares the inputs
 * against.
 */
package com.garmerel.boutir.activity.store

import android.os.Bundle
import android.util.Log
import androidx.appcompat.widget.AppCompatButton
import androidx.lifecycle.lifecycleScope
import com.jakewharton.rxbinding4.appcompat.navigationClicks
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.store.models.onUpdateAccountInfo
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.getStoreDetailNew
import com.garmerel.boutir.manager.rx.onSuspendEditStoreInfo
import com.garmerel.boutir.utils.AppUtils
import com.garmerel.boutir.utils.isEmail
import com.garmerel.boutir.utils.setHidden
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.utils.showConfirmDialog
import com.garmerel.boutir.widget.theme.ThemeTextInputEditText
import com.garmerel.boutir.widget.theme.ThemeTextView
import com.garmerel.boutir.widget.theme.ThemeToolbar
import io.reactivex.rxjava3.kotlin.subscribeBy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flatMapConcat
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onStart

class StoreContactUSActivity : BasicActivity() {

    override fun setLayout(): Int? {
        return R.layout.activity_store_contact_usactivity
    }

    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }

    /**
     * If there are changes and the user accepts, the values are saved; the screen closes only when
     * the save succeeds. If the user declines, the screen stays open, because only the no-change
     * branch calls finish here.
     */
    override fun onBackPressed() {
        if (isNeedToSave()) {
            val msg = getString(R.string.TXT_STORE_Save_Before_Back)
            showConfirmDialog(msg, true) {
                if (it) {
                    callService()
                }
            }
        } else {
            finish()
        }
    }

    private fun initCommon() {
        this.needBackButton = true

        val account = App.me.account

        var phone = account?.storeContactPhone.orEmpty()
        val email = account?.storeContactEmail.orEmpty()

        // True only when both stored contact values are empty, in which case the phone falls back
        // to keyReplyPhone. The flag later decides whether the remove button is hidden.
        val firstUsed: Boolean

        // With no store contact set yet, prefill the key reply phone
        if (phone.isEmpty() && email.isEmpty()) {
            phone = account?.keyReplyPhone.orEmpty()
            firstUsed = true
        } else {
            firstUsed = false
        }

        (findViewById<ThemeTextInputEditText>(R.id.phoneInputView)).setText(phone)
        (findViewById<ThemeTextInputEditText>(R.id.emailInputView)).setText(email)

        // The remove button's visibility is set only for accounts where isCreateGMC is false, and
        // it is hidden when nothing is stored yet. Otherwise the button keeps its layout default.
        if (account != null) {
            if (!account.isCreateGMC) {
                val removeOptionItem = findViewById<AppCompatButton>(R.id.removeOptionItem)
                removeOptionItem.setHidden(firstUsed)
            }
        }
    }

    private fun initEvent() {
        val newToolbar = findViewById<ThemeToolbar>(R.id.newToolbar)
        // Toolbar navigation goes through onBackPressed, so the unsaved-changes prompt applies
        // here too. A stream error is only logged, and only in debug builds.
        addTo(newToolbar.navigationClicks()
            .subscribeBy(
                onError = {
                    if (AppUtils.shared.isDebug()) {
                        Log.i(StoreContactUSActivity::class.java.simpleName, "監聽返回異常 -> $it")
                    }
                },
                onNext = {
                    onBackPressed()
                }))

        val rightItem = findViewById<ThemeTextView>(R.id.rightItem)
        addTo(rightItem.setOnShakeProofClickListener {
            callService()
        })

        val removeOptionItem = findViewById<AppCompatButton>(R.id.removeOptionItem)
        // After confirmation, callService(true) still runs the isCreateGMC checks on the current
        // input before it blanks both values.
        addTo(removeOptionItem.setOnShakeProofClickListener {
            showMessageDialog(
                R.string.TXT_Confirm,
                R.string.TXT_APP_Cancel,
                R.string.TXT_Store_Contact_US_Confirm_Remove
            ) {
                if (it) {
                    callService(true)
                }
            }
        })
    }

    /**
     * Compares the untrimmed input text with the stored values. For example, a stored phone of
     * "12345678" and input "12345678 " count as a change even though callService trims. A null
     * account, or a phone prefilled from keyReplyPhone, also reports a change.
     */
    private fun isNeedToSave(): Boolean {
        val phone = (findViewById<ThemeTextInputEditText>(R.id.phoneInputView)).text.toString()
        val account = App.me.account

        if (phone == account?.storeContactPhone) {
            val email = (findViewById<ThemeTextInputEditText>(R.id.emailInputView)).text.toString()
            return (email != App.me.account?.storeContactEmail)
        }

        return true
    }

    /**
     * The checks apply only when isCreateGMC is true. The trimmed phone needs at least 8
     * characters, so a 7-digit number is rejected, and the email must pass isEmail. A failed check
     * shows a dialog and sends nothing.
     */
    fun callService(isRemove: Boolean = false) {
        var phone =
            (findViewById<ThemeTextInputEditText>(R.id.phoneInputView)).text.toString().trim()
        var email =
            (findViewById<ThemeTextInputEditText>(R.id.emailInputView)).text.toString().trim()

        App.me.account?.let { account ->
            if (account.isCreateGMC) {
                if (phone.isEmpty() || phone.length < 8) {
                    showMessageDialog(R.string.TXT_PHONE_Length_Restriction)
                    return
                }

                if (!email.isEmail()) {
                    showMessageDialog(R.string.TXT_Change_Email_Box_Error_Title)
                    return
                }
            }

        }

        // Blanking happens after validation, so removal sends two empty strings.
        if (isRemove) {
            phone = ""
            email = ""
        }

        // flatMapConcat starts the store-detail fetch only after the edit call has emitted without
        // error. flowOn(Dispatchers.IO) runs both service calls on IO, while onStart, catch and
        // collect stay in the lifecycle scope. Any thrown error hides the loading indicator and
        // shows its message if there is one, and the screen stays open. On success, the fresh
        // store detail updates the account before finish.
        lifecycleScope.launch {
            flow {
                val result = RxServiceFactory.shared.onSuspendEditStoreInfo(
                    hashMapOf(
                        "store_contact_phone" to phone,
                        "store_contact_email" to email
                    )
                )

                emit(result)
            }.flatMapConcat { (_, err) ->
                if (err != null) throw err

                flow {
                    // The third component is the fetch error; a non-null error is thrown so that
                    // catch handles it.
                    val (storeDetail, _, errStoreDetail) = RxServiceFactory.shared
                        .getStoreDetailNew()

                    if (errStoreDetail != null) throw errStoreDetail

                    emit(storeDetail)
                }
            }.flowOn(Dispatchers.IO)
                .onStart {
                    hideKB()
                    showLoading()
                }.catch {
                    hideLoading()
                    it.message?.let { it1 -> showMessageDialog(it1) }
                }.collect {
                    hideLoading()
                    onUpdateAccountInfo(it)
                    finish()
                }
        }
    }
}
