/*
 * Renders a coupon as a list row with its usage count, its promo code with the code highlighted,
 * its active or inactive state, its discount and a colored validity range. All text and colors are
 * chosen from the coupon's fields on each bind, and a tap hands the coupon to callBack. Most
 * strings come from App.me.contextWithLocale, but the inactive-state labels use the bind context.
 */
package com.garmerel.boutir.activity.promotion.Cells

import android.content.Context
import android.text.Spannable
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.FinishActivityManager
import com.garmerel.boutir.model.Coupon
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.toFormatString
import java.util.Date
import java.util.Locale
import kotlinx.android.synthetic.main.cell_new_coupon.view.*

class NewCouponViewCell(val coupon: Coupon): SimpleCell<Coupon>(coupon) {

    var callBack: ((coupon: Coupon) -> Unit)? = null

    override fun getLayoutRes(): Int = R.layout.cell_new_coupon

    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int, context: Context, payload: Any?) {
        // The usage count is the number of transaction ids, and 0 when the list is empty.
        if (coupon.txIds.isNotEmpty()) {
            holder.containerView.noOfPeopleUsedTextView.text =
                String.format(App.me.contextWithLocale.getString(R.string.TXT_PROMOTION_People_Used), coupon.txIds.size)
        } else {
            holder.containerView.noOfPeopleUsedTextView.text =
                String.format(App.me.contextWithLocale.getString(R.string.TXT_PROMOTION_People_Used), 0)
        }

        val colorCode = coupon.code
                .toUpperCase(Locale.getDefault())

        // The SPANNABLE buffer type is what allows the text to be cast to Spannable below so the
        // color span can be added.
        holder.containerView.promoCodeTextView.setText(
            App.me.contextWithLocale.getString(R.string.TXT_PROMOTION_Promo_Code)+ " $colorCode",
            TextView.BufferType.SPANNABLE
        )
        // The span covers the code's first occurrence in the composed text; for a 5-character code
        // placed after a 10-character label and a space, start is 11 and end is 16.
        val start =holder.containerView.promoCodeTextView.text.toString().indexOf(colorCode)
        val end = start + colorCode.length
        // Without a current activity no background is set and the code stays uncolored.
        FinishActivityManager.shared.currentActivity()?.let {
            holder.containerView.baseView.setBackgroundColor(ColorUtils.shared.getColor(it, R.color.COLOR_White))
            // Highlight the promo code part of the text
            val colorSpan = ForegroundColorSpan(ColorUtils.shared.getColor(it, R.color.colorPrimaryDark))
            (holder.containerView.promoCodeTextView.text as Spannable)
                .setSpan(
                    colorSpan,
                    start,
                    end,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
        }

        holder.containerView.expiredTextView.isVisible = !coupon.isActive
        if (coupon.isActive) {
            holder.containerView.discountTextView.setBackgroundResource(R.drawable.view_green)
        } else {
            // Inactive coupons compare the current epoch milliseconds with validTimeTo: a past end
            // time shows the expired text, and a future one shows the inactive title.
            val now = Date().time
            val expire = (coupon.validTimeTo)?.toLong()
            val hasExpired = (now > expire!!)
            holder.containerView.expiredTextView.text = if (hasExpired) context
                .getString(R.string.TXT_Promotion_Code_Expired) else context.getString(R.string.TXT_FB_Messenger_Bot_Instance_Tab_Inactive_Title)
            holder.containerView.discountTextView.setBackgroundResource(R.drawable.view_grey)
        }

        // Absolute discounts show the account currency before the amount; other discounts show the
        // value from getDiscountAmountForNonAbsolute as a percentage, so 15 becomes "15% Off".
        if (coupon.isAbsolute) {
            holder.containerView.discountTextView.text = "${App.me.account!!.currency} ${coupon.discountAmount}"
        } else {
            holder.containerView.discountTextView.text = "${coupon.getDiscountAmountForNonAbsolute()}% Off"
        }

        // Both ends are formatted with toFormatString and joined as "start - end".
        val expirationStart = coupon.validTimeFrom?.toLong()?.toFormatString
        val expirationEnd = coupon.validTimeTo?.toLong()?.toFormatString
        holder.containerView.timeTextView.text = "$expirationStart - $expirationEnd"

        // The isInvalidation flag selects charcoal for the range text; otherwise it is theme
        // green.
        if (coupon.isInvalidation) {
            holder.containerView.timeTextView.setTextColor(
                ContextCompat.getColor(holder.containerView.timeTextView.context, R.color.COLOR_Charcoal)
            )
        } else {
            holder.containerView.timeTextView.setTextColor(
                ContextCompat.getColor(holder.containerView.timeTextView.context, R.color.COLOR_Theme_Green)
            )
        }

        // Tapping anywhere on the row passes this coupon to callBack, if one is set.
        holder.itemView.setOnClickListener {
            callBack?.invoke(coupon)
        }
    }
}
