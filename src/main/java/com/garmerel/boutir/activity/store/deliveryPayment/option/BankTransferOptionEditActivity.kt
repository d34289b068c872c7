/*
 * Android screen where a store edits its bank transfer payment options. It copies the account's
 * bank-account options into the editable list dataSources and inflates one form row per entry into
 * optionContainerView. Each row is also recorded in itemViewMap by createId, so edits and removals
 * can find their model. Edits, additions and removals push true into isNeedToSaveSubject, which
 * tints the save button and decides whether leaving asks to save. Saving validates the shared
 * expiry field and every row, stamps the expiry on each option, merges them with the account's
 * other payment options, sends them through onModifyPayment, posts a sticky update event and
 * closes.
 */
package com.garmerel.boutir.activity.store.deliveryPayment.option

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View

import com.jakewharton.rxbinding4.view.clicks
import com.jakewharton.rxbinding4.widget.textChanges
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.store.deliveryPayment.PaymentType
import com.garmerel.boutir.activity.store.models.PaymentOptionFormModel
import com.garmerel.boutir.activity.store.models.StorePaymentOption
import com.garmerel.boutir.activity.store.models.onUpdateAccountInfo
import com.garmerel.boutir.app.App
import com.garmerel.boutir.app.EventConstantForStore
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.manager.onModifyPayment
import com.garmerel.boutir.utils.BTThrowable
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.REGEX_START_NONZERO
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.util.Common
import com.garmerel.boutir.widget.NTextView
import com.garmerel.boutir.widget.custom.InfoEditTextView

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.kotlin.subscribeBy
import io.reactivex.rxjava3.subjects.BehaviorSubject
import io.reactivex.rxjava3.subjects.PublishSubject

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_bank_transfer_option.*

import org.greenrobot.eventbus.EventBus

class BankTransferOptionEditActivity : BasicActivity() {

    /**
     * Guards onBindView so data binding and event wiring run only once per activity instance, even
     * if onBindView is called again.
     */
    private var isCreateView = false

    private val onRemoveOptionSubject = PublishSubject.create<Int>()

    /**
     * Starts as false, meaning nothing to save; the default guarantees a value, so the value!!
     * reads in the save button and confirmBack cannot hit null.
     */
    private val isNeedToSaveSubject = BehaviorSubject.createDefault<Boolean>(false)

    /**
     * Order matters: a new option's createId is derived from the last entry's createId.
     */
    private var dataSources = mutableListOf<PaymentOptionFormModel>()

    /**
     * Fallback expiry of 5, replaced by the first option's expiry in onBindData and applied to
     * options added later.
     */
    private var expiryDate = 5
    /**
     * Maps createId to the row's model and inflated view, so a removal can drop both together.
     */
    private var itemViewMap = hashMapOf<Int, Pair<PaymentOptionFormModel, View>>()

    override fun setLayout(): Int {
        return R.layout.activity_bank_transfer_option
    }

    override fun onBindView(savedInstanceState: Bundle?) {
        if (App.me.isEnterpriseUser()) {
            initForEnterpriseUser()
        }

        showLoading()

        if (!isCreateView) {
            isCreateView = true
            onBindData()
            initEvent()
            hideLoading()
        }
    }

    override fun onBackPressed() {
        confirmBack()
    }

    private fun onBindData() {
        // copy() gives each form its own option object, so typing changes the copy and not the
        // account's instance until a save succeeds.
        val paymentOptions = App.me.account?.bankAccountOptions
        paymentOptions?.forEachIndexed { index, option ->
            dataSources.add(PaymentOptionFormModel(index, option.copy()))
        }

        // Takes the expiry from the first option only; with no options, or a null or 0 expiry, it
        // falls back to 5. For example, a first option with expiryDate 0 shows 5.
        expiryDate = dataSources.firstOrNull()?.optionModel?.expiryDate.let {
            if (it == null || it == 0) {
                5
            } else {
                it
            }
        }
        accountExpiryDateView.setContent(expiryDate.toString())

        // Clears the field whenever its text does not match REGEX_START_NONZERO, and marks the
        // screen as unsaved on every change.
        accountExpiryDateView.contentView.textChanges().subscribe { text ->
            if (!REGEX_START_NONZERO.matches(text)) {
                accountExpiryDateView.clearText()
            }
            isNeedToSaveSubject.onNext(true)
        }.addTo()

        onCreateOptionViews()
    }

    private fun initEvent() {
        // backBtn
        toolbar.leftIconView.setOnShakeProofClickListener {
            confirmBack()
        }.addTo()

        // save button
        toolbar.rightTextView.setOnShakeProofClickListener {
            // Saving runs only when something changed; validation failures arrive as BTThrowable
            // and are shown in a dialog instead of saving.
            if (isNeedToSaveSubject.value!!) {
                try {
                    onVariableData()
                } catch (e: BTThrowable) {
                    showMessageDialog(e.message)
                }
            }
        }.addTo()

        // add new form
        addBankAccountOptionView.setOnShakeProofClickListener {
            onCreateNewOption()
        }.addTo()

        // check to enable save button
        isNeedToSaveSubject.observeOn(AndroidSchedulers.mainThread())
            .compose(provider.bindToLifecycle())
            .subscribeBy(onError = {
                Common.e(it)
            }) { isNeedToSave ->
                toolbar.rightTextColor = ColorUtils.shared.getColor(
                    this,
                    if (isNeedToSave) R.color.COLOR_White else R.color.COLOR_White_70
                )
            }.addTo()

        // remove option
        onRemoveOptionSubject.observeOn(AndroidSchedulers.mainThread())
            .compose(provider.bindToLifecycle())
            .subscribeBy(onError = {
                Common.e(it)
            }) { storeId ->
                itemViewMap.get(storeId)?.let { removeItem ->
                    onRemoveOption(removeItem)
                }
            }.addTo()
    }

    /**
     * Removes the entry from all three places (the list, the container and the map) so they stay
     * in step; a later save then omits it.
     */
    private fun onRemoveOption(removeItem: Pair<PaymentOptionFormModel, View>) {
        dataSources.remove(removeItem.first)
        optionContainerView.removeView(removeItem.second)
        itemViewMap.remove(removeItem.first.createId)
        isNeedToSaveSubject.onNext(true)
    }

    private fun initForEnterpriseUser() {
        toolbar.setBackgroundColor(ColorUtils.shared.queryThemePrimaryColor(this))
        background.setBackgroundColor(ColorUtils.shared.queryThemeLightColor(this))
    }

    /**
     * A new row starts with empty bank name, account name and account number, so validation
     * rejects it until the user fills it in.
     */
    private fun onCreateNewOption() {
        val storePaymentOption = StorePaymentOption()
        storePaymentOption.expiryDate = expiryDate
        storePaymentOption.type = PaymentType.BankTransfer.identifier
        storePaymentOption.bankName = ""
        storePaymentOption.accountName = ""
        storePaymentOption.accountNumber = ""

        // The id is one past the last entry's id. For example, with ids 0, 1, 2 the new row gets
        // 3, or 0 when the list is empty.
        val newId = if (dataSources.isEmpty()) {
            0
        } else {
            dataSources.last().createId + 1
        }

        val newOptionForm = PaymentOptionFormModel(newId, storePaymentOption)

        dataSources.add(newOptionForm)

        onCreateItemView(newOptionForm)

        isNeedToSaveSubject.onNext(true)
    }

    /**
     * Posted as sticky so a subscriber that registers after this screen finishes still receives
     * the update.
     */
    private fun notifyPaymentOptionUpdated() {
        EventBus.getDefault().postSticky(EventConstantForStore.StorePaymentSettingUpdate(PaymentType.BankTransfer))
    }

    /**
     * Checks the expiry field first, then each row in list order for bank name, account number and
     * receiver name, throwing at the first failure. isAskChange=false skips the confirmation, for
     * when the back dialog has already asked.
     */
    private fun onVariableData(isAskChange: Boolean = true) {
        // Non-numeric text becomes 0, so "abc", "0" and an empty field all fail.
        if ((accountExpiryDateView.content.toIntOrNull() ?: 0) <= 0) {
            accountExpiryDateView.requestFocus()
            throw BTThrowable(getString(R.string.TXT_Store_Payment_ExpiryDate_Vlidate_Error), 699)
        }
        dataSources.forEachIndexed { index, paymentOptionFormModel ->
            if (paymentOptionFormModel.optionModel.bankName.isEmpty()) {
                // index + 1 gives a 1-based row number: an empty bank name in the second row
                // reports "[2]".
                throw BTThrowable("${getString(R.string.TXT_APP_Msg_input_field)} : [${index + 1}] ${
                    getString(
                        R.string.TXT_STORE_Payment_bank_name
                    )
                }", 699)
            }

            if (paymentOptionFormModel.optionModel.accountNumber.isNullOrEmpty()) {
                throw BTThrowable("${getString(R.string.TXT_APP_Msg_input_field)} : [${index + 1}] ${
                    getString(
                        R.string.TXT_STORE_Payment_account_number
                    )
                }", 699)
            }
            if (paymentOptionFormModel.optionModel.accountName.isNullOrEmpty()) {
                throw BTThrowable("${getString(R.string.TXT_APP_Msg_input_field)} : [${index + 1}] ${
                    getString(
                        R.string.TXT_STORE_Payment_receiver_name
                    )
                }", 699)
            }
        }

        if (isAskChange) {
            showConfirmDialog("", getString(R.string.TXT_APP_Are_you_sure)) {
                if (it) {
                    saveOption()
                }
            }
        } else {
            saveOption()
        }
    }

    /**
     * If the user declines to save, the event is still posted before finishing. If the user
     * accepts, validation runs without a second prompt, and a failure keeps the screen open with a
     * message.
     */
    private fun confirmBack() {
        if (isNeedToSaveSubject.value!!) {
            // 如果有數據尚未保存
            showConfirmDialog(
                "",
                getString(R.string.TXT_STORE_Save_Before_Back)
            ) {
                if (it) {
                    try {
                        onVariableData(false)
                    } catch (e: BTThrowable) {
                        showMessageDialog(e.message)
                    }
                } else {
                    notifyPaymentOptionUpdated()
                    finish()
                }
            }
        } else {
            notifyPaymentOptionUpdated()
            finish()
        }
    }

    /**
     * Renumbers createId by position before rows are mapped, so ids start at 0 and are unique
     * among the loaded options.
     */
    private fun onCreateOptionViews() {
        dataSources.forEachIndexed { index, optionForm ->
            optionForm.createId = index
            onCreateItemView(optionForm)
        }
    }

    /**
     * Inflates one row, fills its three fields from the model, registers it in the container and
     * in itemViewMap, then binds its listeners.
     */
    private fun onCreateItemView(storePaymentOption: PaymentOptionFormModel) {
        val view = LayoutInflater.from(this).inflate(
            R.layout.cell_bank_transfer, optionContainerView, false
        )

        view.findViewById<InfoEditTextView>(R.id.bankNameView).let {
            it.setContent(storePaymentOption.optionModel.bankName)
        }

        view.findViewById<InfoEditTextView>(R.id.accountNumView).let {
            it.setContent(storePaymentOption.optionModel.accountNumber ?: "")
        }

        view.findViewById<InfoEditTextView>(R.id.accountNameView).let {
            it.setContent(storePaymentOption.optionModel.accountName ?: "")
        }

        // add on list
        optionContainerView.addView(view)
        // add on map
        itemViewMap.put(storePaymentOption.createId, Pair(storePaymentOption, view))


        // skip(1) drops the emission textChanges makes on subscription, so filling the row here
        // does not mark the screen unsaved. The model is looked up by createId in dataSources and
        // stores the trimmed text.
        view.findViewById<InfoEditTextView>(R.id.bankNameView).contentView
            .textChanges()
            .skip(1)
            .debounce(10, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .map { it.toString() }
            .compose(provider.bindToLifecycle())
            .subscribe {
                val curModel =
                    dataSources.first { it.createId == storePaymentOption.createId }
                curModel.optionModel.bankName = it.trim()
                isNeedToSaveSubject.onNext(true)
            }.addTo()

        view.findViewById<InfoEditTextView>(R.id.accountNumView).contentView
            .textChanges()
            .skip(1)
            .debounce(10, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .map { it.toString() }
            .compose(provider.bindToLifecycle())
            .subscribe {
                val curModel =
                    dataSources.first { it.createId == storePaymentOption.createId }
                curModel.optionModel.accountNumber = it.trim()
                isNeedToSaveSubject.onNext(true)
            }.addTo()

        view.findViewById<InfoEditTextView>(R.id.accountNameView).contentView
            .textChanges()
            .skip(1)
            .debounce(10, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .map { it.toString() }
            .compose(provider.bindToLifecycle())
            .subscribe {
                val curModel =
                    dataSources.first { it.createId == storePaymentOption.createId }
                curModel.optionModel.accountName = it.trim()
                isNeedToSaveSubject.onNext(true)
            }.addTo()

        // throttleFirst ignores taps within 500 ms of the previous one. The removal itself is
        // routed through onRemoveOptionSubject and handled on the main thread.
        view.findViewById<NTextView>(R.id.removeBankAccView)
            .clicks()
            .throttleFirst(500, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
            .compose(provider.bindToLifecycle())
            .subscribe {
                onRemoveOptionSubject.onNext(storePaymentOption.createId)
                isNeedToSaveSubject.onNext(true)
            }.addTo()

    }

    /**
     * Reads the expiry field at save time, falls back to 5 if it is not a number, and writes it
     * into the same option object it returns.
     */
    private fun onUpdateOptionExpiryDay(editOption: PaymentOptionFormModel): StorePaymentOption {
        editOption.optionModel.expiryDate =
            accountExpiryDateView.content.toIntOrNull() ?: 5
        return editOption.optionModel
    }

    private fun saveOption() {
        hideKB()

        showLoading()
        // Every bank transfer option gets the same expiry from the shared field.
        val updateOptions = dataSources.map { onUpdateOptionExpiryDay(it) }.toMutableList()

        // Keeps the account's options whose type is not bank transfer and appends the edited bank
        // transfer options, so the request carries the full list of payment options.
        val notBankTransferOptions =
            App.me.account?.storePaymentOptions?.filter { it.type != PaymentType.BankTransfer.identifier }
                ?: listOf()
        val resultOptions = notBankTransferOptions.toMutableList()
        resultOptions.addAll(updateOptions)

        // The callback hides loading, shows any error message, passes the returned account to
        // onUpdateAccountInfo, posts the update event and closes the screen.
        DataRepository.shared.onModifyPayment(resultOptions, true) { account, error ->
            hideLoading()
            if (error != null) {
                showMessageDialog(error.message)
            }
            onUpdateAccountInfo(account)

            notifyPaymentOptionUpdated()
            finish()
        }
    }
}
