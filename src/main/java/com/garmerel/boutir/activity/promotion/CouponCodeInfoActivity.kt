/*
 * Builds a screen for creating or editing one coupon. The launching intent supplies the mode, the
 * remaining quota and, optionally, the coupon as JSON. initCommon builds a form of rows inside
 * linear_layout and, in Edit mode, fills it from that coupon. The toolbar action runs
 * validateCouponInfo, then setInfoToCoupon copies the form into the shared coupon field, then the
 * add or edit request runs on an IO thread and its results are handled on the main thread. Success
 * finishes the screen and posts a sticky coupon-updated event. In Edit mode a duplicate button
 * asks for a count and checks it against quotaRemaining before requesting copies.
 */
package com.garmerel.boutir.activity.promotion

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.StyleSpan
import android.view.View
import android.widget.ArrayAdapter
import android.widget.DatePicker
import android.widget.EditText
import android.widget.LinearLayout

import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment

import com.google.gson.Gson
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.promotion.RequiredConditionNewActivity.RequiredCondition
import com.garmerel.boutir.activity.subscription.billing.SubscriptionWebActivity
import com.garmerel.boutir.app.App
import com.garmerel.boutir.app.EventConstant
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.addCoupon
import com.garmerel.boutir.manager.rx.duplicateCoupon
import com.garmerel.boutir.manager.rx.editCoupon
import com.garmerel.boutir.model.Coupon
import com.garmerel.boutir.util.ProjectCommon
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.LanguageUtil
import com.garmerel.boutir.utils.ScreenSizeUtil
import com.garmerel.boutir.utils.toFormatString
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.widget.InfoInputView
import com.garmerel.boutir.widget.InfoSelectView
import com.garmerel.boutir.widget.InfoSwitchView
import com.garmerel.boutir.widget.info.InfoSimple
import com.garmerel.boutir.widget.theme.ThemeTextView
import com.garmerel.boutir.widget.theme.ThemeToolbar

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.kotlin.subscribeBy
import io.reactivex.rxjava3.schedulers.Schedulers

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.toast

/**
 * The form views are nullable fields assigned once in setupViews. Every later method unwraps them
 * with !!, so setupViews must run before any handler or fill method touches them.
 */
class CouponCodeInfoActivity : BasicActivity() {

    companion object {
        /**
         * Passed when starting RequiredConditionNewActivity. onActivityResult only reads results
         * that carry this code.
         */
        private const val requiredConditionRequestCode = 1
        /**
         * Maximum length for a custom code. validateCouponInfo rejects 13 or more characters, so a
         * 12-character code passes.
         */
        private const val couponCodeCount = 12
    }

    /**
     * Read from the "mode" extra. When it is null, neither branch in initCommon runs, so no
     * toolbar action is wired and no fields are filled.
     */
    enum class Mode {
        Create, Edit
    }

    /**
     * setInfoToCoupon writes value into coupon.isAbsolute, so Amount stores true and Percentage
     * stores false. showCouponInfo maps isAbsolute back the same way.
     */
    private enum class DiscountType(val value: Boolean) {
        Percentage(false),
        Amount(true)
    }

    /**
     * Holds the current payment condition. Its name is sent to the picker activity, and its value
     * is written to coupon.paymentOption.
     */
    private var requiredCondition: RequiredCondition = RequiredCondition.None
    private var mode: Mode? = null
    /**
     * Working copy of the coupon. initCommon replaces it from the intent JSON, setInfoToCoupon
     * overwrites it field by field before the add or edit request, and the duplicate request sends
     * its code.
     */
    internal var coupon = Coupon()
    /**
     * Shown under the active switch and compared with the requested duplicate count in
     * callDuplicateCouponAPI.
     */
    private var quotaRemaining: Int = 0
    private lateinit var linear_layout: LinearLayout
    private var unlimitedAppQuota: InfoSwitchView? = null
    private var activeCoupon: InfoSwitchView? = null
    private var customCouponCodeView: InfoInputView? = null
    internal var discountValidFrom: InfoSelectView? = null
    internal var discountValidTo: InfoSelectView? = null
    private var minimalOrder: InfoInputView? = null
    private var discountTypeView: InfoSelectView? = null
    private var discountPercentage: InfoInputView? = null
    private var couponAmount: InfoInputView? = null
    /**
     * Stays null until the user picks a type or showCouponInfo sets one. validateCouponInfo
     * rejects null before setInfoToCoupon unwraps it.
     */
    private var discountType: DiscountType? = null
    private var requiredConditionView: InfoSelectView? = null

    /**
     * Created only in Edit mode. showCouponInfo, which also runs only in Edit mode, is the only
     * other code that uses it.
     */
    private var noOfPeopleUsed: InfoSelectView? = null

    /**
     * Medium date style in the app locale. Only the range check at the end of validateCouponInfo
     * uses it.
     */
    private val dateFormatter = SimpleDateFormat.getDateInstance(
        SimpleDateFormat.MEDIUM,
        LanguageUtil.locale
    )

    override fun setLayout(): Int {
        return R.layout.activity_coupon_code_info
    }

    /**
     * All setup for this screen happens in initCommon.
     */
    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
    }

    /**
     * Extras are read before setupViews because setupViews branches on mode and reads
     * coupon.txIds. The Edit branch then calls showCouponInfo, which writes into the views that
     * setupViews created.
     */
    private fun initCommon() {
        needBackButton = true
        val gson = Gson()
        intent.extras?.let {
            // The mode arrives as a serialized enum, and a missing key leaves it null.
            mode = it.get("mode") as Mode?
            quotaRemaining = it.get("quota") as Int
            if (it.get("coupon") != null) {
                // The coupon extra is a JSON string. When it is absent, the field keeps its
                // default Coupon().
                coupon = gson.fromJson(it.getString("coupon"), Coupon::class.java)
            }
        }

        linear_layout = findViewById(R.id.linear_layout)

        setupViews()

        // Create mode only wires the toolbar button to the add request. The form keeps the
        // defaults set in setupViews.
        if (mode == Mode.Create) {
            val rightItem = findViewById<ThemeTextView>(R.id.rightItem)
            rightItem.text = getString(R.string.TXT_PROMOTION_Create)
            rightItem.setOnShakeProofClickListener {
                callAddCouponAPI()
            }.addTo()
        } else if (mode == Mode.Edit) {
            val newToolbar = findViewById<ThemeToolbar>(R.id.newToolbar)
            newToolbar.setTitle(getString(R.string.TXT_PROMOTION_Promo_Code))
            val title = getString(R.string.TXT_PROMOTION_Promo_Code)
            // The subtitle is the title, a space and the upper-cased code. For title T and code
            // ab12 it reads "T AB12".
            val subtitle = "$title ${coupon.code.toUpperCase(Locale.getDefault())}"
            val spannableStringBuilder = SpannableStringBuilder(subtitle).apply {
                // The span starts at title.length, so the space and the code are bold and the
                // title is not.
                setSpan(
                    StyleSpan(Typeface.BOLD),
                    title.length, length,
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE)
            }
            newToolbar.setSubtitle(spannableStringBuilder)
            val rightItem = findViewById<ThemeTextView>(R.id.rightItem)
            rightItem.text = getString(R.string.TXT_APP_Save)
            rightItem.setOnShakeProofClickListener {
                callEditCouponAPI()
            }.addTo()
            // This must come after setupViews, because it fills the views created there.
            showCouponInfo()
        }
    }

    /**
     * Appends rows to linear_layout in display order, with dividers and pads separating groups.
     * The on-screen order equals the call order here, so moving a block moves its row.
     */
    private fun setupViews() {
        // The Edit-only usage row goes at the top. Tapping it opens the order list filtered by the
        // coupon code.
        if (mode == Mode.Edit) {
            ProjectCommon.addFullInnerDivider(linear_layout)
            noOfPeopleUsed = InfoSelectView(linear_layout).also {
                it.titleTextView.text = getString(R.string.TXT_PROMOTION_Number_of_Used)
                // The count is the number of txIds. Three ids show "3 >", and an empty list shows
                // "0 >".
                if (coupon.txIds.isNotEmpty()) {
                    it.subTextView.text = """${coupon.txIds.size} >"""
                } else {
                    it.subTextView.text = """0 >"""
                }
                it.view.setOnShakeProofClickListener {
                    App.me.trackingEventGA(
                        "Promotion_tap_number_of_use",
                        "Promotion_tap_number_of_use",
                        null
                    )
                    startActivity<OrderListActivity>(
                        "EXTRA_PROMOTE_CODE" to coupon.code
                    )
                }.addTo()
            }

            ProjectCommon.addFullInnerDivider(linear_layout)
            ProjectCommon.addPad(linear_layout, 16)
        }
        ProjectCommon.addFullInnerDivider(linear_layout)


        activeCoupon = InfoSwitchView(linear_layout).also {
            it.switchTextView.text = getString(R.string.TXT_PROMOTION_Active_Coupon)
            it.view.id = R.id.coupon_active_code
            it.switchView.id = R.id.coupon_activity_switch

            var switchBottomStr = getResources().getString(R.string.TXT_PROMOTION_Quota_Remaining)
            // The resource text becomes a format pattern inside parentheses with quotaRemaining as
            // its only argument, so it needs a placeholder that accepts an Int.
            switchBottomStr = String.format("($switchBottomStr)", quotaRemaining)
            it.switchBottomTextView.text = switchBottomStr

            // Starts as active. showCouponInfo overrides this in Edit mode.
            it.switchView.isChecked = true
        }

        ProjectCommon.addFullInnerDivider(linear_layout)
        ProjectCommon.addPad(linear_layout, 16)
        ProjectCommon.addFullInnerDivider(linear_layout)

        // Code entry row. In Edit mode it is hidden, but showCouponInfo still writes the code into
        // it and setInfoToCoupon reads it back, so the same code is sent with the edit.
        customCouponCodeView = InfoInputView(linear_layout).also {
            it.titleTextView.text = getString(R.string.TXT_PROMOTION_custom_promo_code)
            it.view.id = R.id.coupon_promo_code
            it.subTitleTextView.visibility = View.GONE
            it.rightEditText.inputType = InputType.TYPE_CLASS_TEXT
            it.rightEditText.hint = getString(R.string.TXT_PROMO_TITLE)
            it.rightEditText.requestFocus()
        }

        ProjectCommon.addFullInnerDivider(linear_layout)
        discountTypeView = InfoSelectView(linear_layout).also {
            it.titleTextView.text = getString(R.string.TXT_PROMOTION_Discount_Type)
            it.subTextView.text = getString(R.string.TXT_PROMOTION_Please_Select)
            // Only the sub text opens the type dialog, not the whole row.
            it.subTextView.setOnShakeProofClickListener {
                showDiscountTypeDialog()
            }.addTo()
            it.view.id = R.id.coupon_discount_type
        }

        ProjectCommon.addFullInnerDivider(linear_layout)
        discountPercentage = InfoInputView(linear_layout).also {
            it.titleTextView.text = getString(R.string.TXT_PROMOTION_Discount_Percentage)
            it.endTextView.text = "% Off"
            it.subTitleTextView.visibility = View.GONE
            // The length filter allows up to three typed digits, such as 999. The 1–99 range is
            // enforced later in validateCouponInfo.
            it.rightEditText.filters = arrayOf(
                InputFilter.LengthFilter(3)
            )

            it.rightEditText.setTextColor(ContextCompat.getColor(this, R.color.COLOR_Promotion_Green))
            it.rightEditText.inputType = InputType.TYPE_CLASS_NUMBER
            // Both amount rows start hidden. updateDiscountType shows exactly one of them once a
            // type is set.
            it.view.visibility = View.GONE
            // Tapping anywhere on the row focuses the field and opens the keyboard, as the amount
            // and minimum-spend rows also do.
            it.view.setOnShakeProofClickListener {
                discountPercentage!!.rightEditText.requestFocus()
                App.me.showKeyboardFor(discountPercentage!!.rightEditText)
            }.addTo()
        }
        couponAmount = InfoInputView(linear_layout).also {
            it.titleTextView.text = getString(R.string.TXT_PROMOTION_Coupon_Amount)
            it.subTitleTextView.visibility = View.GONE
            it.rightEditText.inputType = InputType.TYPE_CLASS_NUMBER
            it.rightEditText.setTextColor(
                ContextCompat.getColor(
                    this,
                    R.color.COLOR_Promotion_Green
                )
            )
            // The prefix is the account currency. App.me.account must be non-null here, or the !!
            // throws during setup.
            it.frontTextView.text = "${App.me.account!!.currency} "
            it.view.visibility = View.GONE
            it.view.setOnShakeProofClickListener {
                couponAmount!!.rightEditText.requestFocus()
                App.me.showKeyboardFor(couponAmount!!.rightEditText)
            }.addTo()
        }

        ProjectCommon.addPad(linear_layout, 16)
        ProjectCommon.addFullInnerDivider(linear_layout)

        discountValidFrom = InfoSelectView(linear_layout).also {
            it.titleTextView.text = getString(R.string.TXT_PROMOTION_Valid_From)
            it.view.id = R.id.coupon_valid_from
            it.subTextView.text = getString(R.string.TXT_PROMOTION_Please_Select)
            it.subTextView.setOnShakeProofClickListener(listener = ValidFromClickListener(this)).addTo()
        }

        ProjectCommon.addFullInnerDivider(linear_layout)
        discountValidTo = InfoSelectView(linear_layout).also {
            it.view.id = R.id.coupon_valid_to
            it.titleTextView.text = getString(R.string.TXT_PROMOTION_Valid_To)
            it.subTextView.text = getString(R.string.TXT_PROMOTION_Please_Select)
            it.subTextView.setOnShakeProofClickListener(listener = ValidToClickListener(this)).addTo()
        }

        ProjectCommon.addFullInnerDivider(linear_layout)
        ProjectCommon.addPad(linear_layout, 16)
        ProjectCommon.addFullInnerDivider(linear_layout)
        minimalOrder = InfoInputView(linear_layout).also {
            it.view.id = R.id.coupon_min_spending
            it.titleTextView.text = getString(R.string.TXT_PROMOTION_Min_Spending_Required)
            it.rightEditText.setTextColor(
                ContextCompat.getColor(
                    this,
                    R.color.COLOR_Promotion_Green
                )
            )
            it.subTitleTextView.visibility = View.GONE
            it.frontTextView.visibility = View.VISIBLE
            it.frontTextView.text = "${App.me.account!!.currency} "
            it.view.setOnShakeProofClickListener {
                App.me.trackingEventGA(
                    "Promotion_tap_min_spend",
                    "Promotion_tap_min_spend",
                    null
                )
                minimalOrder!!.rightEditText.requestFocus()
                App.me.showKeyboardFor(minimalOrder!!.rightEditText)
            }.addTo()
        }
        ProjectCommon.addFullInnerDivider(linear_layout)
        requiredConditionView = InfoSelectView(linear_layout).also {
            it.view.id = R.id.coupon_conditions
            it.titleTextView.text = getString(R.string.TXT_PROMOTION_Required_Condition)
            // The initial text matches RequiredCondition.None, which is the field's default value.
            it.subTextView.text = """${getString(R.string.TXT_PROMOTION_None)} >"""
            // Opens the picker with the current condition's name. The choice comes back through
            // onActivityResult under requiredConditionRequestCode.
            it.view.setOnShakeProofClickListener {
                startActivityForResult<RequiredConditionNewActivity>(
                    requiredConditionRequestCode,
                    "condition" to requiredCondition.name
                )
            }.addTo()
        }

        ProjectCommon.addFullInnerDivider(linear_layout)
        ProjectCommon.addPad(linear_layout, 16)
        ProjectCommon.addFullInnerDivider(linear_layout)
        unlimitedAppQuota = InfoSwitchView(linear_layout).also {
            it.view.id = R.id.coupon_unlimited_use
            it.switchView.id = R.id.coupon_unlimited_use_switch
            it.switchTextView.text = getString(R.string.TXT_PROMOTION_Unlimited_Application)
            it.switchBottomTextView.text = getString(R.string.TXT_PROMOTION_Have_One_Quota)
        }
        ProjectCommon.addFullInnerDivider(linear_layout)
        // In Edit mode the code row is hidden and a duplicate button is added below all other
        // rows.
        if (mode == Mode.Edit) {
            customCouponCodeView!!.setVisibility(View.GONE)
            val btn = InfoSimple(linear_layout, R.layout.info_button_green).apply {
                setLabel(getString(R.string.TXT_PROMOTION_Duplicate_Coupon))
            }
            btn.label.setOnShakeProofClickListener {
                showDuplicateDialog()
            }.addTo()
        }
        customCouponCodeView!!.rightEditText.requestFocus()
    }

    /**
     * Copies coupon fields into the form. It runs only in Edit mode, after setupViews.
     */
    private fun showCouponInfo() {


        activeCoupon!!.switchView.isChecked = coupon.isActive
        customCouponCodeView!!.rightEditText.setText(coupon.code)
        // The type is set before the text so that updateDiscountType shows the matching row. That
        // call also focuses the field and opens the keyboard.
        if (coupon.isAbsolute) {
            discountType = DiscountType.Amount
            updateDiscountType()
            couponAmount!!.rightEditText.setText(coupon.discountAmount)
        } else {
            discountType = DiscountType.Percentage
            updateDiscountType()
            // Percentage coupons take their text from getDiscountAmountForNonAbsolute, not
            // directly from discountAmount.
            discountPercentage!!.rightEditText.setText(coupon.getDiscountAmountForNonAbsolute())
        }

        // Refreshes the count already written in setupViews. With no ids, the earlier "0 >" stays.
        if (coupon.txIds.isNotEmpty()) {
            noOfPeopleUsed!!.subTextView.text = """${coupon.txIds.size} >"""
        }

        // The valid-from and valid-to fields are converted to Long and formatted for display. A
        // null field gives null text, which leaves the row empty.
        discountValidFrom!!.subTextView.text = coupon.validTimeFrom?.toLong()?.toFormatString
        discountValidTo!!.subTextView.text = coupon.validTimeTo?.toLong()?.toFormatString

        // minAmount is a Double shown with toString, so 50.0 appears as "50.0".
        minimalOrder!!.rightEditText.setText(coupon.minAmount.toString())

        // Compares paymentOption with each RequiredCondition value in turn. A value matching none
        // leaves requiredCondition at its default None and keeps the row text from setupViews.
        val paymentOption = coupon.paymentOption
        if (paymentOption == RequiredCondition.None.value) {
            requiredCondition = RequiredCondition.None
            requiredConditionView!!.subTextView.text = "${getString(R.string.TXT_PROMOTION_None)} >"
        } else if (paymentOption == RequiredCondition.PayInCash.value) {
            requiredCondition = RequiredCondition.PayInCash
            requiredConditionView!!.subTextView.text =
                "${getString(R.string.TXT_PROMOTION_Pay_in_Cash_or_BTO)} >"
        } else if (paymentOption == RequiredCondition.PayPal.value) {
            requiredCondition = RequiredCondition.PayPal
            requiredConditionView!!.subTextView.text =
                "${getString(R.string.TXT_PROMOTION_Paypal_Orders)} >"
        } else if (paymentOption == RequiredCondition.FPS.value) {
            requiredCondition = RequiredCondition.FPS
            requiredConditionView!!.subTextView.text =
                "${getString(R.string.TXT_Promotion_FPS_Payment_Orders)} >"
        } else if (paymentOption == RequiredCondition.PayMe.value) {
            requiredCondition = RequiredCondition.PayMe
            requiredConditionView!!.subTextView.text =
                "${getString(R.string.TXT_Promotion_PayMe_Payment_Orders)} >"
        } else if (paymentOption == RequiredCondition.Octopus.value) {
            requiredCondition = RequiredCondition.Octopus
            requiredConditionView!!.subTextView.text =
                "${getString(R.string.TXT_Promotion_Octopus_Payment_Orders)} >"
        } else if (paymentOption == RequiredCondition.Atome.value) {
            requiredCondition = RequiredCondition.Atome
            requiredConditionView!!.subTextView.text =
                "${getString(R.string.TXT_Promotion_Atome_Payment_Orders)} >"
        }
        // The switch means unlimited use, so it shows the inverse of isOneOff.
        unlimitedAppQuota!!.switchView.isChecked = !coupon.isOneOff
    }

    /**
     * Shows a single-choice list where index 0 maps to Percentage and index 1 to Amount, matching
     * the order of the two add calls. Picking an item sets the type and refreshes the rows.
     */
    private fun showDiscountTypeDialog() {
        App.me.trackingEventGA(
            "Promotion_tap_discount_type",
            "Promotion_tap_discount_type",
            null
        )
        val builder: android.app.AlertDialog.Builder =
            android.app.AlertDialog.Builder(this@CouponCodeInfoActivity)
        builder.setTitle(R.string.TXT_PROMOTION_Select_Discount_Type)
        val arrayAdapter =
            ArrayAdapter<String>(this@CouponCodeInfoActivity, android.R.layout.select_dialog_singlechoice)
        arrayAdapter.add(getString(R.string.TXT_PROMOTION_Order_Discount))
        arrayAdapter.add(getString(R.string.TXT_PROMOTION_Cash_Coupon))
        builder.setAdapter(
            arrayAdapter
        ) { dialog, which ->
            if (which == 0) {
                discountType = DiscountType.Percentage
                updateDiscountType()
            }
            if (which == 1) {
                discountType = DiscountType.Amount
                updateDiscountType()
            }
        }
        // Cancel leaves discountType unchanged. setCancelable(false) blocks dismissal by back or
        // outside taps, so only an item or Cancel closes the dialog.
        builder.setNegativeButton(R.string.TXT_APP_Cancel) { dialog, _ -> dialog.dismiss() }
        builder.setCancelable(false)
        builder.show()
    }

    /**
     * Shows the amount row for the chosen type and hides the other, updates the type label, and
     * focuses the visible field with the keyboard. A null type changes nothing.
     */
    private fun updateDiscountType() {
        if (discountType == DiscountType.Amount) {
            discountTypeView!!.subTextView.text = getString(R.string.TXT_PROMOTION_Cash_Coupon)
            discountPercentage!!.view.visibility = View.GONE
            couponAmount!!.frontTextView.visibility = View.VISIBLE
            couponAmount!!.view.visibility = View.VISIBLE
            couponAmount!!.rightEditText.requestFocus()
            App.me.showKeyboardFor(couponAmount!!.rightEditText)

        } else if (discountType == DiscountType.Percentage) {
            discountTypeView!!.subTextView.text =
                getString(R.string.TXT_PROMOTION_Order_Discount)
            discountPercentage!!.view.visibility = View.VISIBLE
            discountPercentage!!.endTextView.visibility = View.VISIBLE
            couponAmount!!.view.visibility = View.GONE
            discountPercentage!!.rightEditText.requestFocus()
            App.me.showKeyboardFor(discountPercentage!!.rightEditText)
        }
    }

    /**
     * Handles only the required-condition result, and ignores data without a "condition" extra.
     * The extra must be an exact RequiredCondition name, because valueOf throws on any other
     * string.
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == requiredConditionRequestCode && data != null) {
            val value = data.getStringExtra("condition")
            if (value != null) {
                requiredCondition = RequiredCondition.valueOf(value)
                // Uses the same label mapping as showCouponInfo. Both chains must change together
                // when a condition is added.
                if (requiredCondition == RequiredCondition.None) {
                    requiredConditionView!!.subTextView.text =
                        "${getString(R.string.TXT_PROMOTION_None)} >"
                } else if (requiredCondition == RequiredCondition.PayInCash) {
                    requiredConditionView!!.subTextView.text =
                        "${getString(R.string.TXT_PROMOTION_Pay_in_Cash_or_BTO)} >"
                } else if (requiredCondition == RequiredCondition.PayPal) {
                    requiredConditionView!!.subTextView.text =
                        "${getString(R.string.TXT_PROMOTION_Paypal_Orders)} >"
                } else if (requiredCondition == RequiredCondition.FPS) {
                    requiredConditionView!!.subTextView.text =
                        "${getString(R.string.TXT_Promotion_FPS_Payment_Orders)} >"
                } else if (requiredCondition == RequiredCondition.PayMe) {
                    requiredConditionView!!.subTextView.text =
                        "${getString(R.string.TXT_Promotion_PayMe_Payment_Orders)} >"
                } else if (requiredCondition == RequiredCondition.Octopus) {
                    requiredConditionView!!.subTextView.text =
                        "${getString(R.string.TXT_Promotion_Octopus_Payment_Orders)} >"
                } else if (requiredCondition == RequiredCondition.Atome) {
                    requiredConditionView!!.subTextView.text = "${getString(R.string.TXT_Promotion_Atome_Payment_Orders)} >"
                }
            }
        }
    }

    /**
     * Writes form values into coupon. It must run after validateCouponInfo, which guarantees that
     * discountType is non-null before the !! below.
     */
    private fun setInfoToCoupon() {
        coupon.apply {
            isActive = activeCoupon!!.switchView.isChecked
            isAbsolute = discountType!!.value
            code = customCouponCodeView!!.rightEditText.text.toString()
            // Uses the isAbsolute just assigned to choose which field supplies discountAmount. The
            // hidden field's text is ignored.
            discountAmount = if (coupon.isAbsolute) {
                couponAmount!!.rightEditText.text.toString()
            } else {
                discountPercentage!!.rightEditText.text.toString()
            }
            // An empty minimum spend becomes 0.0. Otherwise the text is parsed as a Double, so
            // "25" becomes 25.0.
            if (TextUtils.isEmpty(minimalOrder!!.rightEditText.text.toString())) {
                coupon.minAmount = 0.0
            } else {
                minAmount = minimalOrder!!.rightEditText.text.toString().toDouble()
            }
            paymentOption = requiredCondition.value
            // The unlimited switch being on means the coupon is not one-off.
            isOneOff = !unlimitedAppQuota!!.switchView.isChecked
        }
    }

    /**
     * Runs the checks in order. The first failure throws PromotionException, which callers catch
     * and pass to handleError, so nothing is sent.
     */
    private fun validateCouponInfo() {
        val customCode = customCouponCodeView!!.rightEditText.text.toString()

        val couponAmountStr = couponAmount!!.rightEditText.text.toString()
        val discountPercent = discountPercentage!!.rightEditText.text.toString()

        // The code must be non-empty and contain only ASCII letters and digits. "SAVE10" passes
        // and "SAVE-10" fails.
        if (customCode.isEmpty() || !"^[a-zA-Z0-9]*$".toRegex().matches(customCode)) {
            throw PromotionException(PromotionException.ErrorType.REQUIRE_COUPON_CODE)
        }

        // Length is checked after the character check, so a long code containing symbols reports
        // the character error first.
        if (customCouponCodeView!!.rightEditText.text.toString().length > couponCodeCount) {
            throw PromotionException(PromotionException.ErrorType.REQUIRE_COUPON_CODE_DIGITS)
        }

        if (discountType == null) {
            throw PromotionException(PromotionException.ErrorType.REQUIRE_DISCOUNT_TYPE)
        }

        // The percent must parse as an Int strictly between 0 and 100. "0" and "100" fail, "99"
        // passes, and text that does not parse counts as 0 and fails.
        if (discountType == DiscountType.Percentage) {
            val numberPercent = discountPercent.toIntOrNull() ?: 0
            if (discountPercent.isEmpty()) {
                // Passing the field lets handleError focus it and clear it.
                throw PromotionException(PromotionException.ErrorType.REQUIRE_DISCOUNT_PERCENT, discountPercentage!!.rightEditText)
            } else if (numberPercent <= 0 || numberPercent >= 100) {
                throw PromotionException(PromotionException.ErrorType.INVALID_DISCOUNT_PERCENT, discountPercentage!!.rightEditText)
            }
        }

        // For Amount coupons this only checks for empty text, so "0" passes.
        if (discountType == DiscountType.Amount && couponAmountStr.isEmpty()) {
            throw PromotionException(PromotionException.ErrorType.REQUIRE_COUPON_AMOUNT, couponAmount!!.rightEditText)
        }

        // A null validTimeFrom is replaced by the placeholder text, so the comparison below
        // rejects both null and the placeholder. The same pattern applies to validTimeTo.
        val fromText = if (coupon.validTimeFrom != null) {
            coupon.validTimeFrom!!
        } else {
            getString(R.string.TXT_PROMOTION_Please_Select)
        }
        if (fromText.equals(getString(R.string.TXT_PROMOTION_Please_Select), ignoreCase = true)) {
            throw PromotionException(PromotionException.ErrorType.REQUIRE_DISCOUNT_VALID_FROM)
        }

        val toText = if (coupon.validTimeTo != null) {
            coupon.validTimeTo!!
        } else {
            getString(R.string.TXT_PROMOTION_Please_Select)
        }
        if (toText.equals(getString(R.string.TXT_PROMOTION_Please_Select), ignoreCase = true)) {
            throw PromotionException(PromotionException.ErrorType.REQUIRE_DISCOUNT_VALID_TO)
        }

        // Parses both values with dateFormatter and throws when the end date is before the start
        // date. A ParseException is caught and printed, so validation then completes without a
        // range error.
        try {
            val fromDate = dateFormatter.parse(fromText)
            val toDate = dateFormatter.parse(toText)
            if (toDate != null && toDate.before(fromDate)) {
                throw PromotionException(PromotionException.ErrorType.INVALID_DISCOUNT_DATE_RANGE)
            }
        } catch (e: ParseException) {
            e.printStackTrace()
        }
    }

    /**
     * Validates, copies the form into coupon, then sends the add request. A validation failure
     * shows its message and sends nothing.
     */
    private fun callAddCouponAPI() {
        try {
            validateCouponInfo()
            setInfoToCoupon()

            // The request runs on the IO scheduler, and its callbacks run on the main thread so
            // they can update views. The loading indicator appears on subscribe and is hidden in
            // both callbacks.
            RxServiceFactory.shared.addCoupon(coupon)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    showLoading()
                }
                .subscribeBy(
                    onNext = {
                        if (it.second != null) {
                            it.second?.message?.let { message -> showMessageDialog(message) }
                        } else {
                            // On success the screen finishes and a sticky event tells listeners
                            // that coupons changed.
                            finish()
                            notifyCouponUpdated()
                        }
                        hideLoading()
                    },
                    onError = {
                        hideLoading()
                        it.message?.let { message -> showMessageDialog(message) }
                    }
                ).addTo()
        } catch (ex: PromotionException) {
            handleError(ex)
        }
    }

    /**
     * Follows the same flow as callAddCouponAPI but calls editCoupon. Fields from the intent JSON
     * that the form does not set are sent unchanged.
     */
    private fun callEditCouponAPI() {
        try {
            validateCouponInfo()
            setInfoToCoupon()
            RxServiceFactory.shared.editCoupon(coupon)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    showLoading()
                }
                .subscribeBy(
                    onNext = {
                        if (it.second != null) {
                            it.second?.message?.let { message -> showMessageDialog(message) }
                        } else {
                            finish()
                            notifyCouponUpdated()
                        }
                        hideLoading()
                    },
                    onError = {
                        hideLoading()
                        it.message?.let { message -> showMessageDialog(message) }
                    }
                ).addTo()
        } catch (ex: PromotionException) {
            handleError(ex)
        }
    }

    /**
     * Shows the exception's message. If the exception carries a view, that view gets focus, and
     * text fields are also cleared.
     */
    private fun handleError(ex: PromotionException) {
        showMessageDialog(ex.errorMessage)
        val view = ex.view
        if (view != null) {
            view.requestFocus()
            if (view is EditText) {
                view.setText("")
            }
        }
    }

    /**
     * msg is the copy count typed in the duplicate dialog. A count above quotaRemaining opens the
     * upgrade dialog instead of sending: quota 3 with input 5 does so, while equal values go
     * through.
     */
    private fun callDuplicateCouponAPI(msg: String) {
        if (quotaRemaining < msg.toInt()) {
            showUpgradeplanDialog()
        } else {
            // Sends the coupon code together with the count text as typed.
            RxServiceFactory.shared.duplicateCoupon(coupon.code, msg)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .doOnSubscribe {
                    showLoading()
                }
                .subscribeBy(
                    onNext = {
                        if (it.second != null) {
                            it.second?.message?.let { message -> showMessageDialog(message) }
                        } else {
                            // Success shows a toast before finishing, which add and edit do not
                            // do.
                            toast(R.string.TXT_PROMOTION_Coupons_Duplicated)
                            finish()
                            notifyCouponUpdated()
                        }
                        hideLoading()
                    },
                    onError = {
                        hideLoading()
                        it.message?.let { message -> showMessageDialog(message) }
                    }
                ).addTo()
        }
    }

    /**
     * Asks for a number in a dialog. An empty entry on the positive button does nothing, and any
     * other entry goes to callDuplicateCouponAPI.
     */
    private fun showDuplicateDialog() {
        val builder = AlertDialog.Builder(this@CouponCodeInfoActivity)
        builder.setTitle(R.string.TXT_PROMOTION_Duplicate_Coupon_Title)
        val layout = LinearLayout(this@CouponCodeInfoActivity)
        layout.orientation = LinearLayout.VERTICAL
        layout.setPadding(
            ScreenSizeUtil.shared.dpToPx(8),
            ScreenSizeUtil.shared.dpToPx(8),
            ScreenSizeUtil.shared.dpToPx(8),
            ScreenSizeUtil.shared.dpToPx(8)
        )
        layout.showDividers = LinearLayout.SHOW_DIVIDER_BEGINNING or LinearLayout.SHOW_DIVIDER_MIDDLE or LinearLayout.SHOW_DIVIDER_END
        val input = EditText(this@CouponCodeInfoActivity)
        input.inputType = InputType.TYPE_CLASS_NUMBER
        input.setSingleLine()
        // The single-argument setTextAppearance exists from API 23. Older versions need the
        // overload that takes a context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            input.setTextAppearance(R.style.text_normal)
        } else {
            input.setTextAppearance(this@CouponCodeInfoActivity, R.style.text_normal)
        }
        input.backgroundTintList = ColorStateList.valueOf(ColorUtils.shared.queryThemePrimaryColor(this@CouponCodeInfoActivity))
        input.setTextColor(ColorUtils.shared.getColor(this@CouponCodeInfoActivity, R.color.COLOR_Main_Charcoal))
        layout.addView(input, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        builder.setView(layout)
        builder.setNegativeButton(R.string.TXT_APP_Cancel) { dialog, _ -> dialog.dismiss() }
        builder.setPositiveButton(R.string.TXT_PROMOTION_Duplicate) { dialog, which ->
            val msg = input.text.toString()
            if (!TextUtils.isEmpty(msg)) {
                callDuplicateCouponAPI(msg)
            }
        }
        builder.show()
    }

    /**
     * A sticky post keeps the event for subscribers that register after this screen has finished.
     */
    private fun notifyCouponUpdated() {
        EventBus.getDefault().postSticky(EventConstant.StoreCouponUpdated())
    }

    /**
     * A dialog fragment that opens a date picker on today's date and reports the chosen date
     * through the callback stored by config. config must be called before the dialog is shown.
     */
    class DatePickerFragment : DialogFragment(), DatePickerDialog.OnDateSetListener {

        private var callBack: ((year: Int?, month: Int?, day: Int?) -> Unit)? = null
        private var isStart = false

        /**
         * Stores the flag and the callback that onDateSet later invokes.
         */
        fun config(isStart: Boolean, callBack: ((year: Int?, month: Int?, day: Int?) -> Unit)? = null) {
            this.isStart = isStart
            this.callBack = callBack
        }

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            // Use the current date as the default date in the picker
            val c = Calendar.getInstance()
            val year = c.get(Calendar.YEAR)
            val month = c.get(Calendar.MONTH)
            val day = c.get(Calendar.DAY_OF_MONTH)

            // Create a new instance of DatePickerDialog and return it
            return if (isStart) {
                DatePickerDialog(requireActivity(), this, year, month, day)
            } else {
                DatePickerDialog(requireActivity(), this, year, month, day)
            }
        }

        /**
         * Picker months are zero-based, so one is added: March arrives as 2 and is passed on as 3.
         */
        override fun onDateSet(view: DatePicker, year: Int, month: Int, day: Int) {
            showDate(year, (month + 1), day)
        }

        /**
         * With a null callback, a chosen date has no effect.
         */
        private fun showDate(year: Int, month: Int, day: Int) {
            callBack?.invoke(year, month, day)
        }
    }

    /**
     * Shown when the duplicate count exceeds the quota. Choosing to learn more finishes this
     * screen and then starts the subscription web screen, while the other button only closes the
     * dialog.
     */
    private fun showUpgradeplanDialog() {
        val builder = AlertDialog.Builder(this@CouponCodeInfoActivity)
        builder.setMessage(getString(R.string.TXT_POMOTION_More_Coupon_Msg))
        builder.setNegativeButton(R.string.TXT_APP_Later) { dialog, _ -> dialog.dismiss() }
        builder.setPositiveButton(R.string.TXT_PROMOTION_Learn_More) { dialog, which ->
            dialog.dismiss()
            finish()
            startActivity<SubscriptionWebActivity>()
        }
        builder.show()
    }
}
