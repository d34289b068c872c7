/*
 * Shows an order filter screen where the user picks one order status, one payment method, one
 * delivery method and a set of product IDs, then posts them in a sticky EventBus event and closes.
 * onBindView first reads the starting choices from intent extras. It then builds each section by
 * pairing a list of option views with a list of filter values at the same indexes, and finally
 * wires the buttons. Each section's setter looks its value up in the value list and marks the view
 * at that index with a tinted check icon. Products are picked in OrderFilterProductsActivity,
 * launched with request code 1, and read back in onActivityResult.
 */
package com.garmerel.boutir.activity.order

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.store.models.ShippingType
import com.garmerel.boutir.app.App
import com.garmerel.boutir.app.EventConstantForOrder
import com.garmerel.boutir.model.CurrencyType
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.widget.NToolbar
import com.garmerel.boutir.widget.theme.ThemeTextView
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.startActivityForResult

class OrderFilterNewActivity : BasicActivity() {

    /**
     * Status codes matched by index to statusViewList, so both lists must be filled in the same
     * order; the same pairing holds for the next two lists and their view lists.
     */
    private val filterStatusList = arrayListOf<String>()
    private val filterPaymentList = arrayListOf<String>()
    private val filterShippingList = arrayListOf<ShippingType>()
    private val statusViewList = arrayListOf<TextView>()
    private val paymentMethodList = arrayListOf<TextView>()
    private val deliveryMethodList = arrayListOf<TextView>()
    private val featuresList = arrayListOf<TextView>()
    /**
     * "-1" is the first entry of both filterStatusList and filterPaymentList, so by default the
     * first (All) option is marked.
     */
    private var filterStatus: String = "-1"
    private var filterPaymentMethod: String = "-1"
    private var filterShippingMethod: ShippingType = ShippingType.Default
    /**
     * Product IDs chosen in the picker; when empty, productAll shows the check icon instead of a
     * count badge.
     */
    private var filterProductID: ArrayList<String> = arrayListOf<String>()


    override fun setLayout(): Int? = R.layout.activity_order_filter

    /**
     * initCommon must run first, because the clear handler wired in initEvent calls the setters,
     * which index into the lists that initCommon fills.
     */
    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }

    @SuppressLint("SetTextI18n")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 1 matches the productSelect launch; this checks for result code 1 itself,
        // not RESULT_OK.
        if (requestCode == 1 && resultCode == 1) {
            // The list is replaced, not merged; null data or a missing extra gives an empty list
            // and takes the else branch.
            filterProductID = data?.getStringArrayListExtra("EXTRA_ORDER_FILTER_PRODUCT") ?: arrayListOf()
            val productCount = filterProductID.size
            // For example, three returned IDs show the badge with "3" and remove the check icon
            // from productAll.
            if (productCount > 0) {
                findViewById<TextView>(R.id.productSelectedCountView).text = "${filterProductID.size}"
                findViewById<TextView>(R.id.productSelectedCountView).visibility = View.VISIBLE
                findViewById<TextView>(R.id.productAll).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            } else {
                findViewById<TextView>(R.id.productSelectedCountView).visibility = View.GONE
                findViewById<TextView>(R.id.productAll).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.as_ic_select, 0)
            }
        }
    }

    private fun initCommon() {
        // Missing extras keep the field defaults; these reads must come before the init*Layout
        // calls, which mark the options using these fields.
        filterStatus = intent.getStringExtra(EXTRA_STATUS_FILTER) ?: filterStatus
        filterPaymentMethod = intent.getStringExtra(EXTRA_PAYMENT_METHOD_FILTER) ?: filterPaymentMethod
        // A missing extra, or one that is not a ShippingType, falls back to Default.
        filterShippingMethod = (intent.getSerializableExtra(EXTRA_SHIPPING_METHOD_FILTER) as? ShippingType) ?: ShippingType.Default
        // The product extra uses a literal key, and the same key is used to launch the picker and
        // to read its result.
        filterProductID = intent.getStringArrayListExtra("EXTRA_ORDER_FILTER_PRODUCT") ?: filterProductID

        // Theme colors are applied to the static views before the option sections are built.
        if (App.me.isEnterpriseUser())
            initForEnterpriseUser()

        initOrderStatusLayout()
        initProductLayout()
        initDeliveryMethodLayout()
        initPaymentMethodLayout()
        initFeaturesLayout()
    }

    private fun initEvent() {
        // Resets the status, payment, shipping and product choices; the features section is not
        // touched. The setters then mark the first option in each section, because "-1" and
        // Default are the first entries of their value lists.
        findViewById<TextView>(R.id.right_text).setOnShakeProofClickListener {
            // Clear
            filterStatus = "-1"
            filterPaymentMethod = "-1"
            filterShippingMethod = ShippingType.Default
            filterProductID.clear()
            // reset selection
            setOrderStatus(filterStatus)
            setPaymentMethod(filterPaymentMethod)
            setDeliveryMethod(filterShippingMethod)

            findViewById<TextView>(R.id.productSelectedCountView).visibility = View.GONE
            findViewById<TextView>(R.id.productAll).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.as_ic_select, 0)
        }.addTo()

        findViewById<NToolbar>(R.id.toolbar).leftIconView.setOnShakeProofClickListener {
            finish()
        }.addTo()

        findViewById<TextView>(R.id.doneButton).setOnShakeProofClickListener {
            // postSticky keeps the event in EventBus, so a subscriber that registers after this
            // screen finishes still receives it.
            EventBus.getDefault().postSticky(EventConstantForOrder.OnLoadDataWithFilter(
                filterStatus,
                filterPaymentMethod,
                filterShippingMethod,
                filterProductID
            ))
            finish()
        }.addTo()

        // Drops the product selection right here without opening the picker, and restores the
        // check icon on productAll.
        findViewById<TextView>(R.id.productAll).setOnShakeProofClickListener {
            filterProductID.clear()
            findViewById<TextView>(R.id.productSelectedCountView).visibility = View.GONE
            findViewById<TextView>(R.id.productAll).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.as_ic_select, 0)
        }.addTo()

        findViewById<TextView>(R.id.productSelect).setOnShakeProofClickListener {
            // Passes the current IDs to the picker under the shared key; its answer comes back in
            // onActivityResult with request code 1.
            startActivityForResult<OrderFilterProductsActivity>(1, "EXTRA_ORDER_FILTER_PRODUCT" to filterProductID)
        }.addTo()
    }

    private fun initForEnterpriseUser() {
        // These coloring calls are outside the try block below, so an exception here is not
        // caught.
        findViewById<NToolbar>(R.id.toolbar).apply { this.setBackgroundColor(ColorUtils.shared.queryThemePrimaryColor(this@OrderFilterNewActivity)) }
        findViewById<RelativeLayout>(R.id.background).apply { this.setBackgroundColor(ColorUtils.shared.queryThemeLightColor(this@OrderFilterNewActivity)) }
        findViewById<ThemeTextView>(R.id.statusTitle).apply { this.setTextColor(ColorUtils.shared.queryThemeHeaderTextColor(this@OrderFilterNewActivity)) }
        findViewById<ThemeTextView>(R.id.productTitle).apply { this.setTextColor(ColorUtils.shared.queryThemeHeaderTextColor(this@OrderFilterNewActivity)) }
        findViewById<ThemeTextView>(R.id.paymentMethodTitle).apply { this.setTextColor(ColorUtils.shared.queryThemeHeaderTextColor(this@OrderFilterNewActivity)) }
        findViewById<ThemeTextView>(R.id.deliveryMethodTitle).apply { this.setTextColor(ColorUtils.shared.queryThemeHeaderTextColor(this@OrderFilterNewActivity)) }
        findViewById<TextView>(R.id.doneButton).apply { this.setBackgroundColor(ColorUtils.shared.queryThemePrimaryColor(this@OrderFilterNewActivity)) }
        // Any exception inside this block is logged and stops the remaining tint steps, leaving
        // those views with their default colors.
        try {
            findViewById<TextView>(R.id.statusAll).run {
                this.compoundDrawables.forEach { drawable ->
                    if (drawable != null)
                        // SRC_IN keeps the drawable's shape and replaces its color with the theme
                        // primary color.
                        drawable.setColorFilter(PorterDuffColorFilter(ColorUtils.shared.queryThemePrimaryColor(this@OrderFilterNewActivity), PorterDuff.Mode.SRC_IN))
                }
            }
            findViewById<TextView>(R.id.productSelect).run {
                this.compoundDrawables.forEach { drawable ->
                    if (drawable != null)
                        drawable.setColorFilter(PorterDuffColorFilter(ColorUtils.shared.queryThemePrimaryColor(this@OrderFilterNewActivity), PorterDuff.Mode.SRC_IN))
                }
            }

            // Rounded background for the product count badge; GradientDrawable takes cornerRadius
            // in pixels.
            val shape = GradientDrawable()
            shape.cornerRadius = 30f
            shape.setColor(ColorUtils.shared.queryThemePrimaryColor(this@OrderFilterNewActivity))

            findViewById<TextView>(R.id.productSelectedCountView).background = shape

        } catch (e: Exception) {
            Log.e(this::class.java.simpleName, "cannot filter enterprise color")
        }
    }

    private fun initOrderStatusLayout() {
        statusViewList.add(findViewById<TextView>(R.id.statusAll))
        statusViewList.add(findViewById<TextView>(R.id.statusPendingForBackTransfer))
        statusViewList.add(findViewById<TextView>(R.id.statusPendingForPaymentConfirmation))
        statusViewList.add(findViewById<TextView>(R.id.statusWaitToShip))
        statusViewList.add(findViewById<TextView>(R.id.statusShipped))
        statusViewList.add(findViewById<TextView>(R.id.statusInvalidOrder))
        statusViewList.add(findViewById<TextView>(R.id.statusWait))
        // Order must match the views above; for example, tapping statusWaitToShip (index 3) sets
        // filterStatus to "0".
        filterStatusList.add("-1")
        filterStatusList.add("3")
        filterStatusList.add("4")
        filterStatusList.add("0")
        filterStatusList.add("1")
        filterStatusList.add("2")
        filterStatusList.add("6")
        // Each listener captures its index, so a tap stores the value at the same position in
        // filterStatusList.
        statusViewList.forEachIndexed { index, textView ->
            textView.setOnClickListener {
                filterStatus = filterStatusList[index]
                setOrderStatus(filterStatusList[index])
            }
        }
        // Marks the option that matches the value read from the intent.
        setOrderStatus(filterStatus)
    }

    @SuppressLint("SetTextI18n")
    private fun initProductLayout() {

        val productCount = filterProductID.size
        // Same badge-or-check logic as onActivityResult, run once using the IDs passed in through
        // the intent.
        if (productCount > 0) {
            findViewById<TextView>(R.id.productSelectedCountView).text = "${filterProductID.size}"
            findViewById<TextView>(R.id.productSelectedCountView).visibility = View.VISIBLE
            findViewById<TextView>(R.id.productAll).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        } else {
            findViewById<TextView>(R.id.productSelectedCountView).visibility = View.GONE
            findViewById<TextView>(R.id.productAll).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.as_ic_select, 0)
            // Tints the check icon that was set just above; it must be set first, because
            // compoundDrawables returns only the drawables currently on the view.
            findViewById<TextView>(R.id.productAll).run {
                this.compoundDrawables.forEach { drawable ->
                    if (drawable != null)
                        drawable.setColorFilter(PorterDuffColorFilter(ColorUtils.shared.queryThemePrimaryColor(this@OrderFilterNewActivity), PorterDuff.Mode.SRC_IN))
                }
            }
        }

    }

    private fun initDeliveryMethodLayout() {
        deliveryMethodList.add(findViewById<TextView>(R.id.deliveryMethodAll))
        deliveryMethodList.add(findViewById<TextView>(R.id.deliveryMethodAirMail))
        deliveryMethodList.add(findViewById<TextView>(R.id.deliveryMethodLocalPickup))
        deliveryMethodList.add(findViewById<TextView>(R.id.deliveryMethodLocalMail))

        filterShippingList.add(ShippingType.Default)
        filterShippingList.add(ShippingType.AirMail)
        filterShippingList.add(ShippingType.LocalPickup)
        filterShippingList.add(ShippingType.LocalMail)

        // Without an account currency, HKD is assumed
        val currency = App.me.account?.currency ?: CurrencyType.HKD.currencyName

        // HKD accounts get five more options at indexes 4 to 8, for nine in total; other
        // currencies get only the first four.
        if (currency == CurrencyType.HKD.currencyName) {
            deliveryMethodList.add(findViewById(R.id.deliveryMethodEFLocker))
            deliveryMethodList.add(findViewById(R.id.deliveryMethodAlfredLocker))
            deliveryMethodList.add(findViewById(R.id.deliveryMethodLockerLife))
            deliveryMethodList.add(findViewById(R.id.deliveryMethodHKPostDelivery))
            deliveryMethodList.add(findViewById(R.id.deliveryMethodHKPostPickup))

            filterShippingList.add(ShippingType.EFLocker)
            filterShippingList.add(ShippingType.AlfredLocker)
            filterShippingList.add(ShippingType.LockerLife)
            filterShippingList.add(ShippingType.HKPostDelivery)
            filterShippingList.add(ShippingType.HKPostPickup)
        }

        // Only the options added to the list are made visible and given listeners; the
        // currency-specific views that were not added are left as the layout defines them.
        deliveryMethodList.forEachIndexed { index, textView ->
            textView.visibility = View.VISIBLE
            textView.setOnClickListener {
                filterShippingMethod = filterShippingList[index]
                setDeliveryMethod(filterShippingList[index])
            }
        }
        // If the incoming shipping type is not among this currency's options, the setter takes its
        // else branch.
        setDeliveryMethod(filterShippingMethod)
    }

    private fun initPaymentMethodLayout() {
        paymentMethodList.add(findViewById<TextView>(R.id.paymentMethodAll))
        paymentMethodList.add(findViewById<TextView>(R.id.paymentMethodPayPal))
        paymentMethodList.add(findViewById<TextView>(R.id.paymentMethodStripe))
        paymentMethodList.add(findViewById<TextView>(R.id.paymentMethodBankTransfer))

        // For example, with HKD, paymentMethodFPS sits at index 8 and maps to "13".
        filterPaymentList.add("-1")
        filterPaymentList.add("1")
        filterPaymentList.add("5")
        filterPaymentList.add("2")

        // Without an account currency, HKD is assumed
        val currency = App.me.account?.currency ?: CurrencyType.HKD.currencyName

        // HKD adds ten options (fourteen in total), TWD and MYR each add one (five in total), and
        // any other currency keeps the base four.
        if (currency == CurrencyType.HKD.currencyName) {
            paymentMethodList.add(findViewById(R.id.paymentMethodCashOnPickup))
            paymentMethodList.add(findViewById(R.id.paymentMethodPayMe))
            paymentMethodList.add(findViewById(R.id.paymentMethodAliPay))
            paymentMethodList.add(findViewById(R.id.paymentMethodAliPayHK))
            paymentMethodList.add(findViewById(R.id.paymentMethodFPS))
            paymentMethodList.add(findViewById(R.id.paymentMethodOctopus))
            paymentMethodList.add(findViewById(R.id.paymentMethodAtome))
            paymentMethodList.add(findViewById(R.id.paymentMethodYedWechat))
            paymentMethodList.add(findViewById(R.id.paymentMethodYedUnion))
            paymentMethodList.add(findViewById(R.id.paymentMethodTapNGo))


            filterPaymentList.add("3")
            filterPaymentList.add("9")
            filterPaymentList.add("11")
            filterPaymentList.add("12")
            filterPaymentList.add("13")
            filterPaymentList.add("18")
            filterPaymentList.add("19")
            filterPaymentList.add("23")
            filterPaymentList.add("24")
            filterPaymentList.add("36")
        } else if (currency == CurrencyType.TWD.currencyName) {
            paymentMethodList.add(findViewById(R.id.paymentMethodECPay))
            filterPaymentList.add("7")
        } else if (currency == CurrencyType.MYR.currencyName) {
            paymentMethodList.add(findViewById(R.id.paymentMethodIPay88))
            filterPaymentList.add("20")
        }

        // A tap stores the value at the same index in filterPaymentList, so the views and values
        // must stay aligned.
        paymentMethodList.forEachIndexed { index, textView ->
            textView.visibility = View.VISIBLE
            textView.setOnClickListener {
                filterPaymentMethod = filterPaymentList[index]
                setPaymentMethod(filterPaymentList[index])
            }
        }
        setPaymentMethod(filterPaymentMethod)

    }

    private fun setOrderStatus(status: String) {
        // contains is checked before indexOf, since indexOf returns -1 for a missing value and no
        // index would match it.
        if (filterStatusList.contains(status)) {
            val select = filterStatusList.indexOf(status)
            statusViewList.forEachIndexed { index, textView ->
                if (index == select) {
                    // The icon is set before the loop over compoundDrawables, so the tint is
                    // applied to the new check drawable; every other view in the section has its
                    // compound drawables removed.
                    statusViewList[select].setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.as_ic_select, 0)
                    textView.run {
                        this.compoundDrawables.forEach { drawable ->
                            if (drawable != null)
                                drawable.setColorFilter(PorterDuffColorFilter(ColorUtils.shared.queryThemePrimaryColor(this@OrderFilterNewActivity), PorterDuff.Mode.SRC_IN))
                        }
                    }
                } else {
                    textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                }
            }
        } else {
            statusViewList[0].setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.as_ic_select, 0)
            statusViewList[0].run {
                this.compoundDrawables.forEach { drawable ->
                    if (drawable != null)
                        drawable.setColorFilter(PorterDuffColorFilter(ColorUtils.shared.queryThemePrimaryColor(this@OrderFilterNewActivity), PorterDuff.Mode.SRC_IN))
                }
            }

            statusViewList.forEach { textView ->
                textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            }
        }
    }

    /**
     * Marks a payment option using the same index lookup as setOrderStatus, but with
     * filterPaymentList and paymentMethodList.
     */
    private fun setPaymentMethod(status: String) {
        if (filterPaymentList.contains(status)) {
            val select = filterPaymentList.indexOf(status)
            paymentMethodList.forEachIndexed { index, textView ->
                if (index == select) {
                    paymentMethodList[select].setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.as_ic_select, 0)
                    textView.run {
                        this.compoundDrawables.forEach { drawable ->
                            if (drawable != null)
                                drawable.setColorFilter(PorterDuffColorFilter(ColorUtils.shared.queryThemePrimaryColor(this@OrderFilterNewActivity), PorterDuff.Mode.SRC_IN))
                        }
                    }

                } else {
                    textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                }
            }
        } else {
            paymentMethodList[0].setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.as_ic_select, 0)
            paymentMethodList[0].run {
                this.compoundDrawables.forEach { drawable ->
                    if (drawable != null)
                        drawable.setColorFilter(PorterDuffColorFilter(ColorUtils.shared.queryThemePrimaryColor(this@OrderFilterNewActivity), PorterDuff.Mode.SRC_IN))
                }
            }

            paymentMethodList.forEach { textView ->
                textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            }
        }
    }

    /**
     * Marks a delivery option by looking up the ShippingType in filterShippingList, which uses
     * equals.
     */
    private fun setDeliveryMethod(status: ShippingType) {
        if (filterShippingList.contains(status)) {
            val select = filterShippingList.indexOf(status)
            deliveryMethodList.forEachIndexed { index, textView ->
                if (index == select) {
                    // The check icon goes on the view whose index matches the type's position in
                    // filterShippingList.
                    deliveryMethodList[select].setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.as_ic_select, 0)
                    textView.run {
                        this.compoundDrawables.forEach { drawable ->
                            if (drawable != null)
                                drawable.setColorFilter(PorterDuffColorFilter(ColorUtils.shared.queryThemePrimaryColor(this@OrderFilterNewActivity), PorterDuff.Mode.SRC_IN))
                        }
                    }
                } else {
                    textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                }
            }
        } else {
            deliveryMethodList[0].setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.as_ic_select, 0)
            deliveryMethodList[0].run {
                this.compoundDrawables.forEach { drawable ->
                    if (drawable != null)
                        drawable.setColorFilter(PorterDuffColorFilter(ColorUtils.shared.queryThemePrimaryColor(this@OrderFilterNewActivity), PorterDuff.Mode.SRC_IN))
                }
            }

            deliveryMethodList.forEach { textView ->
                textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            }
        }
    }

    private fun initFeaturesLayout() {
        // Feature views are added in the order All, Referral, Discounted.
        featuresList.add(findViewById(R.id.featuresAll))
        featuresList.add(findViewById(R.id.featuresReferral))
        featuresList.add(findViewById(R.id.featuresDiscounted))

        featuresList[0].setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.as_ic_select, 0)
        featuresList[0].run {
            this.compoundDrawables.forEach { drawable ->
                if (drawable != null)
                    drawable.setColorFilter(PorterDuffColorFilter(ColorUtils.shared.queryThemePrimaryColor(this@OrderFilterNewActivity), PorterDuff.Mode.SRC_IN))
            }
        }

        featuresList.forEach { textView ->
            textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        }

    }

    /**
     * Intent extra keys that callers use to pass the current status, payment and shipping filters
     * into this screen.
     */
    companion object {
        const val EXTRA_STATUS_FILTER = "EXTRA_STATUS_FILTER"
        const val EXTRA_PAYMENT_METHOD_FILTER = "EXTRA_PAYMENT_METHOD_FILTER"
        const val EXTRA_SHIPPING_METHOD_FILTER = "EXTRA_SHIPPING_METHOD_FILTER"
    }
}
