/*
 * Builds a date-picker dialog whose Done and Cancel buttons report the choice through completion,
 * and which can also report each date change as it happens. The picker opens on the given date and
 * blocks days before a lower bound. That bound comes from statDate when it is present and from the
 * current moment otherwise. isAutoDismiss decides whether a button press closes the dialog.
 */
package com.garmerel.boutir.activity.promotion.Dialog

import android.content.Context
import android.widget.DatePicker
import androidx.core.content.ContextCompat
import com.afollestad.materialdialogs.MaterialDialog
import com.garmerel.boutir.R
import com.garmerel.boutir.utils.dateZeroTime
import java.util.Calendar
import java.util.Date

class DateSelectDialog {
    companion object {
        fun create(
            context: Context,
            date: Date,
            statDate: Date? = null,
            isAutoDismiss: Boolean = true,
            changeDateCallBack: ((year: Int, month: Int, dayOfMonth: Int) -> Unit)? = null,
            completion: (dialog: MaterialDialog, isYes: Boolean) -> Unit
        ): MaterialDialog {
            val dialogView = MaterialDialog.Builder(context)

                .customView(R.layout.dialog_date, false)

                .positiveText(context.getString(R.string.TXT_APP_Done))
                .negativeText(context.getString(R.string.TXT_APP_Cancel))
                .autoDismiss(false)
                .positiveColor(ContextCompat.getColor(context, R.color.COLOR_Theme_Green))
                .negativeColor(ContextCompat.getColor(context, R.color.COLOR_Disable_Grey))
                .onPositive { dialog, _ ->
                    if (isAutoDismiss) {
                        dialog.dismiss()
                    }

                    completion(dialog, true)
                }
                .onNegative { dialog, _ ->
                    if (isAutoDismiss) {
                        dialog.dismiss()
                    }

                    completion(dialog, false)
                }
                .canceledOnTouchOutside(false)
                .build()

            val datePicker: DatePicker = dialogView.view.findViewById(R.id.datePicker)

            // When statDate is set, the earliest selectable date comes from
            // statDate.dateZeroTime.
            if (statDate != null) {
                datePicker.minDate = statDate.dateZeroTime
            } else {
                // One second before now keeps today selectable while earlier days stay blocked.
                datePicker.minDate = Date().time - 1000
            }

            val calendar = Calendar.getInstance()
            calendar.time = date
            // Calendar.MONTH is zero-based, as init expects, and the listener adds 1. Choosing 5
            // March passes monthOfYear 2, so the callback gets (year, 3, 5).
            datePicker.init(
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
            ) { view, year, monthOfYear, dayOfMonth ->
                changeDateCallBack?.invoke(year, monthOfYear + 1, dayOfMonth)
            }

            return dialogView
        }
    }
}
