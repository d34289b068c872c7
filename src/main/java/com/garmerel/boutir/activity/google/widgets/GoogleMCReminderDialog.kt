/*
 * Builds a reminder dialog that cannot be dismissed with Back or an outside tap, and fills its two
 * description views with rich text whose matched phrases open web pages. The first description
 * links one phrase to a support-chat page chosen from the currency string. The second links that
 * same phrase to the same page and a second phrase to a help page whose language follows the app
 * setting. createDialog stores the built dialog in the inherited dialog field and returns it
 * without showing it.
 */
package com.garmerel.boutir.activity.google.widgets

import android.content.Context
import com.afollestad.materialdialogs.MaterialDialog
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.Dialog.BasicDialog
import com.garmerel.boutir.model.CurrencyType
import com.garmerel.boutir.utils.AppLanguageType
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.LanguageUtil
import com.garmerel.boutir.utils.OpenUrlUtils
import com.garmerel.boutir.widget.RichTextView.RichTextView
import com.garmerel.boutir.widget.theme.ThemeTextView

class GoogleMCReminderDialog : BasicDialog() {
    /**
     * run yields its last expression, so the call returns the same dialog it assigns to the
     * inherited field.
     */
    fun createDialog(context: Context, currency: String, callback: () -> Unit) = run {
        // With cancelling switched off, the Continue button is the only path shown here that
        // invokes callback.
        dialog = MaterialDialog.Builder(context)
            .customView(R.layout.dialog_gmc_reminder, true)
            .cancelable(false)
            .canceledOnTouchOutside(false)
            .negativeColor(ColorUtils.shared.queryThemePrimaryColor(context))
            .negativeText(R.string.TXT_APP_Continue)
            .onNegative { dialog, _ ->
                callback()
                // callback runs before dismiss, so it executes while the dialog is still open.
                dialog.dismiss()
            }
            .build()

        // The string is compared with the enum's currencyName. A match on IDR picks the id page
        // and a match on MYR picks the my page. Any other value, including an unknown or empty
        // one, falls to the hk page.
        val url = if (currency == CurrencyType.IDR.currencyName) {
            "http://support-chat.example/id"
        } else if (currency == CurrencyType.MYR.currencyName) {
            "https://support-chat.example/my"
        } else {
            "http://support-chat.example/hk"
        }
        // The dialog must be built first, because the target view is looked up through
        // dialog.view. That view is passed to activateLink and then receives the styled text.
        val description1 = RichTextView(context, context.getString(R.string.TXT_Promotion_GMC_Reminder_Dialog_Description1))
            .matchFirst(context.getString(R.string.TXT_Promotion_GMC_Reminder_Dialog_Line_CS))
            .url(url)
            .clickable { OpenUrlUtils.shared.openBrowser(url) }
            .activateLink(dialog.view.findViewById<ThemeTextView>(R.id.description1View))
        dialog.view.findViewById<ThemeTextView>(R.id.description1View).text = description1

        // The five listed languages map to their codes, and every other language type uses
        // zh-Hant.
        val languageCode = when (LanguageUtil.appLanguageType) {
            AppLanguageType.Ko -> "ko"
            AppLanguageType.Thai -> "th"
            AppLanguageType.INA -> "id"
            AppLanguageType.En -> "en"
            AppLanguageType.Ms -> "ms"
            else -> "zh-Hant"
        }
        // Only the hl parameter varies. The rest of the query is fixed.
        val linkUrl = "https://support.google.com/merchants/answer/6149970?visit_id=637649621674369700-3271832754&hl=${languageCode}&rd=1"
        // The two matchFirst calls each link their own phrase. The CS phrase reuses the
        // currency-based url, and the SAP phrase opens linkUrl.
        val description2 = RichTextView(context, context.getString(R.string.TXT_Promotion_GMC_Reminder_Dialog_Description2))
            .matchFirst(context.getString(R.string.TXT_Promotion_GMC_Reminder_Dialog_Line_CS))
            .url(url)
            .clickable { OpenUrlUtils.shared.openBrowser(url) }
            .matchFirst(context.getString(R.string.TXT_Promotion_GMC_Reminder_Dialog_Line_SAP))
            .url(linkUrl)
            .clickable { OpenUrlUtils.shared.openBrowser(linkUrl) }
            .activateLink(dialog.view.findViewById<ThemeTextView>(R.id.description2View))
        dialog.view.findViewById<ThemeTextView>(R.id.description2View).text = description2

        dialog
    }
}
