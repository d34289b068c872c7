/*
 * Binds one order summary row in a list built on the SimpleCell and SimpleViewHolder types. The
 * cell holds a pair of an order and a flag, and onBindViewHolder fills the row's views from them
 * in stages that run top to bottom: buyer text style and colors, the time label, the buyer name,
 * the price, a status look from the order state, a payment logo or label, a delivery label, and
 * finally the member or tier badge. Several stages read the shared App.me object (enterprise flag,
 * current subscription, account), so the same order can render differently depending on the
 * signed-in user. Because list rows are reused, most stages set both the content and the
 * visibility of every view they touch on each bind.
 */
package com.garmerel.boutir.activity.order.cells

import android.content.Context
import android.os.Build
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.order.models.OrderModel
import com.garmerel.boutir.activity.order.models.OrderStateType
import com.garmerel.boutir.activity.store.models.ShippingType
import com.garmerel.boutir.app.App
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.ImageUtils
import com.garmerel.boutir.utils.getFormattedPrice
import com.garmerel.boutir.utils.inject
import com.garmerel.boutir.widget.theme.ThemeButton
import com.garmerel.boutir.widget.theme.ThemeLinearLayout
import com.garmerel.boutir.widget.theme.ThemeTextView

/**
 * The pair's first value is the order to show and its second is the flag read as hasSubscription;
 * both are reached through item inside the bind, not through the constructor parameter.
 */
class OrderListCell(data : Pair<OrderModel, Boolean>) : SimpleCell<Pair<OrderModel, Boolean>>(data) {

    /**
     * Every cell of this type inflates this one summary layout, so each id looked up without a
     * safe call in the bind below has to exist in it.
     */
    override fun getLayoutRes(): Int {
        return R.layout.list_order_summary
    }

    /**
     * Looks up each child view by id on the holder's container at every use instead of keeping
     * references, so each repeated lookup of the same id is a fresh tree search. Nothing is
     * returned and payload is never read, so a partial rebind redraws the whole row.
     */
    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int, context: Context, payload: Any?) {
        // setTextAppearance(int) exists only from API 23 (M); older devices need the overload that
        // takes a Context. The appearance is applied before the colors below because a style that
        // defines a text color would otherwise replace the charcoal set on the next lines.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            holder.containerView.findViewById<TextView>(R.id.order_buyer).setTextAppearance(R.style.text_thin)
            holder.containerView.findViewById<TextView>(R.id.order_buyer).setTextAppearance(R.style.text_thin)
        }else{
            holder.containerView.findViewById<TextView>(R.id.order_buyer).setTextAppearance(context, R.style.text_thin)
            holder.containerView.findViewById<TextView>(R.id.order_buyer).setTextAppearance(context, R.style.text_thin)
        }

        val order = item.first
        // The flag only changes which time is shown in the label below; nothing else in the bind
        // reads it.
        val hasSubscription = item.second
        // Buyer and price colors are reset to charcoal on every bind, so a reused row never keeps
        // a color from the order it showed before.
        holder.containerView.findViewById<TextView>(R.id.order_buyer).setTextColor(ColorUtils.shared.getColor(context, R.color.charcoal))
        holder.containerView.findViewById<TextView>(R.id.order_price).setTextColor(ColorUtils.shared.getColor(context, R.color.charcoal))


        // With the flag set, a non-empty confirm display time switches the label to the paid-time
        // title. An empty confirm time, or a false flag, falls back to the creation-time title
        // filled from getDisPayTime. For example, flag true with an empty confirm time shows
        // exactly what flag false shows.
        if (hasSubscription) {
            if (order.getConfirmDisplayTime().isEmpty()) {
                // The chosen time is passed to inject in a map under the key "time", together with
                // the resource string that holds the title text.
                holder.containerView.findViewById<ThemeTextView>(R.id.order_time).text = context.getString(R.string.TXT_Order_Create_Time_Title).inject(hashMapOf("time" to order.getDisPayTime()))

            } else {
                holder.containerView.findViewById<ThemeTextView>(R.id.order_time).text = context.getString(R.string.TXT_Order_Paid_Time_Title).inject(hashMapOf("time" to order.getConfirmDisplayTime()))

            }
        } else {
            holder.containerView.findViewById<ThemeTextView>(R.id.order_time).text = context.getString(R.string.TXT_Order_Create_Time_Title).inject(hashMapOf("time" to order.getDisPayTime()))

        }


        // Enterprise users always see the recipient's first and last name, even when the order has
        // a customer. A null last name becomes an empty string, so a first name of "Ann" with no
        // last name renders as "Ann " with a trailing space.
        if (App.me.isEnterpriseUser()) {
            holder.containerView.findViewById<TextView>(R.id.order_buyer).text = "${order.receipient.firstName} ${order.receipient.lastName ?: ""}"
        } else {

            // Other users see the customer's name when the order has a customer, and otherwise the
            // same recipient name as the enterprise branch; the !! on the next line follows this
            // null check.
            if(order.customer != null){
                holder.containerView.findViewById<TextView>(R.id.order_buyer).text = order.customer!!.name
            }else{
                holder.containerView.findViewById<TextView>(R.id.order_buyer).text = "${order.receipient.firstName} ${order.receipient.lastName
                        ?: ""}"

            }

        }

        // The price text is the order currency, one space, then the total formatted by
        // getFormattedPrice.
        holder.containerView.findViewById<TextView>(R.id.order_price).text = "${order.currency} ${order.total.getFormattedPrice()}"




        // Each handled state sets the background drawable, the status text, its color and the
        // status icon visibility together, so the four always match one state.
        when (order.getOrderStates()) {
            // PAID and WaitingPickup share the wait-to-ship background, the pink color and a
            // visible icon, and differ only in their status string.
            OrderStateType.PAID -> {
                holder.containerView.findViewById<AppCompatImageView>(R.id.order_background_layout).setBackgroundResource(R.drawable.bg_order_wait_to_ship)
                holder.containerView.findViewById<ThemeTextView>(R.id.order_status).setText(R.string.TXT_ORDER_filter_wait_to_ship)
                holder.containerView.findViewById<ThemeTextView>(R.id.order_status).setTextColor(ColorUtils.shared.getColor(context, R.color.order_pink))
                // The status icon is made visible only in the PAID, WaitingPickup and ToBeVerified
                // branches; WaitingReceipt, Failed and Done hide it.
                holder.containerView.findViewById<AppCompatImageView>(R.id.order_status_icon).visibility = View.VISIBLE
            }
            // This branch sets the color before the text, unlike its neighbours; the order does
            // not matter here because the two calls set separate properties.
            OrderStateType.WaitingReceipt -> {
                holder.containerView.findViewById<AppCompatImageView>(R.id.order_background_layout).setBackgroundResource(R.drawable.bg_order_pending_for_bank_transfer)
                holder.containerView.findViewById<ThemeTextView>(R.id.order_status).setTextColor(ColorUtils.shared.getColor(context, R.color.order_purple))
                holder.containerView.findViewById<ThemeTextView>(R.id.order_status).setText(R.string.TXT_ORDER_filter_pending_for_bank_transfer)
                holder.containerView.findViewById<AppCompatImageView>(R.id.order_status_icon).visibility = View.GONE
            }
            OrderStateType.WaitingPickup -> {
                holder.containerView.findViewById<AppCompatImageView>(R.id.order_background_layout).setBackgroundResource(R.drawable.bg_order_wait_to_ship)
                holder.containerView.findViewById<ThemeTextView>(R.id.order_status).setText(R.string.TXT_ORDER_Order_status_wait)
                holder.containerView.findViewById<ThemeTextView>(R.id.order_status).setTextColor(ColorUtils.shared.getColor(context, R.color.order_pink))
                holder.containerView.findViewById<AppCompatImageView>(R.id.order_status_icon).visibility = View.VISIBLE
            }
            // ToBeVerified has its own background and the orange color, and keeps the status icon
            // visible.
            OrderStateType.ToBeVerified -> {
                holder.containerView.findViewById<AppCompatImageView>(R.id.order_background_layout).setBackgroundResource(R.drawable.bg_order_waiting_payment_confirmation)
                holder.containerView.findViewById<ThemeTextView>(R.id.order_status).setText(R.string.TXT_ORDER_filter_pending_for_payment_confirmation)
                holder.containerView.findViewById<ThemeTextView>(R.id.order_status).setTextColor(ColorUtils.shared.getColor(context, R.color.order_orange))
                holder.containerView.findViewById<AppCompatImageView>(R.id.order_status_icon).visibility = View.VISIBLE
            }
            // Failed pairs the invalid-order background with the grey color and hides the icon.
            OrderStateType.Failed -> {
                holder.containerView.findViewById<AppCompatImageView>(R.id.order_background_layout).setBackgroundResource(R.drawable.bg_order_invalid_order)
                holder.containerView.findViewById<ThemeTextView>(R.id.order_status).setText(R.string.TXT_ORDER_filter_invalid_order)
                holder.containerView.findViewById<ThemeTextView>(R.id.order_status).setTextColor(ColorUtils.shared.getColor(context, R.color.order_grey))
                holder.containerView.findViewById<AppCompatImageView>(R.id.order_status_icon).visibility = View.GONE
            }
            OrderStateType.Done -> {
                holder.containerView.findViewById<AppCompatImageView>(R.id.order_background_layout).setBackgroundResource(R.drawable.bg_order_shipped)

                holder.containerView.findViewById<ThemeTextView>(R.id.order_status).setText(R.string.TXT_ORDER_filter_shipped)
                // Done takes its text color from the theme's primary color instead of a fixed
                // color resource, so this label follows the current theme.
                holder.containerView.findViewById<ThemeTextView>(R.id.order_status).setTextColor(ColorUtils.shared.queryThemePrimaryColor(context))
                holder.containerView.findViewById<AppCompatImageView>(R.id.order_status_icon).visibility = View.GONE
            }
            else -> {
            }
        }



        // Matches the order's payment type string to either a logo in payment_method_image_view or
        // a label in payment_method_text_view; each branch shows one of the two views and hides
        // the other. Matching is on the exact string, so a value such as "01" or " 1" does not hit
        // the "1" branch and falls to else.
        when (order.paymentType) {
            "1"->{
                // Image branches set only the drawable and the two visibilities; the hidden text
                // view keeps whatever text an earlier bind left in it.
                holder.containerView.findViewById<AppCompatImageView>(R.id.payment_method_image_view).setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_paypal))
                holder.containerView.findViewById<ThemeTextView>(R.id.payment_method_text_view).visibility = View.GONE
                holder.containerView.findViewById<AppCompatImageView>(R.id.payment_method_image_view).visibility = View.VISIBLE
            }
            "2"->{
                // Text branches leave the image view's earlier drawable in place while it is
                // hidden.
                holder.containerView.findViewById<ThemeTextView>(R.id.payment_method_text_view).setText(R.string.TXT_ORDER_filter_bank_transfer)
                holder.containerView.findViewById<ThemeTextView>(R.id.payment_method_text_view).visibility = View.VISIBLE
                holder.containerView.findViewById<AppCompatImageView>(R.id.payment_method_image_view).visibility = View.GONE
            }
            "3"->{
                holder.containerView.findViewById<ThemeTextView>(R.id.payment_method_text_view).setText(R.string.TXT_ORDER_filter_cash_on_pickup)
                holder.containerView.findViewById<ThemeTextView>(R.id.payment_method_text_view).visibility = View.VISIBLE
                holder.containerView.findViewById<AppCompatImageView>(R.id.payment_method_image_view).visibility = View.GONE
            }
            "4"->{
                holder.containerView.findViewById<AppCompatImageView>(R.id.payment_method_image_view).setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_stripe))
                holder.containerView.findViewById<ThemeTextView>(R.id.payment_method_text_view).visibility = View.GONE
                holder.containerView.findViewById<AppCompatImageView>(R.id.payment_method_image_view).visibility = View.VISIBLE
            }

            "5"->{
                // "4", "5" and "6" all show the same drawable, so a logo change for one of them
                // has to be made in all three branches.
                holder.containerView.findViewById<AppCompatImageView>(R.id.payment_method_image_view).setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_stripe))
                holder.containerView.findViewById<ThemeTextView>(R.id.payment_method_text_view).visibility = View.GONE
                holder.containerView.findViewById<AppCompatImageView>(R.id.payment_method_image_view).visibility = View.VISIBLE
            }

            "6"->{
                holder.containerView.findViewById<AppCompatImageView>(R.id.payment_method_image_view).setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_stripe))
                holder.containerView.findViewById<ThemeTextView>(R.id.payment_method_text_view).visibility = View.GONE
                holder.containerView.findViewById<AppCompatImageView>(R.id.payment_method_image_view).visibility = View.VISIBLE
            }
            "7"->{
                holder.containerView.findViewById<ThemeTextView>(R.id.payment_method_text_view).setText(R.string.TXT_ORDER_filter_ec_pay)
                holder.containerView.findViewById<ThemeTextView>(R.id.payment_method_text_view).visibility = View.VISIBLE
                holder.containerView.findViewById<AppCompatImageView>(R.id.payment_method_image_view).visibility = View.GONE
            }
            "8"->{
                holder.containerView.findViewById<AppCompatImageView>(R.id.payment_method_image_view).setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_google_pay))
                holder.containerView.findViewById<ThemeTextView>(R.id.payment_method_text_view).visibility = View.GONE
                holder.containerView.findViewById<AppCompatImageView>(R.id.payment_method_image_view).visibility = View.VISIBLE
            }
            "9"->{
                holder.containerView.findViewById<AppCompatImageView>(R.id.payment_method_image_view).setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_payme))
                holder.containerView.findViewById<ThemeTextView>(R.id.payment_method_text_view).visibility = View.GONE
                holder.containerView.findViewById<AppCompatImageView>(R.id.payment_method_image_view).visibility = View.VISIBLE
            }
            "10"->{
                // "10" repeats the drawable used by "9".
                holder.containerView.findViewById<AppCompatImageView>(R.id.payment_method_image_view).setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_payme))
                holder.containerView.findViewById<ThemeTextView>(R.id.payment_method_text_view).visibility = View.GONE
                holder.containerView.findViewById<AppCompatImageView>(R.id.payment_method_image_view).visibility = View.VISIBLE
            }
            "11" -> {
                holder.containerView.findViewById<AppCompatImageView>(R.id.payment_method_image_view).setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_order_list_alipay_cn))
                holder.containerView.findViewById<ThemeTextView>(R.id.payment_method_text_view).visibility = View.GONE
                holder.containerView.findViewById<AppCompatImageView>(R.id.payment_method_image_view).visibility = View.VISIBLE
            }

            "12" -> {
                holder.containerView.findViewById<AppCompatImageView>(R.id.payment_method_image_view).setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_order_list_alipayhk))
                holder.containerView.findViewById<ThemeTextView>(R.id.payment_method_text_view).visibility = View.GONE
                holder.containerView.findViewById<AppCompatImageView>(R.id.payment_method_image_view).visibility = View.VISIBLE
            }
            "13" -> {
                holder.containerView.findViewById<AppCompatImageView>(R.id.payment_method_image_view).setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_fps_logo))
                holder.containerView.findViewById<ThemeTextView>(R.id.payment_method_text_view).visibility = View.GONE
                holder.containerView.findViewById<AppCompatImageView>(R.id.payment_method_image_view).visibility = View.VISIBLE
            }
            "15", "16", "17"-> {
                // The three codes "15", "16" and "17" share one branch that shows a single text
                // label instead of a logo.
                holder.containerView.findViewById<ThemeTextView>(R.id.payment_method_text_view).setText(R.string.TXT_Order_Payment_GlobalPayment)
                holder.containerView.findViewById<ThemeTextView>(R.id.payment_method_text_view).visibility = View.VISIBLE
                holder.containerView.findViewById<AppCompatImageView>(R.id.payment_method_image_view).visibility = View.GONE
            }
            "18"-> {
                holder.containerView.findViewById<AppCompatImageView>(R.id.payment_method_image_view).setImageDrawable(ContextCompat.getDrawable(context, R.drawable.octopus))
                holder.containerView.findViewById<ThemeTextView>(R.id.payment_method_text_view).visibility = View.GONE
                holder.containerView.findViewById<AppCompatImageView>(R.id.payment_method_image_view).visibility = View.VISIBLE
            }
            "19"-> {
                holder.containerView.findViewById<AppCompatImageView>(R.id.payment_method_image_view).setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_atome))
                holder.containerView.findViewById<ThemeTextView>(R.id.payment_method_text_view).visibility = View.GONE
                holder.containerView.findViewById<AppCompatImageView>(R.id.payment_method_image_view).visibility = View.VISIBLE
            }

            "20" -> {
                holder.containerView.findViewById<AppCompatImageView>(R.id.payment_method_image_view).setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_ipay_88))
                holder.containerView.findViewById<ThemeTextView>(R.id.payment_method_text_view).visibility = View.GONE
                holder.containerView.findViewById<AppCompatImageView>(R.id.payment_method_image_view).visibility = View.VISIBLE
            }

            "21"-> {
                // "21" and "22" reuse the drawables shown for "11" and "12".
                holder.containerView.findViewById<AppCompatImageView>(R.id.payment_method_image_view).setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_order_list_alipay_cn))
                holder.containerView.findViewById<ThemeTextView>(R.id.payment_method_text_view).visibility = View.GONE
                holder.containerView.findViewById<AppCompatImageView>(R.id.payment_method_image_view).visibility = View.VISIBLE
            }

            "22"-> {
                holder.containerView.findViewById<AppCompatImageView>(R.id.payment_method_image_view).setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_order_list_alipayhk))
                holder.containerView.findViewById<ThemeTextView>(R.id.payment_method_text_view).visibility = View.GONE
                holder.containerView.findViewById<AppCompatImageView>(R.id.payment_method_image_view).visibility = View.VISIBLE
            }
            "23"-> {
                holder.containerView.findViewById<AppCompatImageView>(R.id.payment_method_image_view).setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_yedpay_wechatpay))
                holder.containerView.findViewById<ThemeTextView>(R.id.payment_method_text_view).visibility = View.GONE
                holder.containerView.findViewById<AppCompatImageView>(R.id.payment_method_image_view).visibility = View.VISIBLE
            }
            "24"-> {
                holder.containerView.findViewById<AppCompatImageView>(R.id.payment_method_image_view).setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_yedpay_unionpay))
                holder.containerView.findViewById<ThemeTextView>(R.id.payment_method_text_view).visibility = View.GONE
                holder.containerView.findViewById<AppCompatImageView>(R.id.payment_method_image_view).visibility = View.VISIBLE
            }
            "25"-> {
                holder.containerView.findViewById<AppCompatImageView>(R.id.payment_method_image_view).setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_xendit_bca))
                holder.containerView.findViewById<ThemeTextView>(R.id.payment_method_text_view).visibility = View.GONE
                holder.containerView.findViewById<AppCompatImageView>(R.id.payment_method_image_view).visibility = View.VISIBLE
            }
            "26"-> {
                holder.containerView.findViewById<AppCompatImageView>(R.id.payment_method_image_view).setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_xendit_bri))
                holder.containerView.findViewById<ThemeTextView>(R.id.payment_method_text_view).visibility = View.GONE
                holder.containerView.findViewById<AppCompatImageView>(R.id.payment_method_image_view).visibility = View.VISIBLE
            }
            "27"-> {
                holder.containerView.findViewById<AppCompatImageView>(R.id.payment_method_image_view).setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_xendit_bni))
                holder.containerView.findViewById<ThemeTextView>(R.id.payment_method_text_view).visibility = View.GONE
                holder.containerView.findViewById<AppCompatImageView>(R.id.payment_method_image_view).visibility = View.VISIBLE
            }
            "28"-> {
                holder.containerView.findViewById<AppCompatImageView>(R.id.payment_method_image_view).setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_xendit_mandiri))
                holder.containerView.findViewById<ThemeTextView>(R.id.payment_method_text_view).visibility = View.GONE
                holder.containerView.findViewById<AppCompatImageView>(R.id.payment_method_image_view).visibility = View.VISIBLE
            }
            "29"-> {
                holder.containerView.findViewById<AppCompatImageView>(R.id.payment_method_image_view).setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_xendit_permata))
                holder.containerView.findViewById<ThemeTextView>(R.id.payment_method_text_view).visibility = View.GONE
                holder.containerView.findViewById<AppCompatImageView>(R.id.payment_method_image_view).visibility = View.VISIBLE
            }
            "30"-> {
                holder.containerView.findViewById<AppCompatImageView>(R.id.payment_method_image_view).setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_xendit_ovo))
                holder.containerView.findViewById<ThemeTextView>(R.id.payment_method_text_view).visibility = View.GONE
                holder.containerView.findViewById<AppCompatImageView>(R.id.payment_method_image_view).visibility = View.VISIBLE
            }
            "31"-> {
                holder.containerView.findViewById<AppCompatImageView>(R.id.payment_method_image_view).setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_xendit_dana))
                holder.containerView.findViewById<ThemeTextView>(R.id.payment_method_text_view).visibility = View.GONE
                holder.containerView.findViewById<AppCompatImageView>(R.id.payment_method_image_view).visibility = View.VISIBLE
            }
            "32"-> {
                holder.containerView.findViewById<AppCompatImageView>(R.id.payment_method_image_view).setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_xendit_linkaja))
                holder.containerView.findViewById<ThemeTextView>(R.id.payment_method_text_view).visibility = View.GONE
                holder.containerView.findViewById<AppCompatImageView>(R.id.payment_method_image_view).visibility = View.VISIBLE
            }
            "33"-> {
                holder.containerView.findViewById<AppCompatImageView>(R.id.payment_method_image_view).setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_xendit_shopee))
                holder.containerView.findViewById<ThemeTextView>(R.id.payment_method_text_view).visibility = View.GONE
                holder.containerView.findViewById<AppCompatImageView>(R.id.payment_method_image_view).visibility = View.VISIBLE
            }
            "34"-> {
                holder.containerView.findViewById<AppCompatImageView>(R.id.payment_method_image_view).setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_icon_xendit_alfamart))
                holder.containerView.findViewById<ThemeTextView>(R.id.payment_method_text_view).visibility = View.GONE
                holder.containerView.findViewById<AppCompatImageView>(R.id.payment_method_image_view).visibility = View.VISIBLE
            }
            "35"-> {
                holder.containerView.findViewById<AppCompatImageView>(R.id.payment_method_image_view).setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_icon_xendit_indomaret))
                holder.containerView.findViewById<ThemeTextView>(R.id.payment_method_text_view).visibility = View.GONE
                holder.containerView.findViewById<AppCompatImageView>(R.id.payment_method_image_view).visibility = View.VISIBLE
            }

            "36"-> {
                holder.containerView.findViewById<AppCompatImageView>(R.id.payment_method_image_view).setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_tapngologo))
                holder.containerView.findViewById<ThemeTextView>(R.id.payment_method_text_view).visibility = View.GONE
                holder.containerView.findViewById<AppCompatImageView>(R.id.payment_method_image_view).visibility = View.VISIBLE
            }
            else -> {
                // Any value not listed above hides both the logo and the label, leaving the
                // payment slot empty.
                holder.containerView.findViewById<ThemeTextView>(R.id.payment_method_text_view).visibility = View.GONE
                holder.containerView.findViewById<AppCompatImageView>(R.id.payment_method_image_view).visibility = View.GONE
            }
        }


        // The delivery label is cleared first because the block below runs only when
        // itemShippingOption is non-null; without this, a reused row whose order has no shipping
        // option would keep the previous order's label.
        holder.containerView.findViewById<TextView>(R.id.delivery_method_view).text = ""
        order.itemShippingOption?.run {
            // Each test checks whether option contains a shipping name as a substring. The tests
            // run in this order and stop at the first match, so an option containing both the
            // EFLocker and the LocalMail names gets the EFLocker label; reordering the tests
            // changes which label wins.
            if (this.option.contains(ShippingType.EFLocker.shippingName)) {
                holder.containerView.findViewById<TextView>(R.id.delivery_method_view).setText(R.string.TXT_ORDER_filter_ef_locker)
            } else if (this.option.contains(ShippingType.LockerLife.shippingName)) {
                holder.containerView.findViewById<TextView>(R.id.delivery_method_view).setText(R.string.TXT_ORDER_filter_lockerlife)
            } else if (this.option.contains(ShippingType.AlfredLocker.shippingName)) {
                holder.containerView.findViewById<TextView>(R.id.delivery_method_view).setText(R.string.TXT_STORE_Delivery_Alfred_Locker_Title)
            } else if (this.option.contains(ShippingType.AirMail.shippingName)) {
                holder.containerView.findViewById<TextView>(R.id.delivery_method_view).setText(R.string.TXT_ORDER_filter_air_mail)
            } else if (this.option.contains(ShippingType.LocalMail.shippingName)) {
                holder.containerView.findViewById<TextView>(R.id.delivery_method_view).setText(R.string.TXT_ORDER_filter_local_mail)
            } else if (this.option.contains(ShippingType.LocalPickup.shippingName)) {
                holder.containerView.findViewById<TextView>(R.id.delivery_method_view).setText(R.string.TXT_ORDER_filter_local_pickup)
            } else if (this.option.contains(ShippingType.Cash.shippingName)) {
                // Cash maps to the same local pickup label as LocalPickup.
                holder.containerView.findViewById<TextView>(R.id.delivery_method_view).setText(R.string.TXT_ORDER_filter_local_pickup)
            } else if (this.option.contains(ShippingType.SFPickup.shippingName)) {
                holder.containerView.findViewById<TextView>(R.id.delivery_method_view).setText(R.string.TXT_Store_Delivery_SF_Pickup)
            } else if (this.option.contains(ShippingType.SFDelivery.shippingName)) {
                holder.containerView.findViewById<TextView>(R.id.delivery_method_view).setText(R.string.TXT_Store_Delivery_SF_Delivery)
            } else if (this.option.contains(ShippingType.ZTOPickup.shippingName)) {
                holder.containerView.findViewById<TextView>(R.id.delivery_method_view).setText(R.string.TXT_Store_Delivery_ZTO_Pickup)
            } else if (this.option.contains(ShippingType.ZTODelivery.shippingName)) {
                holder.containerView.findViewById<TextView>(R.id.delivery_method_view).setText(R.string.TXT_Store_Delivery_ZTO_Delivery)
            } else if (this.option.contains(ShippingType.HKPostPickup.shippingName)) {
                holder.containerView.findViewById<TextView>(R.id.delivery_method_view).setText(R.string.TXT_Store_Delivery_HK_Post_Pickup_Title)
            } else if (this.option.contains(ShippingType.HKPostDelivery.shippingName)) {
                holder.containerView.findViewById<TextView>(R.id.delivery_method_view).setText(R.string.TXT_Store_Delivery_HK_Post_Delivery_Title)
            } else {
                // When option contains none of the listed names, the label stays empty, the same
                // as the reset before the block.
                holder.containerView.findViewById<TextView>(R.id.delivery_method_view).text = ""
            }
        }
        // Chooses between the plain member badge, the tier info view, or neither. Each path that
        // fails a condition (no current subscription, no customer on the order, or a plan that is
        // neither shop nor plus) hides both views, so a reused row never keeps a badge from its
        // previous order.
        run {
            if (App.me.currentSubscription != null) {
                if (order.customer != null) {
                    // Badges appear only for shop or plus plans; the safe calls re-read
                    // currentSubscription at each use instead of holding it in a local.
                    if (App.me.currentSubscription?.isShopPlan() == true || App.me.currentSubscription?.isPlusPlan() == true) {
                        // isTier records whether the tier path below ran, so the plain member
                        // logic after it runs only as a fallback.
                        var isTier = false
                        App.me.account?.let {
                            // The tier view needs all of these: a non-null account, an activated
                            // tier on it, a plus plan, a member order and a non-null customer
                            // tier. For example, a member order under a shop plan fails the
                            // plus-plan test, leaves isTier false and gets the plain member badge
                            // instead.
                            if (it.isActivatedTier && App.me.currentSubscription?.isPlusPlan() == true && order.isMember && (order.customer?.tier) != null) {
                                // While the tier view shows, the member badge, the member icon and
                                // the change-tier button are hidden, so only the tier info
                                // remains.
                                holder.containerView.findViewById<ThemeLinearLayout>(R.id.order_member_identify).visibility = View.GONE
                                // tierInfoView is looked up with a safe call, so a layout that
                                // lacks it skips this step; findViewById returns null for an id it
                                // cannot find.
                                holder.containerView.findViewById<View>(R.id.tierInfoView)?.visibility = View.VISIBLE
                                holder.containerView.findViewById<AppCompatImageView>(R.id.memberIconView).visibility = View.GONE
                                holder.containerView.findViewById<ThemeButton>(R.id.changeTierButton).visibility = View.GONE
                                // The !! on tier rests on the tier null check in the condition
                                // above; the icon view is shown and the SVG loaded only when
                                // displayIcon is non-null.
                                order.customer?.tier!!.displayIcon?.let {
                                    holder.containerView.findViewById<AppCompatImageView>(R.id.tierIcon).visibility = View.VISIBLE
                                    ImageUtils.loadSVG(
                                        it,
                                        holder.containerView.findViewById<AppCompatImageView>(R.id.tierIcon),
                                        true
                                    )
                                }
                                // The tier name view is also reached with a safe call, so the name
                                // is set only when the layout contains that view.
                                holder.containerView.findViewById<ThemeTextView>(R.id.tierNameView)?.text = order.customer?.tier!!.tierName
                                isTier = true
                            }
                        }

                        // Reached when the account is null, the tier is not activated, the plan is
                        // shop rather than plus, the order is not a member order, or the customer
                        // has no tier.
                        if (!isTier) {
                            // Without a tier, a member order shows the plain member badge and a
                            // non-member order shows no badge. Both branches also hide
                            // tierInfoView, because this reused row may have shown it for an
                            // earlier order.
                            if (order.isMember) {
                                holder.containerView.findViewById<ThemeLinearLayout>(R.id.order_member_identify).visibility = View.VISIBLE
                                holder.containerView.findViewById<View>(R.id.tierInfoView)?.visibility = View.GONE

                            } else {
                                holder.containerView.findViewById<ThemeLinearLayout>(R.id.order_member_identify).visibility = View.GONE
                                holder.containerView.findViewById<View>(R.id.tierInfoView)?.visibility = View.GONE
                            }
                        }
                    } else {
                        // A subscription whose plan is neither shop nor plus shows no badge at
                        // all, even for a member order.
                        holder.containerView.findViewById<ThemeLinearLayout>(R.id.order_member_identify).visibility = View.GONE
                        holder.containerView.findViewById<View>(R.id.tierInfoView)?.visibility = View.GONE
                    }
                } else {
                    holder.containerView.findViewById<ThemeLinearLayout>(R.id.order_member_identify).visibility = View.GONE
                    holder.containerView.findViewById<View>(R.id.tierInfoView)?.visibility = View.GONE
                }
            } else {
                holder.containerView.findViewById<ThemeLinearLayout>(R.id.order_member_identify).visibility = View.GONE
                holder.containerView.findViewById<View>(R.id.tierInfoView)?.visibility = View.GONE
            }
        }

        // Runs after the badge logic and reads the visibility that logic left behind. An
        // enterprise master account whose row ended with no member badge reuses the badge to show
        // the order's storeUsername with the member icon hidden. Moving this block above the
        // membership block would make it test a visibility left over from the row's previous bind.
        if (App.me.isEnterpriseUser()) {
            App.me.account?.let {
                // Non-master accounts, and rows where the badge is already visible, keep the badge
                // exactly as the membership block set it.
                if (it.isMaster && holder.containerView.findViewById<ThemeLinearLayout>(R.id.order_member_identify).visibility == View.GONE) {
                    holder.containerView.findViewById<ThemeLinearLayout>(R.id.order_member_identify).visibility = View.VISIBLE
                    // The member icon is hidden with a safe call, so only the store username shows
                    // inside the badge.
                    holder.containerView.findViewById<AppCompatImageView>(R.id.memberIconView)?.visibility =
                        View.GONE
                    holder.containerView.findViewById<ThemeTextView>(R.id.memberNameTextView)?.text = order.storeUsername
                }
            }
        }
    }
}
