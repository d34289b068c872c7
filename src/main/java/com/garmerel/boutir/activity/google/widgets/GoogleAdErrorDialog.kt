/*
 * Builds and shows a MaterialDialog that lists error descriptions as bullets, chosen by severity,
 * above a note whose highlighted phrase opens the Merchant Center page in a browser. Steps run in
 * a fixed order: build the dialog from its custom layout, clear and fill the message container,
 * style and set the note, wire the done button, then show. Each call makes a new dialog and keeps
 * no reference to it, so closing it with the done button is up to the user.
 */
package com.garmerel.boutir.activity.google.widgets

import android.content.Context
import android.view.ViewGroup
import com.afollestad.materialdialogs.MaterialDialog
import com.garmerel.boutir.R
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.OpenUrlUtils
import com.garmerel.boutir.widget.RichTextView.RichTextView
import com.garmerel.boutir.widget.theme.ThemeLinearLayout
import com.garmerel.boutir.widget.theme.ThemeTextView

object GoogleAdErrorDialog {
  /**
   * isCriticalError defaults to true; passing false swaps in the Normal_Level description strings.
   */
  fun createDialog(context: Context, isCriticalError: Boolean = true) {
    val dialog =
        MaterialDialog.Builder(context).customView(R.layout.dialog_google_ad_error, false).build()

    val errorMessages = if (isCriticalError) {
      arrayListOf(
          context.getString(R.string.TXT_Google_MC_Critical_Level_Error_Desc_1),
          context.getString(R.string.TXT_Google_MC_Critical_Level_Error_Desc_2),
          context.getString(R.string.TXT_Google_MC_Critical_Level_Error_Desc_3),
          context.getString(R.string.TXT_Google_MC_Critical_Level_Error_Desc_4),
          context.getString(R.string.TXT_Google_MC_Critical_Level_Error_Desc_5),
          context.getString(R.string.TXT_Google_MC_Critical_Level_Error_Desc_6),
          context.getString(R.string.TXT_Google_MC_Critical_Level_Error_Desc_6),
      )

    } else {
      arrayListOf(
          context.getString(R.string.TXT_Google_MC_Normal_Level_Error_Desc_1),
          context.getString(R.string.TXT_Google_MC_Normal_Level_Error_Desc_2),
          context.getString(R.string.TXT_Google_MC_Normal_Level_Error_Desc_3),
          context.getString(R.string.TXT_Google_MC_Normal_Level_Error_Desc_4),
          context.getString(R.string.TXT_Google_MC_Normal_Level_Error_Desc_5),
          context.getString(R.string.TXT_Google_MC_Normal_Level_Error_Desc_6),
      )
    }

    // Any children the inflated layout already holds in the container are cleared, so the dialog
    // shows only the bullets added below.
    if (dialog.view.findViewById<ThemeLinearLayout>(R.id.messageContainerView).childCount > 0) {
      dialog.view.findViewById<ThemeLinearLayout>(R.id.messageContainerView).removeAllViews()
    }

    for (msg in errorMessages) {
      val textView = ThemeTextView(context).apply {
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so each bullet spans the container's width
        // and takes the height of its own text.
        layoutParams = ViewGroup.LayoutParams(-1, -2)
        // A bullet and a space go before each string, so "X" shows as "• X".
        text = "• $msg"
        setTextColor(
            ColorUtils.shared.getColor(context, R.color.COLOR_Main_Blue_Text)
        )
        // Assigning textSize uses setTextSize(float), whose unit is sp.
        textSize = 14f
      }
      dialog.view.findViewById<ThemeLinearLayout>(R.id.messageContainerView).addView(textView)
    }

    // The note strings are the critical-level ones whatever isCriticalError is, so both severities
    // show the same note.
    val specialMsg = context.getString(R.string.TXT_Google_MC_Critical_Level_Update_Highlight_Note)
    val msg = context.getString(R.string.TXT_Google_MC_Critical_Level_Update_Note)

    // The chain styles the highlight phrase inside the note with bold, the theme's primary color
    // and a click handler that opens the browser, and activateLink receives noteLabel. In apply,
    // this is the built RichTextView itself, which is assigned as the label's text.
    RichTextView(context, msg)
        .matchFirst(specialMsg)
        .bold()
        .textColor(ColorUtils.shared.getThemePrimaryColorIds())
        .clickable {
          OpenUrlUtils.shared.openBrowser("https://www.google.com/retail/solutions/merchant-center/")
        }
        .activateLink(dialog.view.findViewById<ThemeTextView>(R.id.noteLabel))
        .apply {
          dialog.view.findViewById<ThemeTextView>(R.id.noteLabel).text = this
        }

    dialog.view.findViewById<ThemeTextView>(R.id.doneButton)
        .setOnClickListener {
          // The done button only dismisses; it starts no other action.
          dialog.dismiss()
        }

    // Showing comes last, so the bullets, note and button listener are all in place before the
    // dialog appears.
    dialog.show()
  }
}
