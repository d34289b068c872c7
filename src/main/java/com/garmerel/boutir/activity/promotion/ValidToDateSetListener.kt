package com.garmerel.boutir.activity.promotion

import com.garmerel.boutir.utils.dateZeroTime
import com.garmerel.boutir.utils.formattedDateStringDateOnly
import java.util.Calendar

/**
 * Stores the picked valid-to date on the coupon and shows it in the activity's row.
 */
internal class ValidToDateSetListener(private val activity: CouponCodeInfoActivity) :
    ((Int?, Int?, Int?) -> Unit) {

    override fun invoke(year: Int?, month: Int?, day: Int?) {
        // The picker passes a 1-based month
        val c = Calendar.getInstance()
        // A null part throws; picker month 12 becomes Calendar index 11; seconds and milliseconds
        // keep current values.
        c.set(year!!, month!! - 1, day!!, 0, 0)
        val dateTo = c.time

        activity.coupon.validTimeTo = dateTo.dateZeroTime.toString()
        activity.discountValidTo!!.subTextView.text = dateTo.formattedDateStringDateOnly
    }

}
