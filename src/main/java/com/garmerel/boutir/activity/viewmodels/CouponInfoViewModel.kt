/*
 * Backs a coupon create/edit form. Each field lives in its own BehaviorSubject: setupData seeds
 * the subjects from the coupon, and two combineLatest validation chains write the latest field
 * values back into the coupon while deciding whether the form is valid. Button subjects start the
 * actions. Save and confirm send the coupon to addCoupon or editCoupon depending on mode, preview
 * only validates, and duplicate copies the coupon under a new code. All outcomes reach the screen
 * through loadingStatus. Validation emits nothing until every field subject holds a value, so
 * button presses count only after setupData has run.
 */
package com.garmerel.boutir.activity.viewmodels

import android.annotation.SuppressLint
import android.content.Context

import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BaseViewModel
import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import com.garmerel.boutir.activity.product.models.ProductModel
import com.garmerel.boutir.activity.promotion.CouponInfoNewActivity
import com.garmerel.boutir.activity.promotion.Models.CouponOfferRequirementType
import com.garmerel.boutir.activity.promotion.Models.CouponPaymentOptionCellModel
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.addCoupon
import com.garmerel.boutir.manager.rx.duplicateCoupon
import com.garmerel.boutir.manager.rx.editCoupon
import com.garmerel.boutir.model.Coupon
import com.garmerel.boutir.model.OptionalModel
import com.garmerel.boutir.utils.BTThrowable
import com.garmerel.boutir.utils.toDate
import com.garmerel.boutir.utils.onPlus

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.kotlin.subscribeBy
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.BehaviorSubject
import io.reactivex.rxjava3.subjects.PublishSubject

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

@SuppressLint("CheckResult")
class CouponInfoViewModel(
    val context: Context,
    coupon: Coupon?,
    val mode: CouponInfoNewActivity.Mode
) : BaseViewModel() {

    /**
     * A null coupon becomes a blank one. Its minimum of -1.0 and empty time strings send setupData
     * down its unset branches, which push -1, "00:00" and "23:59" into the subjects.
     */
    var coupon: Coupon? = coupon ?: Coupon(
        minAmount = -1.0,
        validTimeFrom = "",
        validTimeTo = "",
        paymentOptionDict = CouponPaymentOptionCellModel()
    )

    /**
     * Each run of either validation combiner pushes true, so any field change after seeding marks
     * the form as changed. setupData resets it to false at its end.
     */
    var isNeedToSave = BehaviorSubject.create<Boolean>()
    var isActivatedSubject = BehaviorSubject.create<Boolean>()
    var couponNameSubject = BehaviorSubject.create<String>()
    var isAbsoluteDiscountSubject = BehaviorSubject.create<Boolean>()
    /**
     * The value -1 stands for no discount entered. Validation rejects any value of 0 or less.
     */
    var discountAmountSubject = BehaviorSubject.create<Int>()
    var minAmountSubject = BehaviorSubject.create<Int>()
    /**
     * Carries the flag and product list returned by coupon.getApplicableProducts. Validation
     * writes it back through setApplicableProducts and fails when the flag is false and the list
     * is empty.
     */
    var productItemSubject = BehaviorSubject.create<Pair<Boolean, List<ProductModel>>>()
    /**
     * Start and end days are held as epoch millis, with -1 meaning not picked yet. Their time of
     * day is replaced during validation.
     */
    var startDateSubject = BehaviorSubject.create<Long>()
    var endDateSubject = BehaviorSubject.create<Long>()
    /**
     * Times are "HH:mm" strings. Validation splits them on ":" and parses both parts, so any other
     * shape throws.
     */
    var startTimeSubject = BehaviorSubject.create<String>()
    var endTimeSubject = BehaviorSubject.create<String>()
    var isUnlimitedSubject = BehaviorSubject.create<Boolean>()
    /**
     * Starts as an empty OptionalModel, so the criteria chain can fire without waiting on this
     * subject. That chain still fails with the no-payment message until a model with value >= 0
     * arrives.
     */
    var paymentOptionSubject: BehaviorSubject<OptionalModel<CouponPaymentOptionCellModel>> =
        BehaviorSubject.createDefault(OptionalModel(null))

    /**
     * PublishSubjects deliver only presses made after initEvent has subscribed, which happens in
     * init.
     */
    val saveButtonSubject = PublishSubject.create<Unit>()
    val previewButtonSubject = PublishSubject.create<Unit>()
    val duplicateButtonSubject = PublishSubject.create<String>()
    val confirmButtonSubject = PublishSubject.create<Unit>()

    init {
        // Subscribing here, before setupData runs, lets the validation combiners see every value
        // setupData pushes.
        initEvent()
    }

    /**
     * Must be called once before the form is used. Until every field subject has a value, the
     * validation streams stay silent and button presses are dropped.
     */
    fun setupData() {
        isActivatedSubject.onNext(coupon!!.isActive)
        couponNameSubject.onNext(coupon!!.code)
        isAbsoluteDiscountSubject.onNext(coupon!!.isAbsolute)
        if (coupon!!.discountAmount.isNullOrEmpty().not()) {
            // The amount string is parsed as a float and truncated, so "12.50" becomes 12. A
            // non-numeric string throws NumberFormatException.
            val discount = coupon!!.discountAmount?.toFloat()?.toInt()
            discountAmountSubject.onNext(discount!!)
        } else {
            discountAmountSubject.onNext(-1)
        }
        // The blank coupon's -1.0 becomes -1. Validation later clamps it to 0 when it is written
        // back.
        minAmountSubject.onNext(coupon!!.minAmount?.toInt())
        productItemSubject.onNext(coupon!!.getApplicableProducts())
        // SimpleDateFormat uses the default time zone, so the extracted clock time is local.
        val dateFormat = SimpleDateFormat("HH:mm")

        if (coupon!!.validTimeFrom.isNullOrEmpty().not()) {
            // validTimeFrom holds epoch millis as a decimal string, the same form the criteria
            // validation writes at its end.
            val startDate = coupon!!.validTimeFrom?.toLong()
            startDate?.let { date ->
                startDateSubject.onNext(date)
                // The full millis go to the date subject and only the "HH:mm" part goes to the
                // time subject. Validation rebuilds the instant by clearing the date's hour and
                // minute and adding this time back.
                val date = dateFormat.format(Date(date))
                startTimeSubject.onNext(date)
            }
        } else {
            // The -1 sentinel makes validation report a missing date. "00:00" and "23:59" are the
            // defaults the time pickers start from.
            startDateSubject.onNext(-1)
            startTimeSubject.onNext("00:00")
        }

        if (coupon!!.validTimeTo.isNullOrEmpty().not()) {
            val endDate = coupon!!.validTimeTo?.toLong()
            endDate?.let { date ->
                endDateSubject.onNext(date)
                val date = dateFormat.format(Date(date))
                endTimeSubject.onNext(date)
            }
        } else {
            endDateSubject.onNext(-1)
            endTimeSubject.onNext("23:59")
        }

        // The stored one-off flag is inverted for the form, and the criteria validation inverts it
        // back at save time.
        isUnlimitedSubject.onNext(!coupon!!.isOneOff)

        // Replaces the empty default, so a coupon that already has a payment option can pass the
        // payment check.
        paymentOptionSubject.onNext(OptionalModel(coupon!!.paymentOptionDict))

        // Seeding fires the combiners, which each push true. This final false marks the freshly
        // loaded form as unchanged.
        isNeedToSave.onNext(false)
    }

    fun initEvent() {
        // withLatestFrom pairs each press with the most recent validation result without
        // triggering a new one. A press made before validation has emitted is dropped.
        saveButtonSubject
            .withLatestFrom(getValidateForm()) { _, form -> form }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .flatMap { validate ->
                if (validate is OutputProtocolType.Success) {
                    // Loading is posted only for a valid form, just before the network call
                    // starts.
                    loadingStatus.postValue(OutputProtocolType.Loading)
                    if (mode == CouponInfoNewActivity.Mode.Create) {
                        RxServiceFactory.shared.addCoupon(coupon!!)
                    } else {
                        RxServiceFactory.shared.editCoupon(coupon!!)
                    }
                } else {
                    // An invalid form turns into an error, which reaches onError and is posted as
                    // a Failure.
                    Observable.error(Throwable(context.getString(R.string.TXT_APP_Dropbox_Authorized_Error)))
                }
            }
            .subscribeBy(
                onError = { error ->
                    loadingStatus.postValue(OutputProtocolType.Failure(error))
                },
                onNext = { response ->
                    successAndRefresh(response)
                }
            )

        // Preview makes no network call. On success it posts the coupon, which the combiners have
        // already updated with the form values.
        previewButtonSubject
            .withLatestFrom(getValidateForm()) { _, form -> form }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onNext = { validate ->
                if (validate is OutputProtocolType.Success) {
                    loadingStatus.postValue(OutputProtocolType.SuccessResult(coupon!!))
                } else if (validate is OutputProtocolType.Failure) {
                    // The validation Failure is posted as it is, so the screen gets the specific
                    // field message.
                    loadingStatus.postValue(validate)
                }
            })

        // The emitted string goes to duplicateCoupon together with the current coupon code. No
        // form validation runs first.
        duplicateButtonSubject.flatMap {
            loadingStatus.postValue(OutputProtocolType.Loading)
            RxServiceFactory.shared.duplicateCoupon(coupon!!.code, it)
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { error ->
                    loadingStatus.postValue(OutputProtocolType.Failure(error))
                },
                onNext = {
                    successAndRefresh(it)
                }
            )

        // Confirm sends the coupon like save does, but without checking the form first.
        confirmButtonSubject.flatMap {
            loadingStatus.postValue(OutputProtocolType.Loading)
            if (mode == CouponInfoNewActivity.Mode.Create) {
                RxServiceFactory.shared.addCoupon(coupon!!)
            } else {
                RxServiceFactory.shared.editCoupon(coupon!!)
            }
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { error ->
                    loadingStatus.postValue(OutputProtocolType.Failure(error))
                },
                onNext = {
                    successAndRefresh(it)
                }
            )
    }

    /**
     * A non-null second element marks a server-side failure. If that BTThrowable has no message,
     * nothing is posted at all.
     */
    private fun successAndRefresh(response: Pair<Boolean, BTThrowable?>) {
        if (response.second != null) {
            response.second?.message?.let {
                loadingStatus.postValue(
                    OutputProtocolType.Failure(
                        Throwable(
                            it
                        )
                    )
                )
            }
        } else {
            loadingStatus.postValue(OutputProtocolType.SuccessRefresh)
        }
    }

    /**
     * A basic-data failure takes precedence, so a missing code is reported before a missing date.
     * The combined result is Success only when both groups pass.
     */
    private fun getValidateForm(): Observable<OutputProtocolType> {
        return Observable.combineLatest(
            getValidateBasicData(),
            getValidateCriteriaData()
        ) { basicData, criteriaData ->
            when {
                basicData is OutputProtocolType.Failure -> {
                    OutputProtocolType.Failure(basicData.throwable)
                }
                criteriaData is OutputProtocolType.Failure -> {
                    OutputProtocolType.Failure(criteriaData.throwable)
                }
                else -> {
                    OutputProtocolType.Success
                }
            }
        }
    }

    /**
     * Runs on every change of any of the five fields. It writes the values into the coupon before
     * validating, so the coupon holds even invalid entries.
     */
    private fun getValidateBasicData(): Observable<OutputProtocolType> {
        return Observable.combineLatest(
            isActivatedSubject,
            couponNameSubject,
            isAbsoluteDiscountSubject,
            discountAmountSubject,
            minAmountSubject
        ) { isActivated, name, isAbsolute, discountAmount, minAmount ->
            isNeedToSave.onNext(true)
            coupon!!.code = name
            // The -1 "no discount" sentinel is stored as the string "-1".
            coupon!!.discountAmount = discountAmount.toString()
            coupon!!.isAbsolute = isAbsolute
            coupon!!.isActive = isActivated
            coupon!!.isAbsolute = isAbsolute
            // Negative minimums are clamped, so -1 becomes 0.0.
            coupon!!.minAmount = minAmount.coerceAtLeast(0).toDouble()
            when {
                // The code must be 1 to 12 characters long. For example, "SUMMERSALE123" has 13
                // characters and fails.
                name.isNullOrEmpty() || name.count() > 12 -> {
                    OutputProtocolType.Failure(
                        Throwable(
                            context.getString(R.string.TXT_Promotion_Code_Validation_No_Code_Error)
                        )
                    )
                }
                discountAmount <= 0 -> {
                    OutputProtocolType.Failure(
                        Throwable(
                            context.getString(R.string.TXT_Promotion_Code_Validation_No_Discount_Error)
                        )
                    )
                }
                else -> {
                    OutputProtocolType.Success
                }
            }
        }
    }

    /**
     * Runs on every change of any of the seven criteria. Products and the one-off flag are always
     * written back, the valid times only once both dates are set, and the payment option only when
     * it passes.
     */
    private fun getValidateCriteriaData(): Observable<OutputProtocolType> {
        return Observable.combineLatest(
            productItemSubject,
            startDateSubject,
            endDateSubject,
            startTimeSubject,
            endTimeSubject,
            isUnlimitedSubject,
            paymentOptionSubject
        ) { products, startDate, endDate, startTime, endTime, isUnlimited, model ->
            isNeedToSave.onNext(true)
            coupon!!.setApplicableProducts(products)
            coupon!!.isOneOff = !isUnlimited
            when {
                // An empty list fails only when the flag is false. With the flag true, the list is
                // not checked.
                products.first == false && products.second.isNullOrEmpty() -> {
                    OutputProtocolType.Failure(
                        Throwable(
                            context.getString(R.string.TXT_Promotion_Code_Validation_No_Products_Error)
                        )
                    )
                }
                // Either date still at the -1 sentinel fails before any time parsing happens.
                startDate == -1L || endDate == -1L -> {
                    OutputProtocolType.Failure(
                        Throwable(
                            context.getString(R.string.TXT_Promotion_Code_Validation_No_Date_Error)
                        )
                    )
                }
                else -> {

                    // For example, "09:30" becomes [9, 30]. first is the hour and last is the
                    // minute.
                    val startTimeArray: List<Int> = startTime.split(":").map {
                        it.toInt()
                    }
                    val endTimeArray: List<Int> = endTime.split(":").map {
                        it.toInt()
                    }

                    // Combine the picked day with the "HH:mm" time of day
                    val startDateTime = Calendar.getInstance().apply {
                        // Only the hour and minute are cleared, so the seconds and millis of the
                        // picked value remain. For example, a day picked at 15:42:10 with "09:30"
                        // yields 09:30:10 on that day in the default time zone.
                        timeInMillis = startDate
                        set(Calendar.HOUR_OF_DAY, 0)
                        set(Calendar.MINUTE, 0)
                        add(Calendar.HOUR, startTimeArray.first())
                        add(Calendar.MINUTE, startTimeArray.last())
                    }
                    val endDateTime = Calendar.getInstance().apply {
                        timeInMillis = endDate
                        set(Calendar.HOUR_OF_DAY, 0)
                        set(Calendar.MINUTE, 0)
                        add(Calendar.HOUR, endTimeArray.first())
                        add(Calendar.MINUTE, endTimeArray.last())
                    }

                    // Stored back as decimal millis strings, the same form setupData parses.
                    coupon!!.validTimeFrom = startDateTime.timeInMillis.toString()
                    coupon!!.validTimeTo = endDateTime.timeInMillis.toString()

                    // Both a null model and a negative value fail. The default empty OptionalModel
                    // therefore fails until a real option is chosen.
                    model.value?.takeIf { it.value >= 0 }?.let { model ->
                        coupon!!.paymentOptionDict = model
                        OutputProtocolType.Success
                    } ?: kotlin.run {
                        OutputProtocolType.Failure(
                            Throwable(
                                context.getString(R.string.TXT_Promotion_Code_Validation_No_Payment_Error)
                            )
                        )
                    }
                }
            }
        }
    }

    /**
     * Before seeding, the result defaults to a true flag with an empty list, a pair that would
     * pass the product check.
     */
    fun getSelectedProducts(): Pair<Boolean, List<ProductModel>> {
        return productItemSubject.value ?: Pair(true, listOf())
    }

    /**
     * Supplies the initial date for a date picker. An unset start falls back to the current time,
     * and an unset end falls back to Date().onPlus(1).
     */
    fun getDate(isStartDate: Boolean): Date {
        return if (isStartDate) {
            startDateSubject.value?.let { time ->
                if (time != -1L) { val date = time.toDate
                    date
                } else {
                    Date()
                }
            } ?: kotlin.run {
                Date()
            }
        } else {
            endDateSubject.value?.let { time ->
                if (time != -1L) { val date = time.toDate
                    date
                } else {
                    Date().onPlus(1)
                }
            } ?: kotlin.run {
                Date().onPlus(1)
            }
        }
    }

    fun getPaymentOption() : CouponPaymentOptionCellModel? {
        return paymentOptionSubject.value?.value
    }

    /**
     * The Date's full millis are stored, including its time of day. Validation later clears the
     * hour and minute and applies the chosen "HH:mm".
     */
    fun updateDate(date: Date, isStartDate: Boolean) {
        if (isStartDate) {
            startDateSubject.onNext(date.time)
        } else {
            endDateSubject.onNext(date.time)
        }
    }

    /**
     * Builds the input for the offer requirement screen. The discount string is parsed with toInt,
     * so it expects the integer form that validation writes (for example "-1"), which the clamp
     * then turns into "0".
     */
    fun getOfferRequirementType(isDiscount: Boolean): CouponOfferRequirementType {
        return if (isDiscount) {
            val isAbsolute = coupon!!.isAbsolute
            val amount = maxOf(coupon!!.discountAmount!!.toInt(), 0).toString()
            CouponOfferRequirementType.discount(isAbsolute, amount)
        } else {
            // The minimum is passed as the Double's string, for example "50.0". The requirement
            // screen parses it with toFloat.
            CouponOfferRequirementType.requirement(coupon!!.minAmount.toString())
        }
    }

    fun getCouponCode() = coupon!!.code
}
