/*
 * Lets the user pick an ad's start date, end date and daily budget, then confirm them. The intent
 * supplies a required mode, an optional BudgetModel and an optional event-bus key, and the first
 * two are handed to SettingBudgetDurationViewModel through Koin. Input flows one way into the view
 * model (radio clicks, picked dates, budget text), and updateFormLiveData redraws the whole form
 * from its state. confirmBudgetLiveDate and extendAdLiveData report loading, failure and success;
 * on success a result may be posted on LiveEventBus under the intent key before the screen
 * finishes.
 */
package com.garmerel.boutir.activity.google

import android.os.Bundle
import android.util.Log

import com.afollestad.materialdialogs.MaterialDialog
import com.jakewharton.rxbinding4.widget.textChanges
import com.jeremyliao.liveeventbus.LiveEventBus
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.credit.TopUpCreditActivity
import com.garmerel.boutir.activity.facebook.FBE.FBESettingEnterPageType
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.BudgetModel
import com.garmerel.boutir.activity.google.viewModels.SettingBudgetDurationType
import com.garmerel.boutir.activity.google.viewModels.SettingBudgetDurationViewModel
import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import com.garmerel.boutir.activity.product.category.models.Resource
import com.garmerel.boutir.activity.promotion.Dialog.DateSelectDialog
import com.garmerel.boutir.app.App
import com.garmerel.boutir.model.adBudgetDailyAmount
import com.garmerel.boutir.model.CurrencyType
import com.garmerel.boutir.utils.showConfirmDialog
import com.garmerel.boutir.utils.AppUtils
import com.garmerel.boutir.utils.BTThrowable
import com.garmerel.boutir.utils.queryTomorrow
import com.garmerel.boutir.utils.onPlus
import com.garmerel.boutir.utils.formattedDateStringDateOnly
import com.garmerel.boutir.utils.inject
import com.garmerel.boutir.utils.setHidden
import com.garmerel.boutir.utils.setOnShakeProofClickListener

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.kotlin.subscribeBy

import java.util.Calendar
import java.util.Date

import kotlinx.android.synthetic.main.activity_setting_budget_duration.*
import kotlinx.android.synthetic.main.dialog_facebook_error_permission.*

import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

import org.jetbrains.anko.startActivity

/**
 * Screen state lives in the view model; the activity only renders it and forwards input.
 */
class SettingBudgetDurationActivity : BasicActivity() {

    override fun setLayout(): Int? = R.layout.activity_setting_budget_duration

    /**
     * Plain cast, so a missing or wrong-typed extra throws on first access, which happens when the
     * view model is first created in initCommon.
     */
    private val settingBudgetType by lazy {
        intent.getSerializableExtra("SettingBudgetDurationTypeKey") as SettingBudgetDurationType
    }

    /**
     * Safe cast: an absent or other-typed extra yields null, and that null is passed on to the
     * view model.
     */
    private val editBudget by lazy {
        intent.getSerializableExtra("EditBudgetKey") as? BudgetModel
    }

    /**
     * When this key is null, both success paths finish the screen without posting anything.
     */
    private val resultDataToPreviousPage by lazy {
        intent.getStringExtra("ResultDataToPreviousPageKey")
    }

    /**
     * Created lazily on first use; editBudget and settingBudgetType go to Koin as positional
     * parameters in this order.
     */
    private val budgetDurationViewModel by viewModel<SettingBudgetDurationViewModel> {
        parametersOf(editBudget, settingBudgetType)
    }

    /**
     * initCommon must run first because it creates the view model and sets static texts before
     * initEvent attaches listeners and observers.
     */
    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }

    /**
     * System back goes through the same unsaved-changes check as the toolbar back icon.
     */
    override fun onBackPressed() {
        confirmBack()
    }

    private fun initCommon() {
        budgetDurationViewModel.observe()

        startDateView.title = getString(R.string.TXT_Facebook_Ad_Performance_Start_Date)
        startDateNowView.isHiddenInfo = true
        startDateNowView.radioTitle = getString(R.string.TXT_Google_Ad_Setting_Budget_Start_Data_Now)
        endDateView.title = getString(R.string.TXT_Facebook_Setting_Ad_Spend_Date_End_Date_Title)
        endDateView.infoView.setHidden(true)
        endDateNeverView.radioTitle = getString(R.string.TXT_Google_Ad_Setting_Budget_End_Data_Never)
        endDateNeverView.isHiddenInfo = true
        endDateNeverView.descTitleView.setHidden(false)
        endDateNeverView.descTitleView.setText(getString(R.string.TXT_Google_Ad_Setting_Budget_End_Data_Never_desc))
        budgetDailyView.radioTitle = getString(R.string.TXT_Facebook_Setting_Ad_Spend_Budget_Customer_Per_Day_Title)
        budgetDailyView.isHiddenInfo = true
        budgetDailyView.descTitleView.setHidden(false)
        // Falls back to HKD's currency name when there is no account or no currency; the -101
        // error branch repeats the same fallback.
        val currency = App.me.account?.currency ?: CurrencyType.HKD.currencyName
        val dailyAmount = "$currency $adBudgetDailyAmount"
        // Example: with currency "USD" and a minDailyAmount of 5, totalAmount becomes "USD 5".
        val totalAmount = "$currency " + budgetDurationViewModel.durationSetting.minDailyAmount
        // Both strings are passed to inject under the keys dailyAmount and totalAmount to build
        // the hint text.
        val message = getString(R.string.TXT_Facebook_Setting_Ad_Spend_Budget_Customer_Hint).inject(hashMapOf(
                "dailyAmount" to dailyAmount,
                "totalAmount" to totalAmount
            )
        )
        budgetDailyView.descTitleView.setText(message)
        currencyTextView.text = currency

        // Hidden up front so it stays hidden when the fee lookup below returns early.
        serviceChargeView.setHidden(true)
        // Any null in the ad account chain ends initCommon here, so nothing may be placed after
        // this step; the value is converted with toInt before display.
        val fee = App.me.rxGoogleAdAccountInfo.value.value?.adAccount?.optimizationFeePercent?.toInt() ?: return
        serviceChargeView.setHidden(false)
        serviceChargeView.text = getString(R.string.TXT_Promotion_Credit_Ad_Budget_Service_Hint).inject(hashMapOf("fee" to "$fee%")
        )
    }

    private fun initEvent() {
        toolbar.leftIconView
            .setOnShakeProofClickListener {
                confirmBack()
            }
            .addTo()

        // Confirm only asks the view model; closing the screen happens in the result observers.
        toolbar.rightTextView
            .setOnShakeProofClickListener {
                budgetDurationViewModel.confirmDate()
            }
            .addTo()

        startDateView.infoView
            .setOnShakeProofClickListener {
                showMessageDialog(getString(R.string.TXT_Google_Ad_Budget_Start_Date_Dialog_Title), getString(R.string.TXT_Google_Ad_Budget_Start_Date_Dialog_Desc))
            }
            .addTo()

        // Plain click listeners here: the no-argument call selects "now", and passing false
        // selects a chosen date.
        startDateNowView.radioView
            .setOnClickListener {
                budgetDurationViewModel.updateStartDate()
            }
        startDateSelectView
            .setOnClickListener {
                budgetDurationViewModel.updateStartDate(false)
            }

        // The drop-down opens the picker; its enabled state is set by the form observer.
        startDateDropDownView
            .setOnShakeProofClickListener {
                showDatePickerDialog()
            }
            .addTo()

        endDateNeverView.radioView
            .setOnClickListener {
                budgetDurationViewModel.updateEndDate()
            }
        endDateSelectView
            .setOnClickListener {
                budgetDurationViewModel.updateEndDate(false)
            }

        // false makes the picker work on the end date.
        endDateDropDownView
            .setOnShakeProofClickListener {
                showDatePickerDialog(false)
            }
            .addTo()


        // skip(1) drops the value textChanges emits right on subscribe, so the initial text is not
        // sent as user input; each setText done by the form observer still arrives here and goes
        // back to updateDailyAmount.
        budgetTextView
                .textChanges()
                .skip(1)
                .map { it.toString() }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                        onNext = {
                            budgetDurationViewModel.updateDailyAmount(it)
                        },
                        onError = {
                            if (AppUtils.shared.isDebug()) Log.i(
                                    SettingBudgetDurationActivity::class.java.simpleName,
                                    "監聽Budget輸入異常"
                            )
                        }
                )

        // Redraws every control from the view model's form state each time it emits.
        budgetDurationViewModel
            .updateFormLiveData
            .observe(this) {

                startDateNowView.isChecked = it.isStartNow

                startDateSelectView.isChecked = !it.isStartNow
                // Enabled and start-now gives a filled background with the drop-down disabled;
                // enabled and a chosen date gives a bordered background with it enabled; disabled
                // gives a filled background with the drop-down and select radio disabled.
                val startDateBackground: Int = if (it.isEnableStartDate) {
                    if (it.isStartNow) {
                        R.drawable.bg_border_full_grey_2_radius
                    } else {
                        R.drawable.bg_border_grey_2_radius
                    }.also { _ ->
                        startDateDropDownView.setEnabled(!it.isStartNow)
                        startDateNowView.isEnabled = true
                        startDateSelectView.isEnabled = true
                    }
                } else {
                    R.drawable.bg_border_full_grey_2_radius.also {
                        startDateNowView.setDisableStatue(false)
                        startDateDropDownView.setEnabled(false)
                        startDateSelectView.isEnabled = false
                    }
                }
                startDateDropDownView.setBackgroundDrawable(startDateBackground)

                // Shows a hint when starting now, otherwise the chosen start date.
                startDateDropDownView.title =
                    if (it.isStartNow) {
                        getString(R.string.TXT_Promotion_Campaign_Create_StartDate_Hint)
                    } else {
                        it.startDate.formattedDateStringDateOnly
                    }

                endDateNeverView.isChecked = it.isNever

                endDateSelectView.isChecked = !it.isNever
                // With "never", the drop-down is filled, disabled and shows a hint; otherwise it
                // is enabled, and its title changes only when endDate is non-null, so a null end
                // date keeps the old title.
                if (it.isNever) {
                    endDateDropDownView.setBackgroundDrawable(R.drawable.bg_border_full_grey_2_radius)
                    endDateDropDownView.setEnabled(false)
                    endDateDropDownView.title = getString(R.string.TXT_Promotion_Campaign_Create_EndDate_Hint)
                } else {
                    endDateDropDownView.setBackgroundDrawable(R.drawable.bg_border_grey_2_radius)
                    endDateDropDownView.setEnabled(true)
                    it.endDate?.let { date ->
                        endDateDropDownView.title = date.formattedDateStringDateOnly
                    }
                }

                budgetTextView.setText(it.budget.toString())
            }

        // Reports the outcome of confirmDate.
        budgetDurationViewModel
            .confirmBudgetLiveDate
            .observe(this) {
                when (it) {
                    is Resource.Loading -> {
                        showLoading()
                    }

                    is Resource.Failure -> {
                        hideLoading()

                        // A BTThrowable with a messageId other than -100 or -101 shows no dialog;
                        // any other throwable shows its message only when it is non-null.
                        when (it.throwable) {
                            is BTThrowable -> {
                                if (it.throwable.messageId == -100) {
                                    showMessageDialog(R.string.TXT_Promotion_Campaign_Create_EndDate_Validate_Hint)
                                } else if (it.throwable.messageId == -101) {
                                    // Builds the minimum-amount error from the currency and
                                    // durationSetting.minDailyAmount.
                                    val currency = App.me.account?.currency ?: CurrencyType.HKD.currencyName
                                    val message = getString(R.string.TXT_Facebook_Setting_Ad_Spend_Budget_Customer_Error_Hint).inject(hashMapOf(
                                                "currency" to currency,
                                                "amount" to budgetDurationViewModel.durationSetting.minDailyAmount.toString()
                                            )
                                    )
                                    showMessageDialog(message)
                                }
                            }
                            else -> {
                                it.throwable.message?.let { message ->
                                    showMessageDialog(message)
                                }
                            }
                        }
                    }
                    is Resource.Success -> {
                        hideLoading()
                        // Only SuccessAndBack leaves the screen; any other success output just
                        // hides the loading indicator.
                        if (it.data == OutputProtocolType.SuccessAndBack) {
                            // The edited budget is posted only when both the key and
                            // editBudgetModel are non-null, and the screen finishes either way.
                            resultDataToPreviousPage?.let { key ->
                                budgetDurationViewModel.editBudgetModel?.let { budget ->
                                    LiveEventBus.get(key, BudgetModel::class.java).post(budget)
                                }
                            }
                            finish()
                        }
                    }
                }
            }

        budgetDurationViewModel
            .extendAdLiveData
            .observe(this) {
                when (it) {
                    is Resource.Loading -> {
                        showLoading()
                    }

                    is Resource.Failure -> {
                        hideLoading()

                        when (it.throwable) {
                            is BTThrowable -> {
                                // errorCode 402 opens the top-up dialog; other codes show the
                                // message only when it is not empty.
                                when (it.throwable.errorCode) {
                                    402 -> openNotEnoughCreditDialog(it.throwable.message)
                                    else -> {
                                        if (it.throwable.message.isNotEmpty()) {
                                            showMessageDialog(it.throwable.message)
                                        }
                                    }
                                }
                            }
                            else -> {
                                it.throwable.message?.let { message ->
                                    showMessageDialog(message)
                                }
                            }
                        }
                    }
                    is Resource.Success -> {
                        hideLoading()
                        // This path posts a Boolean true under the same key that the confirm path
                        // uses for a BudgetModel, so a listener gets a different type depending on
                        // which path succeeded.
                        resultDataToPreviousPage?.let { key ->
                            LiveEventBus.get(key, Boolean::class.java).post(true)
                        }
                        finish()
                    }
                }
            }
    }

    /**
     * A null LiveData value counts as "nothing to save".
     */
    private fun confirmBack() {
        if (budgetDurationViewModel.isNeedToSave.value == true) {
            showConfirmDialog(getString(R.string.TXT_STORE_Save_Before_Back), true) {
                when(it){
                    // Saving only starts confirmDate; the screen closes later through the confirm
                    // observer, and only on SuccessAndBack.
                    true -> budgetDurationViewModel.confirmDate()
                    else -> finish()
                }
            }
        } else {
            finish()
        }
    }

    /**
     * The start picker's minimum is tomorrow; the end picker's minimum is the current start date
     * moved by durationSetting.offSet through onPlus.
     */
    private fun showDatePickerDialog(isSelectedStart: Boolean = true) {
        val currentSelectDate: Date?
        val minDate: Date?
        if (isSelectedStart) {
            currentSelectDate = budgetDurationViewModel.currentStartDate
            minDate = queryTomorrow()
        } else {
            currentSelectDate = budgetDurationViewModel.currentEndDate
            minDate = budgetDurationViewModel.currentStartDate.onPlus(budgetDurationViewModel.durationSetting.offSet)
        }
        DateSelectDialog.create(
            this,
            currentSelectDate,
            minDate,
            false,
            { year, month, day ->
                val selectedDate = Calendar.getInstance()
                // The callback's month is 1-based while Calendar months are 0-based, so March
                // arrives as 3 and is stored as 2; seconds and milliseconds keep the current
                // time's values because this overload does not set them.
                selectedDate.set(year, month - 1, day, 0, 0)
                val date = selectedDate.time
                // Each pick only updates a temp field; the form changes only when the dialog is
                // confirmed.
                if (!isSelectedStart) {
                    budgetDurationViewModel.tempEndDate = date
                } else {
                    budgetDurationViewModel.tempStartDate = date
                }
            }
        ) { dialog, isConfirm ->
            if(isConfirm){
                if (!isSelectedStart) {
                    budgetDurationViewModel.updateEndDate(false, budgetDurationViewModel.tempEndDate)
                } else {
                    budgetDurationViewModel.updateStartDate(false, budgetDurationViewModel.tempStartDate)
                }
                dialog.dismiss()
            } else {
                dialog.dismiss()
            }
        }.show()
    }

    /**
     * Offers a top-up when the extend request fails with errorCode 402.
     */
    private fun openNotEnoughCreditDialog(message: String?) {
        val dialog = MaterialDialog.Builder(this)
            .customView(R.layout.dialog_facebook_error_permission, false)
            .build()
        dialog.titleTextView.setHidden(true)
        dialog.descTextView.text = message
        dialog.enterButton.text = getString(R.string.TXT_Promotion_Top_Up)
        dialog.enterButton.setOnClickListener {
            dialog.dismiss()
            // Maps the duration type to the entry page the top-up screen is opened with.
            val fbeEnterPageType = when (budgetDurationViewModel.durationType) {
                is SettingBudgetDurationType.google -> FBESettingEnterPageType.extendAdGoogle
                is SettingBudgetDurationType.fb -> FBESettingEnterPageType.extendAdFB
            }
            // This screen is not finished, so the user comes back to it after topping up.
            startActivity<TopUpCreditActivity>("TopUpCreditActivityKey" to fbeEnterPageType.identifier)
        }
        // "Later" only closes the dialog and leaves the form as it is.
        dialog.laterButton.setOnClickListener {
            dialog.dismiss()
        }
        dialog.show()
    }
}
