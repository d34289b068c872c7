/*
 * Builds and shows MaterialDialog message and confirm dialogs in the app's grey text and green or
 * grey button colours. The public message overloads resolve string resources and hand off to one
 * of two private builders: one that can finish the host AppCompatActivity on OK, and one that
 * reports OK through an optional callback and sets cancelability. Which builder runs follows from
 * Kotlin overload resolution, which prefers the candidate that needs no default arguments. Each
 * confirm dialog dismisses itself and then passes true for the positive button and false for the
 * negative one.
 */
@file:JvmName("MaterialDialogUtilsKt")

package com.garmerel.boutir.utils

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.afollestad.materialdialogs.MaterialDialog
import com.garmerel.boutir.R

/**
 * The only titled message dialog; its button just dismisses, with no callback and no activity
 * finish.
 */
fun showMessageDialog(context: Context, title: CharSequence, message: CharSequence, positiveText: Int = R.string.TXT_APP_Done) {
    MaterialDialog.Builder(context)
        .contentColor(ContextCompat.getColor(context, R.color.COLOR_Text_Grey))
        .title(title)
        .content(message)
        .positiveColor(ContextCompat.getColor(context, R.color.COLOR_Theme_Green))
        .positiveText(positiveText)
        .onPositive { dialog, _ ->
            dialog.dismiss()
        }
        .show()
}

fun showMessageDialog(mContext: Context, resId: Int) {
    // A CharSequence plus a Boolean matches both private builders, and Kotlin picks the
    // three-parameter one with isNeedFinish false because it needs no defaults.
    showMessageDialog(mContext, mContext.getString(resId) as CharSequence, false)
}

fun showMessageDialog(mContext: Context, message: CharSequence) {
    showMessageDialog(mContext, message, false)
}

/**
 * Passing all four arguments reaches the callback builder, so the caller chooses cancelability and
 * gets true when OK is tapped.
 */
fun showMessageDialog(mContext: Context, resId: Int, touchOutsideCancel: Boolean = true, completion: ((Boolean) -> Unit)? = null ) {
    showMessageDialog(mContext, mContext.getString(resId) as CharSequence, touchOutsideCancel, completion)
}

private fun showMessageDialog(
    mContext: Context,
    message: CharSequence,
    isNeedFinish: Boolean
) {
    MaterialDialog.Builder(mContext)
        .contentColor(ContextCompat.getColor(mContext, R.color.COLOR_Text_Grey))
        .positiveText(R.string.TXT_APP_Ok)
        .onPositive { dialog, _ ->
            dialog.dismiss()

            // Finishing happens only when the flag is set and the Context is an AppCompatActivity;
            // any other Context just dismisses.
            if (isNeedFinish) {
                if (mContext is AppCompatActivity) {
                    mContext.finish()
                }
            }
        }
        .content(message)
        .show()
}

private fun showMessageDialog (
    mContext: Context,
    message: CharSequence,
    touchOutsideCancel: Boolean = true,
    completion: ((Boolean) -> Unit)? = null
) {
    MaterialDialog.Builder(mContext)
        .contentColor(ContextCompat.getColor(mContext, R.color.COLOR_Text_Grey))
        .positiveText(R.string.TXT_APP_Ok)
        .onPositive { dialog, _ ->
            dialog.dismiss()
            // The callback only ever gets true; closing the dialog without tapping OK does not
            // call it.
            completion?.invoke(true)
        }
        .cancelable(touchOutsideCancel)
        .content(message)
        .show()
}

/**
 * Titled confirm dialog; a cancel by tapping outside or pressing back calls neither button
 * handler, so completion is not called then.
 */
fun showConfirmDialog(
    mContext: Context,
    title: String,
    confirmMessage: String,
    positiveText: Int = R.string.TXT_APP_Yes,
    negativeText: Int = R.string.TXT_APP_No,
    touchOutsideCancel: Boolean = true,
    completion: (Boolean) -> Unit) {
    MaterialDialog.Builder(mContext)
        .title(title)
        .positiveText(positiveText)
        .negativeText(negativeText)
        .positiveColor(ContextCompat.getColor(mContext, R.color.COLOR_Theme_Green))
        .negativeColor(ContextCompat.getColor(mContext, R.color.COLOR_Disable_Grey))
        .onPositive { dialog, _ ->
            dialog.dismiss()
            completion(true)
        }
        .onNegative { dialog, _ ->
            dialog.dismiss()
            completion(false)
        }
        .cancelable(touchOutsideCancel)
        .content(confirmMessage)
        .show()
}

/**
 * Same as the titled variant apart from having no title.
 */
fun showConfirmDialog(
    mContext: Context,
    confirmMessage: String,
    positiveText: Int = R.string.TXT_APP_Yes,
    negativeText: Int = R.string.TXT_APP_No,
    touchOutsideCancel: Boolean = true,
    completion: (Boolean) -> Unit) {
    MaterialDialog.Builder(mContext)
        .positiveText(positiveText)
        .negativeText(negativeText)
        .positiveColor(ContextCompat.getColor(mContext, R.color.COLOR_Theme_Green))
        .negativeColor(ContextCompat.getColor(mContext, R.color.COLOR_Disable_Grey))
        .onPositive { dialog, _ ->
            dialog.dismiss()
            completion(true)
        }
        .onNegative { dialog, _ ->
            dialog.dismiss()
            completion(false)
        }
        .cancelable(touchOutsideCancel)
        .content(confirmMessage)
        .show()
}
