/*
 * Extension functions on AppCompatActivity that show MaterialDialog prompts, send analytics events
 * through App.me, open a system share chooser, and look up colors and drawables. Each dialog
 * dismisses itself inside its button handler and then reports the choice to a callback, true for
 * the positive button and false for the negative one. The color helpers delegate to
 * ColorUtils.shared so that callers get theme-aware values.
 */
package com.garmerel.boutir.utils

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.afollestad.materialdialogs.MaterialDialog
import com.garmerel.boutir.R
import com.garmerel.boutir.app.App
import java.util.HashMap

/**
 * The user can close this dialog only with its two buttons, because it ignores back presses and
 * outside touches; completion is optional, so passing null just closes the dialog.
 */
fun AppCompatActivity.showUpgradePlanDialog(
    messageRes: Int,
    cancelRes: Int,
    confirmRes: Int,
    completion: ((Boolean) -> Unit)? = null
) {
    MaterialDialog.Builder(this)
        .content(getString(messageRes))
        .negativeColor(ContextCompat.getColor(this, R.color.COLOR_Disable_Grey))
        .positiveColor(ContextCompat.getColor(this, R.color.COLOR_Theme_Green))
        .positiveText(getString(confirmRes))
        .negativeText(getString(cancelRes))
        .cancelable(false)
        .canceledOnTouchOutside(false)
        .onPositive { dialog, _ ->
            dialog.dismiss()
            completion?.invoke(true)
        }
        .onNegative { dialog, _ ->
            dialog.dismiss()
            completion?.invoke(false)
        }
        .show()
}

/**
 * Params are flattened into "key=value" pairs joined by commas, so {a=1, b=2} becomes "a=1,b=2",
 * and null params send an empty string; pair order follows the map's iteration order and is not
 * sorted.
 */
fun AppCompatActivity.setTrackEvent(actionName: String, category: String, params: HashMap<String, *>? = null) {
    var paramStr = ""

    params?.let {
        val paramsKeyList = it.keys.toList()
        val paramVlaueList = it.values.toList()

        // The keys and values views of the same HashMap iterate in matching order, so zipping them
        // pairs each key with its own value.
        paramStr = paramsKeyList.zip(paramVlaueList) { key, value ->
            "$key=$value"
        }.joinToString(",")
    }
    // The arguments are passed as category first and then actionName, which is the reverse of this
    // function's parameter order.
    App.me.trackingEventGA(category, actionName, paramStr)
}


/**
 * The labels are fixed to OK and No, and the dialog cannot be cancelled, so completion runs only
 * after one of the two buttons is tapped.
 */
fun AppCompatActivity.showNotCancelDialog(
    content: Int,
    completion: (isDone: Boolean) -> Unit
) {
    MaterialDialog.Builder(this)
        .content(getString(content))
        .negativeColor(ContextCompat.getColor(this, R.color.COLOR_Disable_Grey))
        .positiveColor(ContextCompat.getColor(this, R.color.COLOR_Theme_Green))
        .positiveText(getString(R.string.TXT_APP_Ok))
        .negativeText(getString(R.string.TXT_APP_No))
        .cancelable(false)
        .canceledOnTouchOutside(false)
        .onPositive { dialog, _ ->
            dialog.dismiss()
            completion(true)
        }
        .onNegative { dialog, _ ->
            dialog.dismiss()
            completion(false)
        }
        .show()
}

/**
 * touchCancel sets both back-press cancelling and outside-touch cancelling; a dialog cancelled
 * that way runs neither button handler, so completion is not called.
 */
fun AppCompatActivity.showMessageDialog(
    positiveText: Int,
    negativeText: Int,
    content: Int,
    touchCancel: Boolean = true,
    completion: (isDone: Boolean) -> Unit
) {
    MaterialDialog.Builder(this)
        .contentColor(ContextCompat.getColor(this, R.color.COLOR_Text_Grey))
        .positiveText(positiveText)
        .positiveColor(ColorUtils.shared.queryThemePrimaryColor(this))
        .negativeColor(ContextCompat.getColor(this, R.color.COLOR_Disable_Grey))
        .onPositive { dialog, _ ->
            dialog.dismiss()
            completion(true)
        }
        .negativeText(negativeText)
        .onNegative { dialog, _ ->
            dialog.dismiss()
            completion(false)
        }
        .cancelable(touchCancel)
        .canceledOnTouchOutside(touchCancel)
        .content(content)
        .show()
}

/**
 * Here touchCancel sets only cancelable and not canceledOnTouchOutside; when finishActivity is
 * true, the activity finishes after a negative answer, once completion has run.
 */
fun AppCompatActivity.showConfirmDialog(
    text: String,
    finishActivity: Boolean = false,
    touchCancel: Boolean = true,
    completion: (isDone: Boolean) -> Unit
) {
    MaterialDialog.Builder(this)
        .positiveText(R.string.TXT_APP_Yes)
        .negativeText(R.string.TXT_APP_No)
        .positiveColor(ColorUtils.shared.queryThemePrimaryColor(this))
        .negativeColor(ContextCompat.getColor(this, R.color.COLOR_Disable_Grey))
        .onPositive { dialog, _ ->
            dialog.dismiss()
            completion.invoke(true)
        }
        .onNegative { dialog, _ ->
            dialog.dismiss()
            completion.invoke(false)
            if (finishActivity)
                // The qualified this targets the activity that the extension receives.
                this@showConfirmDialog.finish()
        }
        .cancelable(touchCancel)
        .content(text)
        .show()
}

/**
 * Sends plain text through ACTION_SEND in a chooser titled "Campaign"; the subject extra is added
 * only when subjectMessage is non-null.
 */
fun AppCompatActivity.openShareActivity(
    shareMessage: String,
    subjectMessage: String? = null
) {
    val intent = Intent(Intent.ACTION_SEND)

    intent.type = "text/plain"
    subjectMessage?.let { subject ->
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
    }
    intent.putExtra(Intent.EXTRA_TEXT, shareMessage)

    startActivity(Intent.createChooser(intent, "Campaign"))
}

fun AppCompatActivity.getImageDrawable(imageSource: Int) =
    ContextCompat.getDrawable(this, imageSource)

/**
 * This helper and the one below are thin delegations to ColorUtils.shared, with the activity
 * passed in as the context.
 */
fun AppCompatActivity.getColors(colorId: Int): Int {
    return ColorUtils.shared.getColor(this, colorId)
}

fun AppCompatActivity.getQueryThemePrimaryColor(): Int {
    return ColorUtils.shared.queryThemePrimaryColor(this)
}
