/*
 * Lets a store set up its PayMe payment option, either as a personal account (name, number and
 * expiry) or as a business account entered through an activation code. initCommon reads the
 * account from App.me, reuses its first PayMe option if one exists, fills in the fields and picks
 * the starting segment, while initEvent wires up the toolbar, help links and segment toggles.
 * Saving goes through onSaveAction, onUpdatePaymeOptions, an optional onSettingBusiness and
 * finally onUpdateAccount, which reloads the store, posts a sticky event and finishes. The shared
 * flags isCreatePersonal and isCreateBusiness decide which fields validate checks and which save
 * path runs, and validation errors arrive as BTThrowable and are shown in a dialog.
 */
package com.garmerel.boutir.activity.store.deliveryPayment.option

import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.core.view.ViewCompat
import com.google.android.material.textfield.TextInputLayout
import com.jakewharton.rxbinding4.view.clicks
import com.jakewharton.rxbinding4.widget.textChanges
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.store.deliveryPayment.PaymentType
import com.garmerel.boutir.activity.store.deliveryPayment.dialog.PaymeOptionConfirmDialog
import com.garmerel.boutir.activity.store.models.StorePaymentOption
import com.garmerel.boutir.activity.store.models.onUpdateAccountInfo
import com.garmerel.boutir.app.App
import com.garmerel.boutir.app.EventConstantForStore
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.manager.onModifyPayment
import com.garmerel.boutir.manager.onSettingPaymeBusiness
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.getStoreDetail
import com.garmerel.boutir.util.Common
import com.garmerel.boutir.utils.BTThrowable
import com.garmerel.boutir.utils.LanguageUtil
import com.garmerel.boutir.utils.OpenUrlUtils
import com.garmerel.boutir.utils.REGEX_START_NONZERO
import com.garmerel.boutir.utils.setHintColor
import com.garmerel.boutir.widget.NToolbar
import com.garmerel.boutir.widget.custom.InfoEditTextView
import com.garmerel.boutir.widget.theme.ThemeBackgroundTextView
import com.garmerel.boutir.widget.theme.ThemeLinearLayout
import com.garmerel.boutir.widget.theme.ThemeTextView
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.kotlin.subscribeBy
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import org.greenrobot.eventbus.EventBus

class PayMeOptionNewActivity : BasicActivity() {

    /**
     * The option being edited. It starts as a new PayMe-typed option and is swapped for the
     * account's existing one in initCommon. When saving, its fields are overwritten from the
     * inputs.
     */
    private var paymeOptionMode = StorePaymentOption(PaymentType.PayMe.identifier)
    /**
     * The active segment. The segment click listeners always set it opposite to isCreateBusiness,
     * and validate, onSaveAction and onChangeSegment branch on it.
     */
    private var isCreatePersonal = false
    private var isCreateBusiness = false
    private var isCreated = true

    override fun setLayout(): Int? {
        return R.layout.activity_payme_option
    }

    override fun onBindView(savedInstanceState: Bundle?) {
        // Order matters: initCommon sets the segment flags that the listeners registered by
        // initEvent later toggle.
        initCommon()
        initEvent()
    }

    override fun onBackPressed() {
        // The sticky update event is posted even when nothing was saved, so a listener is told
        // about the payment setting on any return.
        notifyPaymentOptionUpdated()
        finish()
    }

    private fun initCommon() {
        findViewById<TextInputLayout>(R.id.activationCodeLayout).run {
            hint = getString(R.string.TXT_STORE_Payment_PayMe_Business_Activation_Code_Title)
            setHintColor(R.color.COLOR_Theme_text)
        }

        val account = App.me.account
        // Keeps only options typed as PayMe. A null account or a null list gives an empty list.
        val options = account?.storePaymentOptions?.filter {
            it.type == PaymentType.PayMe.identifier
        } ?: listOf()

        //若已有PayMe option，選擇現有Payment option
        if (options.isEmpty() && account?.hasPaymeBusiness == false) {
            isCreated = true
        } else if (options.isNotEmpty()) {
            // When several PayMe options exist, only the first is edited. Saving then replaces all
            // of them with this one, because onUpdatePaymeOptions drops every PayMe entry before
            // adding it back.
            paymeOptionMode = options.first()
        }

        findViewById<ThemeLinearLayout>(R.id.headerView).visibility = View.VISIBLE
        // Both containers start hidden, and onChangeSegment's end action later reveals the chosen
        // one.
        findViewById<ThemeLinearLayout>(R.id.personalContainerView).visibility = View.GONE
        findViewById<ThemeLinearLayout>(R.id.businessContainerView).visibility = View.GONE

        //預設有效期
        findViewById<InfoEditTextView>(R.id.accountExpiryDateView).setContent("1")
        //清除不以非零數字開頭的輸入
        addTo(
            findViewById<InfoEditTextView>(R.id.accountExpiryDateView).contentView.textChanges().subscribe {
                // Any emitted text that fails REGEX_START_NONZERO empties the field. Subscribing
                // also checks the current value, so the preset "1" is tested once as well.
                if (!REGEX_START_NONZERO.matches(it)) {
                    findViewById<InfoEditTextView>(R.id.accountExpiryDateView).clearText()
                }
            }
        )

        if (findViewById<ThemeLinearLayout>(R.id.headerView).visibility == View.GONE) {
            isCreatePersonal = true
            findViewById<InfoEditTextView>(R.id.accountNameView).setContent(
                paymeOptionMode.accountName ?: "")
            findViewById<InfoEditTextView>(R.id.accountNumView).setContent(
                paymeOptionMode.accountNumber ?: "")
        }
        //設置默認現有狀態
        else if (account?.hasPaymeBusiness == true && account.paymeBusinessModel != null) {
            //paymentBusiness
            findViewById<ThemeBackgroundTextView>(R.id.businessView).onChangeSelected = true
            findViewById<ThemeBackgroundTextView>(R.id.personalView).onChangeSelected = false

            // The four business credential fields go into the activation code box one per line. A
            // later business save sends this same text, trimmed, through onSettingBusiness.
            var codeStr =
                "Client ID: ${account.paymeBusinessModel!!.clientId}\n" +
                        "Client Secret: ${account.paymeBusinessModel!!.clientSecret}\n" +
                        "Signing Key ID: ${account.paymeBusinessModel!!.signingKeyId}\n" +
                        "Signing Key: ${account.paymeBusinessModel!!.signingKey}"

            findViewById<EditText>(R.id.activationCodeView).setText(codeStr)
            isCreateBusiness = true
        }
        //personal
        else {
            // Personal is the fallback, which covers an account with no PayMe option at all.
            // Missing name and number become empty strings.
            findViewById<ThemeBackgroundTextView>(R.id.personalView).onChangeSelected = true
            findViewById<ThemeBackgroundTextView>(R.id.businessView).onChangeSelected = false
            isCreatePersonal = true
            findViewById<InfoEditTextView>(R.id.accountNameView).setContent(
                paymeOptionMode.accountName ?: "")
            findViewById<InfoEditTextView>(R.id.accountNumView).setContent(
                paymeOptionMode.accountNumber ?: "")
            // A stored expiry of 0 is shown as "1", the same default used above and when saving.
            findViewById<InfoEditTextView>(R.id.accountExpiryDateView).setContent(
                if (paymeOptionMode.expiryDate != 0) paymeOptionMode.expiryDate.toString() else 1.toString())
        }
        // Runs once to show the starting segment. If neither flag is set, both containers stay
        // hidden.
        onChangeSegment()
    }

    private fun initEvent() {
        // 返回鍵
        addTo(
            findViewById<NToolbar>(R.id.toolbar).leftIconView.clicks()
                .throttleFirst(500L, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .compose(provider.bindToLifecycle())
                .subscribe {
                    // Same effect as onBackPressed: notify, then close without saving.
                    notifyPaymentOptionUpdated()
                    finish()
                }
        )

        addTo(
            findViewById<NToolbar>(R.id.toolbar).rightTextView.clicks()
                .throttleFirst(500L, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .compose(provider.bindToLifecycle())
                .subscribe {
                    // With the header hidden, saving skips the confirm dialog and calls
                    // onUpdatePaymeOptions directly. Otherwise onSaveAction asks for confirmation
                    // first.
                    if (findViewById<ThemeLinearLayout>(R.id.headerView).visibility == View.GONE) {
                        showLoading()
                        // isRemove is false, so validate runs and the PayMe option is rebuilt from
                        // the inputs. The business call follows only when the account already has
                        // PayMe business.
                        onUpdatePaymeOptions(false, App.me.account?.hasPaymeBusiness == true)
                    } else {
                        onSaveAction()
                    }
                }
        )

        findViewById<ThemeTextView>(R.id.learnMoreView).apply {
            addTo(
                clicks()
                    .throttleFirst(500L, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                    .compose(provider.bindToLifecycle())
                    .subscribe {
                        // Which help page opens depends only on LanguageUtil.isChinese.
                        if (LanguageUtil.isChinese()) {
                            OpenUrlUtils.shared.openBrowser("https://academy.storeapp.example/2019/09/10/about-payme-for-business/")
                        } else {
                            OpenUrlUtils.shared.openBrowser("https://academyen.storeapp.example/2019/09/10/about-payme-for-business/")
                        }
                    }
            )
        }

        findViewById<ThemeTextView>(R.id.registerNowView).apply {
            addTo(
                clicks().throttleFirst(500L, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                    .compose(provider.bindToLifecycle())
                    .subscribe {
                        OpenUrlUtils.shared.openBrowser("https://link.storeapp.example/payme_regform")
                    }
            )
        }

        findViewById<ThemeTextView>(R.id.getPaymeBusinessView).apply {
            addTo(
                clicks()
                    .throttleFirst(500L, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                    .compose(provider.bindToLifecycle())
                    .subscribe {
                        if (LanguageUtil.isChinese()) {
                            OpenUrlUtils.shared.openBrowser("https://academy.storeapp.example/2019/09/10/about-download-payme-for-business/")
                        } else {
                            OpenUrlUtils.shared.openBrowser("https://academyen.storeapp.example/2019/09/10/about-download-payme-for-business/")
                        }
                    }
            )
        }


        findViewById<ThemeTextView>(R.id.getActivationCodeView).apply {
            addTo(
                clicks()
                    .throttleFirst(500L, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                    .compose(provider.bindToLifecycle())
                    .subscribe {
                        if (LanguageUtil.isChinese()) {
                            OpenUrlUtils.shared.openBrowser("https://academy.storeapp.example/2019/09/10/get-activation-code/")
                        } else {
                            OpenUrlUtils.shared.openBrowser("https://academyen.storeapp.example/2019/09/10/get-activation-code/")
                        }
                    }
            )
        }

        findViewById<ThemeBackgroundTextView>(R.id.personalView).apply {
            setOnClickListener {
                // Tapping the segment that is already active does nothing, so the animation and
                // the flags are not reset.
                if (isCreatePersonal) return@setOnClickListener
                isCreatePersonal = true
                isCreateBusiness = false
                onChangeSegment()
            }
        }

        findViewById<ThemeBackgroundTextView>(R.id.businessView).apply {
            setOnClickListener {
                if (isCreateBusiness) return@setOnClickListener
                isCreatePersonal = false
                isCreateBusiness = true
                onChangeSegment()
            }
        }
    }

    private fun onChangeSegment() {
        if (isCreatePersonal) {
            // Fades in over 100 ms. The visibility swap and the selection highlight happen only in
            // the end action, after the animation finishes.
            ViewCompat.animate(findViewById(R.id.personalContainerView))
                .alpha(1.0f)
                .setDuration(100L)
                .withEndAction {
                    findViewById<ThemeLinearLayout>(R.id.personalContainerView).visibility =
                        View.VISIBLE
                    findViewById<ThemeLinearLayout>(R.id.businessContainerView).visibility =
                        View.GONE
                    findViewById<ThemeBackgroundTextView>(R.id.personalView).onChangeSelected = true
                    findViewById<ThemeBackgroundTextView>(R.id.businessView).onChangeSelected = false
                }
                .start()
        }
        if (isCreateBusiness) {
            ViewCompat.animate(findViewById(R.id.businessContainerView))
                .alpha(1.0f)
                .setDuration(100L)
                .withEndAction {
                    findViewById<ThemeLinearLayout>(R.id.personalContainerView).visibility =
                        View.GONE
                    findViewById<ThemeLinearLayout>(R.id.businessContainerView).visibility =
                        View.VISIBLE
                    findViewById<ThemeBackgroundTextView>(R.id.businessView).onChangeSelected = true
                    findViewById<ThemeBackgroundTextView>(R.id.personalView).onChangeSelected = false
                }
                .start()
        }
    }

    private fun onSaveAction() {
        // The dialog text depends on the segment. The lambda passed to the dialog carries out the
        // save for that segment.
        val titleId =
            if (isCreatePersonal)
                R.string.TXT_STORE_Payment_PayMe_Confirm_Personal_Info_Desc
            else
                R.string.TXT_STORE_Payment_PayMe_Confirm_Business_Info_Desc
        PaymeOptionConfirmDialog.create(this, titleId) {
            if (isCreatePersonal) {
                showLoading()
                // Personal save: the account's PayMe entries are replaced with the edited one. If
                // the account has PayMe business, onSettingBusiness(false) follows.
                onUpdatePaymeOptions(false, App.me.account?.hasPaymeBusiness == true)
            } else if (isCreateBusiness) {
                showLoading()
                // If the account already accepts PayMe, the call with isRemove true drops every
                // PayMe entry without validating and then calls onSettingBusiness(true). Otherwise
                // the business is set up directly and the options list is left as it is.
                if (App.me.account?.isAcceptPayMe == true) {
                    onUpdatePaymeOptions(true, true)
                } else {
                    onSettingBusiness()
                }
            }
        }.show()
    }

    /**
     * Checks only the active segment's fields and throws BTThrowable with code 699 at the first
     * missing one, after focusing it. Callers catch it and show its message, and it passes when
     * neither flag is set.
     */
    private fun validate() {
        hideKB()
        if (isCreatePersonal) {
            if (findViewById<InfoEditTextView>(R.id.accountNameView).content.isNullOrEmpty()) {
                findViewById<InfoEditTextView>(R.id.accountNameView).requestFocus()
                val errStr = "${getString(R.string.TXT_APP_Msg_input_field)}: ${
                    getString(
                        R.string.TXT_STORE_Payment_receiver_name
                    )
                }"
                throw BTThrowable(errStr, 699)
            }

            if (findViewById<InfoEditTextView>(R.id.accountNumView).content.isNullOrEmpty()) {
                findViewById<InfoEditTextView>(R.id.accountNumView).requestFocus()
                val errStr = "${getString(R.string.TXT_APP_Msg_input_field)}: ${
                    getString(
                        R.string.TXT_STORE_Payment_account_number
                    )
                }"
                throw BTThrowable(errStr, 699)
            }
            // Empty, non-numeric or non-positive input fails. For example, "abc" gives a null from
            // toIntOrNull, which becomes 0, and 0 <= 0 throws.
            if ((findViewById<InfoEditTextView>(R.id.accountExpiryDateView).content?.toIntOrNull()
                    ?: 0) <= 0
            ) {
                findViewById<InfoEditTextView>(R.id.accountExpiryDateView).requestFocus()
                val errStr = "${getString(R.string.TXT_APP_Msg_input_field)}: ${
                    getString(
                        R.string.TXT_Store_Payment_ExpiryDate_Title
                    )
                }"
                throw BTThrowable(errStr, 699)
            }
        }
        if (isCreateBusiness) {
            if (findViewById<EditText>(R.id.activationCodeView).text.isNullOrEmpty()) {
                findViewById<EditText>(R.id.activationCodeView).requestFocus()
                val errStr = "${getString(R.string.TXT_APP_Msg_input_field)}: ${
                    getString(R.string.TXT_STORE_Payment_PayMe_Business_Input_Hint_Message)
                }"
                throw BTThrowable(errStr, 699)
            }
        }
    }

    private fun onUpdatePaymeOptions(
        isRemove: Boolean = false,
        isCallSettingBusiness: Boolean = false
    ) {
        try {
            // A removal reads no input, so it skips validation.
            if (!isRemove) validate()

            //1. Payme在移除option那個array
            val options = App.me.account?.storePaymentOptions?.filter {
                it.type != PaymentType.PayMe.identifier
            }?.toMutableList() ?: mutableListOf()

            //不是移除時，重新加入PayMe option
            if (!isRemove) {
                paymeOptionMode.run {
                    // The personal inputs are copied into the option. An expiry that is not an
                    // integer falls back to 1.
                    accountName =
                        findViewById<InfoEditTextView>(R.id.accountNameView).content
                    accountNumber =
                        findViewById<InfoEditTextView>(R.id.accountNumView).content
                    expiryDate =
                        findViewById<InfoEditTextView>(R.id.accountExpiryDateView).content?.toIntOrNull()
                            ?: 1
                    type = PaymentType.PayMe.identifier
                }
                options.add(paymeOptionMode)
            }

            //1. 首先update Store Payment Options
            DataRepository.shared.onModifyPayment(options, false) { _, throwable ->
                if (throwable != null && !isRemove) {
                    // Errors are shown only when adding. In every case the callback then goes on
                    // to the next step below.
                    hideLoading()
                    showMessageDialog(throwable.message)
                }

                //2. 若有Payme business => 更新payme business / personal
                if (isCallSettingBusiness)
                    // isRemove becomes onSettingBusiness's isAdded. The removal path from
                    // onSaveAction passes true, and the personal path with an existing business
                    // passes false.
                    onSettingBusiness(isRemove)
                else {
                    onUpdateAccount()
                }
            }
        } catch (error: BTThrowable) {
            hideLoading()
            showMessageDialog(error.message)
        }
    }

    private fun onSettingBusiness(isAdded: Boolean = true) {
        try {
            // Validates again here, so in business mode an empty activation code stops the request
            // from being sent.
            validate()
            DataRepository.shared.onSettingPaymeBusiness(
                findViewById<EditText>(R.id.activationCodeView).text.toString().trim(),
                isAdded
            ) {
                if (it != null) {
                    // The error is shown only while the business segment is active. In the
                    // personal flow it is only logged through Common.d.
                    if (isCreateBusiness) {
                        hideLoading()
                        showMessageDialog(it.message)
                    }
                    Common.d("Setting Business Error -> ${it.message}")
                } else {
                    // Only a successful setting call goes on to reload the account.
                    onUpdateAccount()
                }
            }
        } catch (error: BTThrowable) {
            hideLoading()
            showMessageDialog(error.message)
        }
    }

    private fun onUpdateAccount() {
        // Fetches the store detail on the io scheduler and handles it on the main thread. The
        // result is a triple: a non-null third is the error to show, and otherwise first updates
        // the account and the screen closes.
        addTo(
            RxServiceFactory.shared.getStoreDetail()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                    onError = {
                        it.message?.run { showMessageDialog(this) }
                    },
                    onNext = {
                        if (it.third != null) {
                            it.third?.message?.let { message ->
                                showMessageDialog(message)
                            }
                        } else {
                            onUpdateAccountInfo(it.first)
                            notifyPaymentOptionUpdated()
                            finish()
                        }
                    }
                )
        )
    }

    private fun notifyPaymentOptionUpdated() {
        // Posted as sticky, so a subscriber that registers after this screen closes still gets the
        // latest PayMe update.
        EventBus.getDefault()
            .postSticky(EventConstantForStore.StorePaymentSettingUpdate(PaymentType.PayMe))
    }
}
