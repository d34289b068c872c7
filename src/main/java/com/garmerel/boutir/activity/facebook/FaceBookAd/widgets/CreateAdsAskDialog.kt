/*
 * Shows a two-button question dialog at once and reports the answer through the optional callback:
 * true for the positive button, false for the negative one. Nothing is returned and cancelling is
 * disabled, so the dialog closes only through one of those buttons.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd.widgets

import android.content.Context
import androidx.core.content.ContextCompat
import com.afollestad.materialdialogs.MaterialDialog
import com.garmerel.boutir.R
import com.garmerel.boutir.utils.ColorUtils

object CreateAdsAskDialog {

    fun create(
        context: Context,
        callBack: ((Boolean) -> Unit)? = null
    ) {

        MaterialDialog.Builder(context)
            .apply {
                contentColor(ContextCompat.getColor(context, R.color.COLOR_Text_Grey))
                positiveColor(ColorUtils.shared.queryThemePrimaryColor(context))
                negativeColor(ColorUtils.shared.getColor(context, R.color.COLOR_Disable_Grey))
                content(R.string.TXT_Promotion_Facebook_Ad_Create_Landing_Read_Title)
                positiveText(R.string.TXT_APP_Need)
                negativeText(R.string.TXT_APP_Not_Need)
                cancelable(false)
                canceledOnTouchOutside(false)

                // The positive path dismisses before calling back, while the negative path calls
                // back first. Code in the callback therefore still sees the dialog open only on a
                // negative answer.
                onPositive { dialog, which ->
                    dialog.dismiss()
                    callBack?.invoke(true)
                }
                onNegative { dialog, which ->
                    callBack?.invoke(false)
                    dialog.dismiss()
                }
            }
            .show()

    }

}
