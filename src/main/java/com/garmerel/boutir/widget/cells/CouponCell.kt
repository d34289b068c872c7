/*
 * Renders one coupon row in a RecyclerView list. onCreateViewHolder inflates the cell_coupon
 * layout into a ViewHolder that looks up its child views once. bindViewHolderData casts the item
 * to Coupon and fills four areas in turn: usage count, promo code, discount badge and validity
 * time. The coupon's isActive flag picks the colours: purple and green when active, charcoal and
 * grey when not. A click on the row is passed to the given EventListener with the "Coupon_info"
 * tag, so the screen that owns the list handles it.
 */
package com.garmerel.boutir.widget.cells

import android.os.Bundle
import android.text.Spannable
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.garmerel.boutir.R
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.FinishActivityManager
import com.garmerel.boutir.manager.ListViewManager
import com.garmerel.boutir.model.Coupon
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.toFormatString
import java.util.Locale

class CouponCell : ListViewManager.RecyclerCell() {

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.cell_coupon, parent, false))
    }

    /**
     * Looks up each child view once per inflated row, so later binds reuse the same references.
     */
    inner class ViewHolder(v : View) : RecyclerView.ViewHolder(v) {
        var baseView: LinearLayout = v.findViewById(R.id.baseView)
        var noOfPeopleUsedTextView: TextView = v.findViewById(R.id.noOfPeopleUsedTextView)
        var promoCodeTextView: TextView = v.findViewById(R.id.promoCodeTextView)
        var discountTextView: TextView = v.findViewById(R.id.discountTextView)
        var timeTextView: TextView = v.findViewById(R.id.timeTextView)
    }

    /**
     * The casts assume the list manager pairs this cell only with Coupon items and its own
     * ViewHolder; any other type throws ClassCastException.
     */
    override fun bindViewHolderData(item: Any, viewHolder: RecyclerView.ViewHolder, eventListener: ListViewManager.EventListener) {
        val coupon = item as Coupon
        val holder = viewHolder as ViewHolder

        // No of People used
        if (coupon.txIds.isNotEmpty()) {
            // The format string gets the number of txIds, so three ids show 3.
            holder.noOfPeopleUsedTextView.text =
                String.format(App.me.contextWithLocale.getString(R.string.TXT_PROMOTION_People_Used), coupon.txIds.size)
        } else {
            // With no txIds the same string shows 0.
            holder.noOfPeopleUsedTextView.text =
                String.format(App.me.contextWithLocale.getString(R.string.TXT_PROMOTION_People_Used), 0)
        }

        // Promo Code
        val code = coupon.code.toUpperCase(Locale.getDefault())
        // BufferType.SPANNABLE stores the text as a Spannable, which the setSpan cast below needs.
        holder.promoCodeTextView.setText(App.me.contextWithLocale.getString(R.string.TXT_PROMOTION_Promo_Code) + " " + code, TextView.BufferType.SPANNABLE)
        val textColor = if (coupon.isActive) R.color.COLOR_Main_Purple else R.color.COLOR_Charcoal
        // The span range is the first place the upper-cased code appears in the full label; for a
        // label "X ABC" it runs from 2 to 5.
        val startColoredText = holder.promoCodeTextView.text.toString().indexOf(code)
        val lastColoredText = startColoredText + code.length

        // The span and the white background need an Activity to resolve colours; when none is
        // current, both steps are skipped.
        FinishActivityManager.shared.currentActivity()?.let {
            holder.baseView.setBackgroundColor(ColorUtils.shared.getColor(it, R.color.COLOR_White))

            // Apply color span
            (holder.promoCodeTextView.text as Spannable).setSpan(
                ForegroundColorSpan(ColorUtils.shared.getColor(it, textColor)),
                startColoredText,
                lastColoredText,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }



        // Discount
        if (coupon.isActive) {
            // The badge background follows isActive: purple when active, grey when not.
            holder.discountTextView.setBackgroundResource(R.drawable.view_purple)
        } else {
            holder.discountTextView.setBackgroundResource(R.drawable.view_grey)
        }
        if (coupon.isAbsolute) {
            // An absolute discount shows the account's currency, a space, then the raw amount;
            // account!! throws if no account is set.
            holder.discountTextView.text = App.me.account!!.currency + " " + coupon.discountAmount
        } else {
            // Any other discount shows the value from getDiscountAmountForNonAbsolute followed by
            // "% Off".
            holder.discountTextView.text = coupon.getDiscountAmountForNonAbsolute().toString() + "% Off"
        }

        // Time
        val fromTime = if (coupon.validTimeFrom != null) coupon.validTimeFrom?.toLong()?.toFormatString else null
        val ToTime = if (coupon.validTimeTo != null) coupon.validTimeTo?.toLong()?.toFormatString else null
        // An invalidated coupon shows a fixed red message in place of the time range.
        if (coupon.isInvalidation) {
            holder.timeTextView.setText(R.string.TXT_PROMOTION_Promotion_Time_Invalid)
            holder.timeTextView.setTextColor(ContextCompat.getColor(holder.timeTextView.context, R.color.text_red))
        } else {
            holder.timeTextView.text = "$fromTime - $ToTime"
            val timeColor = if (coupon.isActive) R.color.COLOR_Theme_Green else R.color.COLOR_Charcoal
            holder.timeTextView.setTextColor(ContextCompat.getColor(holder.timeTextView.context, timeColor))
        }

        // Why here setOnClickListener ?
        // Because of recyclerView, the cell is reused, so the listener add in onCreate may not change the cell you want
        holder.itemView.setOnClickListener {
            // The listener gets the clicked view, this coupon and a new empty Bundle each time.
            eventListener.onCellEvent(it, coupon, "Coupon_info", Bundle())
        }
    }
}
