/*
 * Holds the start date, end date and daily budget chosen for an ad's run, for either a Google or a
 * Facebook duration setting, and confirms them. The constructor builds a form model from an
 * optional existing budget (edit mode) or from the duration defaults (new mode) and posts it.
 * updateStartDate and updateEndDate change that posted form, while updateDailyAmount only stores a
 * pending amount that the next date update or confirmation uses. Each date update compares the
 * form with editBudgetModel and feeds a subject that observe() relays to isNeedToSave. confirmDate
 * validates the form, then either asks the server to extend an ad that has an adKey or builds a
 * local BudgetModel that replaces editBudgetModel.
 */
package com.garmerel.boutir.activity.google.viewModels

import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.garmerel.boutir.activity.base.BaseViewModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.BudgetModel
import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import com.garmerel.boutir.activity.product.category.models.Resource
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.onExtendFacebookAd
import com.garmerel.boutir.manager.rx.onExtendGoogleAd
import com.garmerel.boutir.model.BudgetDurationModel
import com.garmerel.boutir.utils.AppUtils
import com.garmerel.boutir.utils.BTThrowable
import com.garmerel.boutir.utils.endOfThisWeek
import com.garmerel.boutir.utils.dateEndTime
import com.garmerel.boutir.utils.dateZero
import com.garmerel.boutir.utils.dateZeroTime
import com.garmerel.boutir.utils.toDate
import com.garmerel.boutir.utils.getToday
import com.garmerel.boutir.utils.isDateBigger
import com.garmerel.boutir.utils.onPlus
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.BackpressureStrategy
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.kotlin.addTo
import io.reactivex.rxjava3.kotlin.subscribeBy
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.BehaviorSubject
import java.util.Date

/**
 * budgetModel is null in new mode and non-null in edit mode. durationType supplies the
 * BudgetDurationModel whose dateSpace, dailyAmount and minDailyAmount drive every default and
 * check below.
 */
class SettingBudgetDurationViewModel (budgetModel: BudgetModel?, durationType: SettingBudgetDurationType) : BaseViewModel() {
    val updateFormLiveData = MutableLiveData<SettingBudgetDurationFormModel>()
    val confirmBudgetLiveDate = MutableLiveData<Resource<OutputProtocolType>>()
    val extendAdLiveData = MutableLiveData<Resource<SettingBudgetDurationType>>()
    /**
     * Receives values only after observe() has subscribed to isNeedToSaveSubject.
     */
    val isNeedToSave = MutableLiveData<Boolean>()
    /**
     * Starts at false, so a new subscriber first gets false. checkIsNeedToSave only ever emits
     * true.
     */
    private val isNeedToSaveSubject = BehaviorSubject.createDefault(false)

    /**
     * This is the pending daily budget. updateDailyAmount writes it without posting the form. Date
     * updates copy it into the form, and the local confirm path reads it directly.
     */
    private var tempDailyAmount: Int
    private val theStartOfWeek = 4 // 星期幾做定時的開始，Calendar 的星期是從星期天開始計算
    /**
     * Evaluated once, at construction. It is the default start date when the ad does not start
     * now.
     */
    var tempStartDate: Date = getToday().endOfThisWeek(theStartOfWeek)
    var tempEndDate: Date
    val durationType: SettingBudgetDurationType
    val durationSetting: BudgetDurationModel
    var editBudgetModel: BudgetModel? = budgetModel
        private set
    var currentStartDate: Date
        private set
    var currentEndDate: Date
        private set

    init {
        this.durationType = durationType
        durationSetting = when (durationType) {
            is SettingBudgetDurationType.google -> durationType.setting
            is SettingBudgetDurationType.fb -> durationType.setting
        }
        tempEndDate = tempStartDate onPlus durationSetting.dateSpace
        tempDailyAmount = durationSetting.dailyAmount
        val tmpUpdateFormModel = SettingBudgetDurationFormModel()

        budgetModel?.let {
            tmpUpdateFormModel.startDate = it.startDatetime.toDate
            tmpUpdateFormModel.budget = it.budget
            tmpUpdateFormModel.isStartNow = it.isStartNow
            tmpUpdateFormModel.isNever = it.isNever

            // 在改模式下，時間狀態
            it.adKey?.let {
                // 有adKey，代表數據有被寫到服務器
                tempEndDate = (getToday().dateZero) onPlus durationSetting.dateSpace
                tmpUpdateFormModel.endDate = tempEndDate
                tmpUpdateFormModel.isEnableStartDate = false  // 開始的時間不能改
            } ?: run {
                // 沒有adKey，代表數據是本地暫存，未知會不會保存
                if (it.endDatetime > -1) {
                    tmpUpdateFormModel.endDate = it.endDatetime.toDate
                }
            }
        } ?: run {
            // 新增模式下，時間狀態
            tmpUpdateFormModel.budget = durationSetting.dailyAmount
            tmpUpdateFormModel.isStartNow = true
        }

        // Seeds the pending amount from the form, so in edit mode it starts from the stored budget
        // and in new mode from dailyAmount.
        tempDailyAmount = tmpUpdateFormModel.budget
        currentStartDate = tmpUpdateFormModel.startDate
        // currentEndDate is never null: with no end in the form it becomes currentStartDate plus
        // dateSpace.
        currentEndDate = if (tmpUpdateFormModel.endDate != null) tmpUpdateFormModel.endDate!! else currentStartDate onPlus durationSetting.dateSpace
        // postValue sets the value later, on the main thread. Until then, updateFormLiveData.value
        // is still null for the methods below.
        updateFormLiveData.postValue(tmpUpdateFormModel)
    }

    // 更新開始時間
    fun updateStartDate(isNow: Boolean = true, startDate: Date? = null) {
        // If the constructor's posted form has not landed yet, the whole update is skipped.
        val updateFormModel = updateFormLiveData.value
        updateFormModel?.let {
            it.isStartNow = isNow
            if (isNow) {
                it.startDate = getToday()
            } else {
                it.startDate = startDate ?: (getToday().endOfThisWeek(theStartOfWeek))

                // 如果企業選擇時間段，修正一下結束時間
                if (it.endDate != null) {
                    it.endDate = it.startDate onPlus durationSetting.dateSpace
                }
            }
            // Folds the pending amount into the form, so the posted model and checkIsNeedToSave
            // both see it.
            it.budget = tempDailyAmount
            currentStartDate = it.startDate
            // When there is no end ("never"), currentEndDate keeps its previous value.
            it.endDate?.let{ currentEndDate = it }
            updateFormLiveData.postValue(it)

            this.checkIsNeedToSave(it)
        }
    }

    // 更新結束時間
    fun updateEndDate(isNever: Boolean = true, endDate: Date? = null) {
        // Unlike updateStartDate, this does not skip when no form has been posted; it works on a
        // fresh model instead.
        val updateFormModel = updateFormLiveData.value ?: SettingBudgetDurationFormModel()
        updateFormModel.isNever = isNever
        if (isNever) {
            updateFormModel.endDate = null
        } else {
            // With no explicit date, the end defaults to the form's start plus dateSpace.
            updateFormModel.endDate = endDate ?: (updateFormModel.startDate onPlus durationSetting.dateSpace)
        }
        updateFormModel.budget = tempDailyAmount
        updateFormModel.endDate?.let{ currentEndDate = it }
        updateFormLiveData.postValue(updateFormModel)

        this.checkIsNeedToSave(updateFormModel)
    }

    fun updateDailyAmount(amount: String) {
        // Input that does not parse falls back to the default instead of being rejected. For
        // example, "250" gives 250, while "" or "abc" gives durationSetting.dailyAmount. The
        // minimum is checked only in onVerification.
        val intAmount = amount.toIntOrNull() ?: durationSetting.dailyAmount
        tempDailyAmount = intAmount
    }

    fun confirmDate() {
        try {
            // A BTThrowable thrown here is posted to confirmBudgetLiveDate, even in the extend
            // path, which otherwise reports on extendAdLiveData.
            this.onVerification()
            editBudgetModel?.adKey?.let { editAdKey ->
                // 有adKey，代表數據已寫到後台，延長廣告
                val prix = hashMapOf<String, Any>()
                // The budget sent here is the form's budget, which is the amount folded in by the
                // last date update, not tempDailyAmount.
                updateFormLiveData.value!!.let {
                    it.endDate?.let {
                        val end: Long = it.dateEndTime
                        // end_datetime is left out when the form has no end or its dateEndTime is
                        // not positive.
                        if (end > 0)
                            prix["end_datetime"] = end
                    }
                    prix["budget"] = it.budget
                }

                when (durationType) {
                    is SettingBudgetDurationType.google -> {
                        // Loading is posted on subscribe. Each emitted pair carries a server error
                        // in its second item, which is reported as Failure instead of Success.
                        RxServiceFactory.shared.onExtendGoogleAd(editAdKey, prix)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .doOnSubscribe { extendAdLiveData.postValue(Resource.Loading()) }
                                .subscribeBy(
                                        onError = {
                                            extendAdLiveData.postValue(Resource.Failure(it))
                                        },
                                        onNext = {
                                            val error = it.second
                                            // error用原來服務器的方式去處理各種錯誤
                                            error?.let {
                                                // The return skips the Success post for this
                                                // emission.
                                                extendAdLiveData.postValue(Resource.Failure(it))
                                                return@subscribeBy
                                            }

                                            // 成功的情況
                                            extendAdLiveData.postValue(Resource.Success(durationType))
                                        }
                                ).addTo(this.disposables)
                    }

                    is SettingBudgetDurationType.fb -> {
                        // The Facebook call receives a new HashMap built from prix, not prix
                        // itself.
                        RxServiceFactory.shared.onExtendFacebookAd(editAdKey, HashMap(prix))
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .doOnSubscribe { extendAdLiveData.postValue(Resource.Loading()) }
                                .subscribeBy(
                                        onError = {
                                            extendAdLiveData.postValue(Resource.Failure(it))
                                        },
                                        onNext = {
                                            val error = it.second
                                            // error用原來服務器的方式去處理各種錯誤
                                            error?.let {
                                                extendAdLiveData.postValue(Resource.Failure(it))
                                                return@subscribeBy
                                            }

                                            // 成功的情況
                                            extendAdLiveData.postValue(Resource.Success(durationType))
                                        }
                                ).addTo(this.disposables)
                    }
                }
            } ?: run {
                // 沒有adKey，代表數據是本地暫存，還沒有寫到後台
                val currentForm = updateFormLiveData.value!!
                // The start is stored at dateZeroTime and the end at dateEndTime, or -1 when there
                // is no end.
                val budgetModel = BudgetModel()
                budgetModel.startDatetime = currentForm.startDate.dateZeroTime
                budgetModel.endDatetime = if (currentForm.endDate == null) -1 else currentForm.endDate!!.dateEndTime
                budgetModel.budget = tempDailyAmount
                budgetModel.isStartNow = currentForm.isStartNow
                budgetModel.isNever = currentForm.isNever

                // From now on, checkIsNeedToSave compares the form with this confirmed model.
                editBudgetModel = budgetModel

                confirmBudgetLiveDate.postValue(Resource.Success(OutputProtocolType.SuccessAndBack))
            }
        } catch (throwable: BTThrowable) {
            confirmBudgetLiveDate.postValue(Resource.Failure(throwable))
        }
    }

    /**
     * Each call adds another subscription to disposables, so it is meant to run once.
     */
    fun observe() {
        this.observeIsNeedToSave()
    }

    private fun onVerification() {
        // This assumes the constructor's posted form has already become the value.
        val currentFormModel = updateFormLiveData.value!!

        currentFormModel.endDate?.let {
            // Throws -100 when startDate.isDateBigger(end) holds. The date check runs first, so a
            // form that fails both checks reports -100.
            if (currentFormModel.startDate.isDateBigger(it)) {
                throw BTThrowable(-100)
            }
        }

        // For example, if minDailyAmount is 100, an amount of 99 throws -101 and 100 passes.
        if (tempDailyAmount < durationSetting.minDailyAmount) {
            throw BTThrowable(-101)
        }
    }

    // 是否需要保存
    private fun isNeedToSaveObservable(): Flowable<Boolean> = isNeedToSaveSubject.toFlowable(BackpressureStrategy.BUFFER)
    /**
     * Errors are logged only in debug builds and only when they have a message.
     */
    private fun observeIsNeedToSave() {
        this.isNeedToSaveObservable()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onNext = {
                    isNeedToSave.postValue(it)
                },
                onError = {
                    val message = it.message
                    message?.let {
                        val log = "isNeedToSaveSubject 錯誤 -> $it"
                        if (AppUtils.shared.isDebug()) Log.i(SettingBudgetDurationViewModel::class.java.simpleName, log)
                    }
                }
            ).addTo(this.disposables)
    }

    /**
     * Start and end are reduced with dateZeroTime and compared with editBudgetModel in order:
     * start, then end, then budget. The first mismatch emits true and stops. If everything
     * matches, nothing is emitted. A null end compares unequal to any stored Long, including -1.
     */
    private fun checkIsNeedToSave(formModel: SettingBudgetDurationFormModel) {
        val startDatetime = formModel.startDate.dateZeroTime
        var endDatetime: Long? = null
        formModel.endDate?.let { endDatetime = it.dateZeroTime }
        val budgetAmount = formModel.budget

        // In new mode, editBudgetModel is null until the first local confirm, so every update
        // counts as a change.
        if (editBudgetModel == null || startDatetime != editBudgetModel?.startDatetime) {
            isNeedToSaveSubject.onNext(true)
            return
        }

        if (endDatetime != editBudgetModel?.endDatetime) {
            isNeedToSaveSubject.onNext(true)
            return
        }

        if (budgetAmount != editBudgetModel?.budget) {
            isNeedToSaveSubject.onNext(true)
            return
        }
    }
}
