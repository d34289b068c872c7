/*
 * Builds success dialogs on the shared dialog_common_info layout, always under the setting-success
 * icon. The first two overloads show a heading in a disabled middle button, a description in
 * bottomDesc and a green otherButton that reports Done. The third uses title_View and
 * descriptionView, an okButton that reports Done and an optional share view that reports Cancel.
 * No click handler here dismisses the dialog, so closing it is left to the callback, and each
 * dialog is returned unshown.
 */
package com.garmerel.boutir.activity.store.deliveryPayment.dialog

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.afollestad.materialdialogs.MaterialDialog
import com.garmerel.boutir.R
import com.garmerel.boutir.utils.ScreenSizeUtil
import com.garmerel.boutir.widget.CustomizedTextView
import com.garmerel.boutir.widget.theme.ThemeTextView

/**
 * Stateless holder; the three create overloads are told apart by their parameter lists.
 */
class EasyParcelSettingSuccessDialog {
    companion object {
        /**
         * Uses the fixed EasyParcel success heading and description. Touch outside is turned off,
         * but setCancelable is not called here, unlike the other two overloads.
         */
        fun create(
            context: Context,
            callBack: ((SettingEasyParcelActionType) -> Unit)? = null
        ): MaterialDialog {
            val dialog = MaterialDialog.Builder(context).customView(R.layout.dialog_common_info, false).build()
            dialog.view.findViewById<AppCompatImageView>(R.id.imageView).setImageResource(R.drawable.icon_setting_success)
            dialog.view.findViewById<AppCompatImageView>(R.id.middle_imageView).visibility = View.GONE
            dialog.view.findViewById<AppCompatTextView>(R.id.title_View).visibility  = View.GONE
            dialog.view.findViewById<AppCompatTextView>(R.id.descriptionView).visibility = View.GONE
            dialog.view.findViewById<AppCompatImageView>(R.id.otherImageView).visibility = View.GONE
            dialog.view.findViewById<ThemeTextView>(R.id.middleButton).text = context.getString(R.string.TXT_Store_EasyParcel_Setting_Success_Message)
            // Disabled so the blue heading text reacts to no taps.
            dialog.view.findViewById<ThemeTextView>(R.id.middleButton).isEnabled = false
            dialog.view.findViewById<ThemeTextView>(R.id.okButton).visibility = View.GONE
            dialog.view.findViewById<ThemeTextView>(R.id.okButton).isEnabled = false
            dialog.view.findViewById<ThemeTextView>(R.id.middleButton).setTextColor(
                ContextCompat.getColor(context, R.color.COLOR_Text_Blue))
            dialog.view.findViewById<AppCompatTextView>(R.id.bottomDesc).text = context.getString(R.string.TXT_Store_EasyParcel_Setting_Success_Description)
            // The cast assumes otherButton sits in a LinearLayout in dialog_common_info; another
            // parent type would throw ClassCastException. The margin is edited on the view's own
            // params object before the dialog is shown, so it applies at first layout without
            // setLayoutParams.
            val params: LinearLayout.LayoutParams = dialog.view.findViewById<ThemeTextView>(R.id.otherButton).layoutParams as LinearLayout.LayoutParams
            params.topMargin = ScreenSizeUtil.shared.dpToPx(40)
            dialog.view.findViewById<ThemeTextView>(R.id.otherButton).text = context.getString(R.string.TXT_APP_Ok)
            dialog.setCanceledOnTouchOutside(false)
            dialog.view.findViewById<ThemeTextView>(R.id.otherButton).setBackgroundResource(R.drawable.btn_green_small_circle)
            dialog.view.findViewById<ThemeTextView>(R.id.otherButton).setTextColor(ContextCompat.getColor(context, R.color.COLOR_White))
            dialog.view.findViewById<ThemeTextView>(R.id.otherButton).setOnClickListener {
                // The callback runs without dismissing, so a null callback leaves this button
                // doing nothing.
                callBack?.invoke(SettingEasyParcelActionType.Done)
            }

            return dialog
        }

        /**
         * Same arrangement as the first overload, but the heading and description come from the
         * caller's string resources and the button carries a campaign-success title. Both cancel
         * paths are off, so Back and outside taps cannot close it.
         */
        fun create(
            context: Context,
            titleRes: Int,
            descriptionRes: Int,
            callBack: ((SettingEasyParcelActionType) -> Unit)? = null
        ): MaterialDialog {
            val dialog = MaterialDialog.Builder(context).customView(R.layout.dialog_common_info, false).build()
            dialog.view.findViewById<AppCompatImageView>(R.id.imageView).setImageResource(R.drawable.icon_setting_success)
            dialog.view.findViewById<AppCompatImageView>(R.id.middle_imageView).visibility = View.GONE
            dialog.view.findViewById<AppCompatTextView>(R.id.title_View).visibility  = View.GONE
            dialog.view.findViewById<AppCompatTextView>(R.id.descriptionView).visibility = View.GONE
            dialog.view.findViewById<AppCompatImageView>(R.id.otherImageView).visibility = View.GONE
            dialog.view.findViewById<ThemeTextView>(R.id.middleButton).text = context.getString(titleRes)
            dialog.view.findViewById<ThemeTextView>(R.id.middleButton).isEnabled = false
            dialog.view.findViewById<ThemeTextView>(R.id.okButton).visibility = View.GONE
            dialog.view.findViewById<ThemeTextView>(R.id.okButton).isEnabled = false
            dialog.view.findViewById<ThemeTextView>(R.id.middleButton).setTextColor(
                ContextCompat.getColor(context, R.color.COLOR_Text_Blue))
            dialog.view.findViewById<AppCompatTextView>(R.id.bottomDesc).text = context.getString(descriptionRes)
            val params: LinearLayout.LayoutParams = dialog.view.findViewById<ThemeTextView>(R.id.otherButton).layoutParams as LinearLayout.LayoutParams
            params.topMargin = ScreenSizeUtil.shared.dpToPx(40)
            dialog.view.findViewById<ThemeTextView>(R.id.otherButton).text = context.getString(R.string.TXT_Promotion_Campaign_Create_Success_Button_Title)
            dialog.setCanceledOnTouchOutside(false)
            dialog.setCancelable(false)
            dialog.view.findViewById<ThemeTextView>(R.id.otherButton).setBackgroundResource(R.drawable.btn_green_small_circle)
            dialog.view.findViewById<ThemeTextView>(R.id.otherButton).setTextColor(ContextCompat.getColor(context, R.color.COLOR_White))
            dialog.view.findViewById<ThemeTextView>(R.id.otherButton).setOnClickListener {
                callBack?.invoke(SettingEasyParcelActionType.Done)
            }

            return dialog
        }

        /**
         * Puts the caller's heading and description in title_View and descriptionView and reports
         * Done from okButton. hasShare has a default yet comes before the required shareButtonRes,
         * so positional callers must pass it; only named arguments let it be omitted.
         */
        fun create(context: Context,
                   titleRes: Int, descriptionRes: Int, hasShare: Boolean = true, shareButtonRes: Int,
                   callBack: ((SettingEasyParcelActionType) -> Unit)? = null
        ): MaterialDialog {
            val dialog = MaterialDialog.Builder(context).customView(R.layout.dialog_common_info, false).build()
            dialog.view.findViewById<AppCompatImageView>(R.id.imageView).setImageResource(R.drawable.icon_setting_success)
            dialog.view.findViewById<AppCompatImageView>(R.id.middle_imageView).visibility = View.GONE
            dialog.view.findViewById<AppCompatTextView>(R.id.title_View).text  = context.getString(titleRes)
            dialog.view.findViewById<AppCompatTextView>(R.id.descriptionView).setText(descriptionRes)
            dialog.view.findViewById<AppCompatImageView>(R.id.otherImageView).visibility = View.GONE
            dialog.view.findViewById<ThemeTextView>(R.id.middleButton).visibility  = View.GONE
            dialog.view.findViewById<CustomizedTextView>(R.id.shareView).visibility = View.VISIBLE
            dialog.view.findViewById<ThemeTextView>(R.id.otherButton).visibility = View.GONE
            dialog.view.findViewById<CustomizedTextView>(R.id.shareView).visibility = View.GONE
            // shareView ends up hidden unless hasShare is true, and only then is shareButtonRes
            // read; for example, hasShare = false with any resource id leaves the share view GONE
            // and its text unset.
            if (hasShare) {
                // Same LinearLayout cast as the other overloads, here giving the share view 40dp
                // above and 20dp below.
                val params: LinearLayout.LayoutParams = dialog.view.findViewById<CustomizedTextView>(R.id.shareView).layoutParams as LinearLayout.LayoutParams
                params.topMargin = ScreenSizeUtil.shared.dpToPx(40)
                params.bottomMargin = ScreenSizeUtil.shared.dpToPx(20)
                dialog.view.findViewById<CustomizedTextView>(R.id.shareView).text = context.getString(shareButtonRes)
                dialog.view.findViewById<CustomizedTextView>(R.id.shareView).visibility = View.VISIBLE
            }
            // okButton's visibility is not set in this overload, so it shows as the layout defines
            // it.
            dialog.view.findViewById<ThemeTextView>(R.id.okButton).text = context.getString(R.string.TXT_Promotion_Campaign_Create_Success_Button_Title)
            dialog.setCanceledOnTouchOutside(false)
            dialog.setCancelable(false)
            dialog.view.findViewById<AppCompatTextView>(R.id.bottomDesc).visibility = View.GONE
            dialog.view.findViewById<ThemeTextView>(R.id.otherButton).visibility = View.GONE
            dialog.view.findViewById<ThemeTextView>(R.id.okButton).setOnClickListener {
                callBack?.invoke(SettingEasyParcelActionType.Done)
            }

            // Attached even when the share view is hidden; Cancel is the only value this overload
            // reports apart from okButton's Done, so callers read it as a share tap.
            dialog.view.findViewById<CustomizedTextView>(R.id.shareView).setOnClickListener {
                callBack?.invoke(SettingEasyParcelActionType.Cancel)
            }
            return dialog
        }
    }
}
