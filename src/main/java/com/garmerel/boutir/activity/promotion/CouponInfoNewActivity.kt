/*
 * Runs the screen for creating or editing one coupon code, choosing between the two flows from the
 * mode extra in the intent. The activity reads quota, coupon and mode from the intent and hands
 * the coupon and mode to CouponInfoViewModel. bindVM pushes user input into the view model's
 * subjects and renders the view model's subjects back into rows, and only then calls setupData.
 * Child screens for requirements, payment option, products and the summary send their results back
 * through LiveEventBus keys. The view model's loadingStatus then drives the spinner, the preview
 * page, the success navigation and the error dialogs.
 */
package com.garmerel.boutir.activity.promotion

import android.app.AlertDialog
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout

import com.afollestad.materialdialogs.MaterialDialog
import com.jakewharton.rxbinding4.view.clicks
import com.jakewharton.rxbinding4.widget.checkedChanges
import com.jakewharton.rxbinding4.widget.textChanges
import com.jeremyliao.liveeventbus.LiveEventBus
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.product.models.ProductModel
import com.garmerel.boutir.activity.promotion.Dialog.DateSelectDialog
import com.garmerel.boutir.activity.promotion.Models.CommonSummaryCellModel
import com.garmerel.boutir.activity.promotion.Models.CouponOfferRequirementType
import com.garmerel.boutir.activity.promotion.Models.CouponPaymentOptionCellModel
import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import com.garmerel.boutir.activity.store.deliveryPayment.dialog.EasyParcelSettingSuccessDialog
import com.garmerel.boutir.activity.store.deliveryPayment.dialog.SettingEasyParcelActionType
import com.garmerel.boutir.activity.viewmodels.CouponInfoViewModel
import com.garmerel.boutir.app.App
import com.garmerel.boutir.model.Coupon
import com.garmerel.boutir.model.CurrencyType
import com.garmerel.boutir.model.OptionalModel
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.ScreenSizeUtil
import com.garmerel.boutir.utils.toDate
import com.garmerel.boutir.utils.formatterDate
import com.garmerel.boutir.utils.initDateByDay
import com.garmerel.boutir.utils.isDateBigger
import com.garmerel.boutir.utils.queryTomorrow
import com.garmerel.boutir.utils.inject
import com.garmerel.boutir.utils.showConfirmDialog
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.widget.FormTimeView
import com.garmerel.boutir.widget.NToolbar
import com.garmerel.boutir.widget.commonBottomSheet.ActionItemModel
import com.garmerel.boutir.widget.commonBottomSheet.CommonBottomSheet
import com.garmerel.boutir.widget.custom.InfoEditTextView
import com.garmerel.boutir.widget.custom.InfoSwitchView
import com.garmerel.boutir.widget.custom.InfoTwoLineTextView
import com.garmerel.boutir.widget.theme.ThemeButton

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable

import java.io.Serializable
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit

import org.jetbrains.anko.startActivity
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

/**
 * Create and Edit branches each test their own Mode value, so an intent without a mode extra gets
 * neither branch's titles, visibility changes or preview-button action.
 */
class CouponInfoNewActivity : BasicActivity() {

    /**
     * Defaults to 0 when the extra is absent; it is shown beside the activation switch and handed
     * back to the list screen in backToCouponList.
     */
    private val quotaRemaining by lazy { intent.getIntExtra("quota", 0) }
    /**
     * Null when the extra is absent; besides going to the view model, it supplies the usage count
     * and the code for the order list.
     */
    private val coupon by lazy { intent.getSerializableExtra("coupon") as Coupon? }
    private val mode by lazy { intent.getSerializableExtra("mode") as Mode? }
    /**
     * Koin resolves this lazily on first access, passing baseContext, coupon and mode as
     * parameters, so those intent extras are read at that moment.
     */
    private val couponInfoViewModel: CouponInfoViewModel by viewModel { parametersOf(baseContext, coupon, mode) }
    /**
     * Captured once on first access and used as the lower bound when validating a picked start
     * date.
     */
    private val today by lazy { initDateByDay(Date()) }
    /**
     * Fallback shown in the picker while the view model still holds the -1 marker for the start
     * date.
     */
    private var startDate: Date = initDateByDay(Date())
    /**
     * Fallback end date for the picker, built from the arguments 23, 59, 59, 59 passed to
     * queryTomorrow.
     */
    private var endDate: Date = queryTomorrow(23, 59, 59, 59)
    /**
     * When non-null, picked start or end dates after it are rejected; while null, the
     * serviceEndDate checks in the date picker evaluate to false and are passed over.
     */
    private var serviceEndDate: Date? = null
    /**
     * Kept as a field so the success dialog's own callback can dismiss it.
     */
    private var dialog: MaterialDialog? = null
    /**
     * Reassigned every time a date row is tapped, so it always refers to the most recent picker.
     */
    private lateinit var datePickerDialog: MaterialDialog
    /**
     * Set only from the duplicate dialog, so the next SuccessRefresh in Edit mode shows the
     * duplicated message before leaving instead of leaving at once.
     */
    private var isDuplicate = false

    /**
     * The !! requires isNeedToSave to already hold a value. With pending changes the user is asked
     * first; choosing to save does not leave here, because leaving happens later through the
     * SuccessRefresh branch of loadingStatus.
     */
    override fun onBackPressed() {
        hideKB()
        val isNeedToSave = couponInfoViewModel.isNeedToSave.value!!
        if (isNeedToSave) {
            showConfirmDialog(getString(R.string.TXT_STORE_Save_Before_Back)) {
                if (it) {
                    couponInfoViewModel.saveButtonSubject.onNext(Unit)
                } else {
                    super.onBackPressed()
                }
            }
        } else {
            super.onBackPressed()
        }
    }

    override fun setLayout(): Int = R.layout.activity_coupon_info_new

    /**
     * Order matters: initCommon sets the mode-specific layout, bindVM wires streams and seeds data
     * through setupData, and initEvent attaches click handlers last.
     */
    override fun onBindView(savedInstanceState: Bundle?) {
        // The toolbar back icon goes through onBackPressed, so it gets the same unsaved-changes
        // prompt as the system back key.
        findViewById<NToolbar>(R.id.toolbar).leftIconView.setOnShakeProofClickListener {
                onBackPressed()
            }.addTo()
        initCommon()
        bindVM()
        initEvent()
    }

    /**
     * Create shows the editable name field and hides usage; Edit shows the fixed name, the usage
     * count, a save action and a duplicate button in place of the summary button.
     */
    fun initCommon() {
        if (mode == Mode.Create) {
            findViewById<NToolbar>(R.id.toolbar).setTitle(getString(R.string.TXT_PROMOTION_Create_Coupon_Code))
            findViewById<ThemeButton>(R.id.previewButton).apply {
                text = getString(R.string.TXT_Promotion_Campaign_Edit_ViewSummary)
            }
            findViewById<LinearLayout>(R.id.editCouponName).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.couponName).visibility = View.GONE
            findViewById<LinearLayout>(R.id.usageContainer).visibility = View.GONE
        } else if (mode == Mode.Edit) {
            findViewById<NToolbar>(R.id.toolbar).setTitle(getString(R.string.TXT_Promotion_Code_Detail_Nav_Title))
            findViewById<ThemeButton>(R.id.previewButton).apply {
                text = getString(R.string.TXT_PROMOTION_Duplicate_Coupon)
            }
            findViewById<LinearLayout>(R.id.editCouponName).visibility = View.GONE
            findViewById<LinearLayout>(R.id.couponName).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.usageContainer).visibility = View.VISIBLE
            findViewById<InfoTwoLineTextView>(R.id.usageView).apply {
                // Usage is the number of transaction ids recorded on the passed coupon.
                setContentText(coupon?.txIds?.size.toString())
            }
            findViewById<NToolbar>(R.id.toolbar).apply {
                // The save text exists only in Edit mode; bindVM enables or dims it according to
                // isNeedToSave.
                setRightText(R.string.TXT_APP_Save)
                rightTextView.setOnShakeProofClickListener {
                        couponInfoViewModel.saveButtonSubject.onNext(Unit)
                    }.addTo()
            }
        }
        // The resource text is wrapped in parentheses and String.format fills its format specifier
        // with quotaRemaining.
        val content = String.format(
            "(" + resources.getString(R.string.TXT_PROMOTION_Quota_Remaining) + ")",
            quotaRemaining
        )
        findViewById<InfoSwitchView>(R.id.activationView).setExtraInfo(content)
    }

    /**
     * Input views feed view model subjects, and view model subjects feed display rows. Each
     * display chain uses observeOn(mainThread) because the views are updated inside the
     * subscriber, and addTo ties each subscription to the activity's disposal.
     */
    private fun bindVM() {
        // RxBinding's checkedChanges emits the switch's current state on subscribe, so
        // isActivatedSubject first receives the layout default and later every toggle.
        findViewById<InfoSwitchView>(R.id.activationView).getSwitchView().checkedChanges()
                .observeOn(AndroidSchedulers.mainThread())
                .compose(provider.bindToLifecycle())
                .subscribe {
                    couponInfoViewModel.isActivatedSubject.onNext(it)
                }.addTo()

        // textChanges also emits the current text on subscribe; skip(1) drops that so an empty
        // field does not overwrite the name. debounce runs on a background scheduler, hence the
        // observeOn before the subject is touched.
        findViewById<InfoEditTextView>(R.id.editCouponNameView).contentView.textChanges()
                .skip(1).debounce(10, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .map { it.toString() }.subscribe {
                    couponInfoViewModel.couponNameSubject.onNext(it)
                }.addTo()

        // Like the activation switch, this first sends the switch's initial state and then each
        // change to isUnlimitedSubject.
        findViewById<InfoSwitchView>(R.id.usageLimitView).getSwitchView().checkedChanges()
                .observeOn(AndroidSchedulers.mainThread())
                .compose(provider.bindToLifecycle())
                .subscribe {
                    couponInfoViewModel.isUnlimitedSubject.onNext(it)
                }.addTo()

        // Each time emission from the form view is turned into a string before reaching the view
        // model.
        findViewById<FormTimeView>(R.id.startTimeView).timeSubject
                .observeOn(AndroidSchedulers.mainThread())
                .map { it.toString() }.subscribe {
                    couponInfoViewModel.startTimeSubject.onNext(it)
                }.addTo()

        findViewById<FormTimeView>(R.id.endTimeView).timeSubject
                .observeOn(AndroidSchedulers.mainThread())
                .map { it.toString() }.subscribe {
                    couponInfoViewModel.endTimeSubject.onNext(it)
                }.addTo()

        // combineLatest waits until both subjects have emitted, then recomputes on every change to
        // either. An amount of -1 leaves the row blank. For example, isAbsolute true with 50 fills
        // the cash-coupon text with the account currency, or HKD when there is no account, and
        // value "50".
        Observable.combineLatest(
                couponInfoViewModel.isAbsoluteDiscountSubject,
                couponInfoViewModel.discountAmountSubject
            )
            { isAbsolute: Boolean, discountAmount: Int? ->
                when {
                    discountAmount == -1 -> {
                        ""
                    }
                    else -> {
                        (if (isAbsolute) {
                            getString(R.string.TXT_Promotion_Campaign_Bundle_Cash_Coupon_Desc)
                        } else {
                            getString(R.string.TXT_Promotion_Campaign_Bundle_Order_Discount_Desc)
                        }).inject(
                            hashMapOf(
                                "currency" to (App.me.account?.currency
                                    ?: CurrencyType.HKD.currencyName),
                                "value" to "$discountAmount"
                            )
                        )
                    }
                }
            }
                .observeOn(AndroidSchedulers.mainThread())
                .compose(provider.bindToLifecycle())
                .subscribe {
                    findViewById<InfoTwoLineTextView>(R.id.discountAmountView).setContentText(it)
                }.addTo()

        // -1 means unset and shows blank, and 0 shows the no-requirement text. Any other amount,
        // say 100, fills the minimum-amount text with the currency and value "100".
        couponInfoViewModel.minAmountSubject
                .map {
                    when {
                        it == -1 -> {
                            ""
                        }
                        it == 0 -> {
                            getString(R.string.TXT_Promotion_Campagin_Requirement_Nil)
                        }
                        else -> {
                            getString(R.string.TXT_Promotion_Code_Requirement_Min_Amount_Desc).inject(
                                hashMapOf(
                                    "currency" to (App.me.account?.currency
                                        ?: CurrencyType.HKD.currencyName),
                                    "value" to "$it"
                                )
                            )
                        }
                    }
                }
                .observeOn(AndroidSchedulers.mainThread())
                .compose(provider.bindToLifecycle())
                .subscribe {
                    findViewById<InfoTwoLineTextView>(R.id.requirementView).setContentText(it)
                }.addTo()

        // The first field flags "all products" and is checked before the list, so Pair(true,
        // emptyList()) shows the all-products text. A specific selection of 3 products shows the
        // count text with "3", and an empty specific list shows blank.
        couponInfoViewModel.productItemSubject
                .map {
                    when {
                        it.first -> {
                            getString(R.string.TXT_ORDER_filter_all_product)
                        }
                        it.second.isEmpty() -> {
                            ""
                        }
                        else -> {
                            getString(R.string.TXT_Promotion_Code_Selected_Product_Count).inject(
                                hashMapOf("count" to "${it.second.size}")
                            )
                        }
                    }
                }
                .observeOn(AndroidSchedulers.mainThread())
                .compose(provider.bindToLifecycle())
                .subscribe {
                    findViewById<InfoTwoLineTextView>(R.id.applyView).setContentText(it)
                }.addTo()

        // The payment option arrives wrapped in OptionalModel; an empty wrapper or an option
        // without a name shows an empty row.
        couponInfoViewModel.paymentOptionSubject
                .map {
                    it.value?.name ?: ""
                }
                .observeOn(AndroidSchedulers.mainThread())
                .compose(provider.bindToLifecycle())
                .subscribe {
                    findViewById<InfoTwoLineTextView>(R.id.paymentOptionView).setContentText(it)
                }.addTo()

        // The read-only name row uppercases whatever name the subject holds, whether seeded by
        // setupData or typed in Create mode.
        couponInfoViewModel.couponNameSubject
                .observeOn(AndroidSchedulers.mainThread())
                .compose(provider.bindToLifecycle())
                .subscribe {
                    findViewById<InfoTwoLineTextView>(R.id.couponNameView).setContentText(it.toUpperCase())
                }.addTo()

        // The save text is clickable only while there are unsaved changes, and it drops to 25%
        // opacity otherwise.
        couponInfoViewModel.isNeedToSave
                .observeOn(AndroidSchedulers.mainThread())
                .compose(provider.bindToLifecycle())
                .subscribe {
                    findViewById<NToolbar>(R.id.toolbar).rightTextView.isEnabled = it
                    findViewById<NToolbar>(R.id.toolbar).rightTextView.alpha = if (it) 1f else .25f
                }.addTo()

        // Called after every subscription above, so seeded values reach the display rows and can
        // be read back below.
        couponInfoViewModel.setupData()

        // Edit mode copies seeded values into the input widgets, and each !! requires setupData to
        // have filled that subject. Setting a switch here fires checkedChanges, which sends the
        // same value back into the view model.
        if (mode == Mode.Edit) {
            findViewById<InfoSwitchView>(R.id.activationView).getSwitchView().isChecked = couponInfoViewModel.isActivatedSubject.value!!
            findViewById<InfoSwitchView>(R.id.usageLimitView).getSwitchView().isChecked = couponInfoViewModel.isUnlimitedSubject.value!!
            findViewById<FormTimeView>(R.id.startTimeView).setValue(couponInfoViewModel.startTimeSubject.value!!)
            findViewById<FormTimeView>(R.id.endTimeView).setValue(couponInfoViewModel.endTimeSubject.value!!)
            // Stored dates are numeric epoch times, converted with toLong().toDate before
            // formatting.
            findViewById<InfoTwoLineTextView>(R.id.startDateView).setContentText(couponInfoViewModel.startDateSubject.value!!.toLong().toDate.formatterDate)
            findViewById<InfoTwoLineTextView>(R.id.endDateView).setContentText(couponInfoViewModel.endDateSubject.value!!.toLong().toDate.formatterDate)
        }
        // CouponOfferRequirementActivity results come back on the same key used for its extra. A
        // discount result sets both the type flag and the amount, while a requirement result sets
        // only the minimum amount; observe(this) stops delivery when this activity's lifecycle
        // ends.
        LiveEventBus.get("REQUIREMENT_TYPE", CouponOfferRequirementType::class.java).observe(this) {
            when (it) {
                is CouponOfferRequirementType.discount -> {
                    couponInfoViewModel.isAbsoluteDiscountSubject.onNext(it.isAbsolute)
                    couponInfoViewModel.discountAmountSubject.onNext(it.discountAmount.toInt())
                }
                is CouponOfferRequirementType.requirement -> {
                    couponInfoViewModel.minAmountSubject.onNext(it.minAmount.toInt())
                }
            }
        }

        // A chosen payment option is wrapped in OptionalModel before reaching the view model.
        LiveEventBus.get("COUPONPAYMENTOPTION", CouponPaymentOptionCellModel::class.java).observe(this) {
            couponInfoViewModel.paymentOptionSubject.onNext(OptionalModel(it))
        }

        // The product picker posts under the refreshKey passed in openAddProductView; the list is
        // cast without checks, and false marks it as a specific selection rather than all
        // products.
        LiveEventBus.get(OFFER_PRODUCT_REFRESH_KEY, List::class.java).observe(this) {
            couponInfoViewModel.productItemSubject.onNext(Pair(false, it as List<ProductModel>))
        }

        // The summary screen's Boolean is ignored; any post under SUMMARY triggers the view
        // model's confirm action.
        LiveEventBus.get("SUMMARY", Boolean::class.java).observe(this) {
            couponInfoViewModel.confirmButtonSubject.onNext(Unit)
        }

        // SuccessRefresh follows a save, create or duplicate, while SuccessResult carries a coupon
        // built for preview; other statuses are ignored.
        couponInfoViewModel.loadingStatus.observe(this) { status ->
            when (status) {
                is OutputProtocolType.SuccessRefresh -> {
                    hideLoading()
                    // The list screen is told to reload before any navigation, so it is current
                    // when backToCouponList brings it forward.
                    LiveEventBus.get(UPDATE_COUPON_LIST_KEY, Boolean::class.java).post(true)
                    if (mode == Mode.Create) {
                        openSuccessDialog()
                    } else {
                        if (isDuplicate) {
                            showConfirmDialog(
                                getString(R.string.TXT_PROMOTION_Coupons_Duplicated),
                                false,
                                false
                            ) {
                                if (it) {
                                    backToCouponList()
                                }
                            }
                        } else {
                            backToCouponList()
                        }
                    }
                }
                is OutputProtocolType.SuccessResult -> {
                    hideLoading()
                    // previewData yields triples that map one-to-one onto summary cells, in the
                    // order the coupon returns them.
                    val data = (status.data as Coupon).previewData(this).map {
                        CommonSummaryCellModel(it.first, it.second, it.third)
                    }
                    openPreviewPage(data)
                }
                is OutputProtocolType.Loading -> {
                    showLoading()
                }
                is OutputProtocolType.Failure -> {
                    hideLoading()
                    // A failure whose throwable has no message hides the spinner without showing
                    // any dialog.
                    status.throwable.message?.let {
                        showMessageDialog(it)
                    }
                }
                else -> {}
            }
        }
    }

    /**
     * Row taps open the editors for each coupon setting; in Edit mode the bottom button duplicates
     * the coupon, and in Create mode it requests the preview summary.
     */
    fun initEvent() {
        findViewById<LinearLayout>(R.id.usageContainer).clicks().subscribe {
                openCouponOrderList()
            }.addTo()
        findViewById<InfoTwoLineTextView>(R.id.discountAmountView).clicks().subscribe {
                openOfferRequirementView()
            }.addTo()
        findViewById<InfoTwoLineTextView>(R.id.requirementView).clicks().subscribe {
                openOfferRequirementView(false)
            }.addTo()
        findViewById<InfoTwoLineTextView>(R.id.applyView).clicks().subscribe {
                showSelectProductDialog()
            }.addTo()
        findViewById<InfoTwoLineTextView>(R.id.startDateView).setOnShakeProofClickListener {
                showDatePickerDialog()
            }.addTo()
        findViewById<InfoTwoLineTextView>(R.id.endDateView).setOnShakeProofClickListener {
                showDatePickerDialog(false)
            }.addTo()
        findViewById<InfoTwoLineTextView>(R.id.paymentOptionView).clicks().subscribe {
                openPaymentOptionView()
            }.addTo()
        findViewById<ThemeButton>(R.id.previewButton).clicks().subscribe {
                if (mode == Mode.Create) {
                    couponInfoViewModel.previewButtonSubject.onNext(Unit)
                } else if (mode == Mode.Edit) {
                    showDuplicateDialog()
                }
            }.addTo()
    }

    /**
     * Does nothing when there is no coupon or it has no code.
     */
    private fun openCouponOrderList() {
        hideKB()
        coupon?.code?.let {
            startActivity<OrderListActivity>("EXTRA_PROMOTE_CODE" to it)
        }
    }

    /**
     * The default of true opens the discount editor, and false opens the minimum-spend requirement
     * editor; the view model builds the matching type to pass as the extra.
     */
    private fun openOfferRequirementView(isDiscount: Boolean = true) {
        hideKB()
        val requirementType = couponInfoViewModel.getOfferRequirementType(isDiscount)
        val list = Intent(this, CouponOfferRequirementActivity::class.java)
        list.putExtra("REQUIREMENT_TYPE", requirementType as Serializable)
        startActivity(list)
    }

    private fun openPaymentOptionView() {
        hideKB()
        // Falls back to an empty CouponPaymentOptionCellModel when the view model has no option
        // yet, so the option screen always receives an extra.
        val paymentOption = if (couponInfoViewModel.getPaymentOption() != null) {
            couponInfoViewModel.getPaymentOption()
        } else {
            CouponPaymentOptionCellModel()
        }
        startActivity<CouponPaymentOptionActivity>(
            "COUPONPAYMENTOPTION" to paymentOption!!
        )
    }

    /**
     * Passes the current selection and the bus key, so the picker's result returns through the
     * OFFER_PRODUCT_REFRESH_KEY observer in bindVM.
     */
    private fun openAddProductView() {
        startActivity<CommonAddProductActivity>(
            "selectedProducts" to couponInfoViewModel.getSelectedProducts().second,
            "refreshKey" to OFFER_PRODUCT_REFRESH_KEY
        )
    }

    /**
     * The summary screen shows these cells, and its post under SUMMARY triggers the confirm action
     * in bindVM.
     */
    private fun openPreviewPage(data: List<CommonSummaryCellModel>) {
        startActivity<com.garmerel.boutir.activity.promotion.CommonSummaryActivity>(
            "SUMMARY" to data
        )
    }

    /**
     * Index 0 sets "all products" directly, while index 1 opens the product picker, whose result
     * arrives later over the bus.
     */
    private fun showSelectProductDialog() {
        val selectProductType = listOf(
            getString(R.string.TXT_ORDER_filter_all_product),
            getString(R.string.TXT_ORDER_filter_select_product)
        ).map { content -> ActionItemModel(content, null, -1, false, false, true) }.toMutableList()
        CommonBottomSheet().create(
            this,
            selectProductType,
            callback = {
                // 0: all products, 1: pick products
                when (it) {
                    0 -> couponInfoViewModel.productItemSubject.onNext(
                        Pair(true, emptyList())
                    )
                    1 -> openAddProductView()
                }
            }
        )
    }

    /**
     * The picker opens on the stored date when one exists, otherwise on the default start or end
     * fields. changeDateCallBack validates and stores each date as the user changes it, and
     * completion updates the row's text when the picker is confirmed.
     */
    private fun showDatePickerDialog(isSelectedStart: Boolean = true) {
        // A stored value of -1 means no date has been chosen yet
        val date = if (isSelectedStart) {
            if (couponInfoViewModel.startDateSubject.value!!.toInt() == -1) {
                startDate
            } else {
                initDateByDay(couponInfoViewModel.startDateSubject.value!!.toLong().toDate)
            }
        } else {
            if (couponInfoViewModel.endDateSubject.value!!.toInt() == -1) {
                endDate
            } else {
                initDateByDay(couponInfoViewModel.endDateSubject.value!!.toLong().toDate, 23, 59, 59, 59)
            }
        }
        datePickerDialog = DateSelectDialog.create(
            this,
            date,
            completion = { _, select ->
                if (select) {
                    // If no date was stored while the picker was open, the date the picker opened
                    // on is stored and shown; otherwise the row shows the already stored value.
                    if (isSelectedStart) {
                        if (couponInfoViewModel.startDateSubject.value!!.toInt() == -1) {
                            couponInfoViewModel.startDateSubject.onNext(
                                initDateByDay(date).time
                            )
                            findViewById<InfoTwoLineTextView>(R.id.startDateView).run {
                                setContentText(
                                    date.formatterDate
                                )
                            }
                        } else {
                            findViewById<InfoTwoLineTextView>(R.id.startDateView).run {
                                setContentText(
                                    couponInfoViewModel.startDateSubject.value!!
                                        .toLong().toDate.formatterDate
                                )
                            }
                        }
                    } else {
                        // The end date mirrors the start path, storing the fallback date with the
                        // 23, 59, 59, 59 arguments.
                        if (couponInfoViewModel.endDateSubject.value!!.toInt() == -1) {
                            couponInfoViewModel.endDateSubject.onNext(
                                initDateByDay(
                                    date,
                                    23,
                                    59,
                                    59,
                                    59
                                ).time
                            )
                            findViewById<InfoTwoLineTextView>(R.id.endDateView).run {
                                setContentText(
                                    date.formatterDate
                                )
                            }
                        } else {
                            findViewById<InfoTwoLineTextView>(R.id.endDateView).run {
                                setContentText(
                                    couponInfoViewModel.endDateSubject.value!!
                                        .toLong().toDate.formatterDate
                                )
                            }
                        }
                    }
                }
            },
            changeDateCallBack = { y, m, d ->
                val calendar = Calendar.getInstance()
                calendar.set(y, m - 1, d, 0, 0)
                val selectedDate = calendar.time
                if (isSelectedStart) {
                    // m - 1 converts to Calendar's zero-based month, so m = 1 becomes January. A
                    // start date must be after today according to isDateBigger and not after
                    // serviceEndDate when it is set; a rejected date shows a message and keeps the
                    // stored value.
                    if (!selectedDate.isDateBigger(today)) {
                        showMessageDialog(
                            R.string.TXT_Promotion_Campaign_Create_StartDate_Validate_Desc
                        )
                    } else if (serviceEndDate?.let { selectedDate.isDateBigger(it) } == true) {
                        showMessageDialog(R.string.TXT_Promotion_Campaign_Check_StartDate_Title)
                    } else {
                        couponInfoViewModel.startDateSubject.onNext(
                            initDateByDay(selectedDate).time
                        )
                    }
                } else {
                    // An end date must be after the currently stored start date, which must hold a
                    // value for the !! to succeed, and not after serviceEndDate when it is set.
                    if (!selectedDate.isDateBigger(
                            couponInfoViewModel.startDateSubject.value!!.toLong().toDate
                        )
                    ) {
                        showMessageDialog(R.string.TXT_Promotion_Campaign_Create_EndDate_Validate_Hint)
                    } else if (serviceEndDate?.let { selectedDate.isDateBigger(it) } == true) {
                        showMessageDialog(R.string.TXT_Promotion_Campaign_Check_EndDate_Title)
                    } else {
                        couponInfoViewModel.endDateSubject.onNext(
                            initDateByDay(selectedDate, 23, 59, 59, 59).time
                        )
                    }
                }
            }
        )
        // The dialog is shown only after both callbacks are attached.
        datePickerDialog.show()
    }

    /**
     * Back and outside taps are disabled, so the Done action is the only way out, and it returns
     * to the coupon list.
     */
    fun openSuccessDialog() {
        dialog = EasyParcelSettingSuccessDialog.create(
            this,
            R.string.TXT_Promotion_Code_Create_Success_Title,
            R.string.TXT_Promotion_Campaign_Create_Success_Descirption,
            false,
            R.string.TXT_Promotion_Code_Create_Success_Button_Title,
            callBack = {
                if (it == SettingEasyParcelActionType.Done) {
                    dialog?.dismiss()
                    backToCouponList()
                }
            }
        )
        dialog?.setCancelable(false)
        dialog?.setCanceledOnTouchOutside(false)
        dialog?.show()
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP brings an existing list activity in this task forward and closes the
     * activities above it, including this one; the quota travels back with it.
     */
    private fun backToCouponList() {
        val list = Intent(this, NewPromotionListActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            putExtra("quota", quotaRemaining)
        }
        startActivity(list)
    }

    /**
     * Asks for a numeric value in a single-line field styled with the theme's primary tint.
     */
    private fun showDuplicateDialog() {
        val builder = AlertDialog.Builder(this).apply {
            setTitle(R.string.TXT_PROMOTION_Duplicate_Coupon_Title)
        }
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(
                ScreenSizeUtil.shared.dpToPx(8),
                ScreenSizeUtil.shared.dpToPx(8),
                ScreenSizeUtil.shared.dpToPx(8),
                ScreenSizeUtil.shared.dpToPx(8)
            )
            showDividers = LinearLayout.SHOW_DIVIDER_BEGINNING or
                LinearLayout.SHOW_DIVIDER_MIDDLE or
                LinearLayout.SHOW_DIVIDER_END
        }
        val input = EditText(this).apply {
            inputType = EditorInfo.TYPE_CLASS_NUMBER
            setSingleLine()
            // API 23 and later use the one-argument setTextAppearance, and older versions use the
            // overload that takes a context.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                setTextAppearance(R.style.text_normal)
            } else {
                setTextAppearance(context, R.style.text_normal)
            }
            backgroundTintList = ColorStateList.valueOf(ColorUtils.shared.queryThemePrimaryColor(context))
            setTextColor(ColorUtils.shared.getColor(context, R.color.COLOR_Main_Charcoal))
        }

        layout.addView(input, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        builder.setView(layout)
        builder.setNegativeButton(R.string.TXT_APP_Cancel) { dialog, _ -> dialog.dismiss() }
        // Empty input just closes the dialog; otherwise isDuplicate is set before the text goes to
        // the view model, so the following SuccessRefresh shows the duplicated message.
        builder.setPositiveButton(R.string.TXT_PROMOTION_Duplicate) { _, _ ->
            input.text.toString().let {
                if (!TextUtils.isEmpty(it)) {
                    isDuplicate = true
                    couponInfoViewModel.duplicateButtonSubject.onNext(it)
                }
            }
        }

        builder.show()
    }

    /**
     * Passed in the intent extra as a Serializable and forwarded to the view model.
     */
    enum class Mode {
        Create,
        Edit
    }

    /**
     * Bus keys shared with the product picker and the coupon list screen; a sender and its
     * receiver must use the same string.
     */
    companion object {
        const val OFFER_PRODUCT_REFRESH_KEY = "OFFER_PRODUCT_REFRESH_KEY"
        const val UPDATE_COUPON_LIST_KEY = "UPDATE_COUPON_LIST_KEY"
    }
}
