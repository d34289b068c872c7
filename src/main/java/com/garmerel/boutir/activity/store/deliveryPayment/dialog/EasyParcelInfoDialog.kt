/*
 * Builds information pop-ups for delivery and payment providers on the shared dialog_common_info
 * layout. Each factory builds a MaterialDialog around that layout, sets a provider logo and
 * description string, hides the slots it leaves unused, and attaches click handlers that dismiss
 * the dialog. Only the EasyParcel and FPS factories take a callback, which reports Done or Cancel
 * as a SettingEasyParcelActionType; the rest just close. Dialogs are returned without being shown,
 * so callers call show() themselves.
 */
package com.garmerel.boutir.activity.store.deliveryPayment.dialog

import android.content.Context
import android.text.util.Linkify
import android.view.View

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView

import com.afollestad.materialdialogs.MaterialDialog
import com.garmerel.boutir.R
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.widget.theme.ThemeTextView

/**
 * Holds no state of its own; every factory sits in the companion object, so callers use the class
 * name without creating an instance.
 */
class EasyParcelInfoDialog {

    companion object {
        /**
         * With hasAccount true, the default, the only visible button reads OK and just closes the
         * dialog without calling back. With hasAccount false, that button is relabelled as a
         * register action and reports Done, and otherButton appears and reports Cancel.
         */
        fun create(context: Context, hasAccount: Boolean = true, callBack: ((SettingEasyParcelActionType) -> Unit)? = null): MaterialDialog {
            val dialog = MaterialDialog.Builder(context)
                .customView(R.layout.dialog_common_info, false)
                .build()

            // All lookups use ids from dialog_common_info, the layout passed to customView above,
            // so every factory in this file depends on that layout keeping these ids.
            dialog.view.findViewById<AppCompatImageView>(R.id.imageView).setImageResource(R.drawable.icon_easyparcel_logo)
            dialog.view.findViewById<AppCompatTextView>(R.id.title_View).visibility = View.GONE
            dialog.view.findViewById<AppCompatImageView>(R.id.middle_imageView).visibility = View.GONE
            dialog.view.findViewById<AppCompatTextView>(R.id.descriptionView).text = context.getString(R.string.TXT_Store_Delivery_EasyParcel_Desription)
            dialog.view.findViewById<ThemeTextView>(R.id.middleButton).visibility = View.GONE
            dialog.view.findViewById<ThemeTextView>(R.id.okButton).text = context.getString(R.string.TXT_APP_Ok)
            dialog.view.findViewById<AppCompatTextView>(R.id.bottomDesc).visibility = View.GONE
            dialog.view.findViewById<ThemeTextView>(R.id.otherButton).visibility = View.GONE
            // Runs after the defaults above, so its label replaces the OK text; otherButton only
            // gets a listener here because it stays hidden when an account exists.
            if (!hasAccount) {
                dialog.view.findViewById<ThemeTextView>(R.id.okButton).text = context.getString(R.string.TXT_STORE_Payment_Alipay_Register)
                dialog.view.findViewById<ThemeTextView>(R.id.otherButton).visibility = View.VISIBLE
                dialog.view.findViewById<ThemeTextView>(R.id.otherButton).setOnClickListener {
                    // Dismissing first means the callback runs with this dialog already closed.
                    dialog.dismiss()
                    callBack?.invoke(SettingEasyParcelActionType.Cancel)
                }
            }

            // Attached in both cases; hasAccount is captured from the parameter, so with an
            // account a tap only dismisses.
            dialog.view.findViewById<ThemeTextView>(R.id.okButton).setOnClickListener {
                dialog.dismiss()
                if (!hasAccount) {
                    callBack?.invoke(SettingEasyParcelActionType.Done)
                }
            }

            return dialog
        }

        /**
         * The middleButton is the action here, labelled with a click hint and reporting Done;
         * okButton is hidden and otherButton becomes a plain OK that only dismisses, so this
         * dialog never reports Cancel.
         */
        fun createFPSInfoDialog(context: Context, callBack: ((SettingEasyParcelActionType) -> Unit)? = null): MaterialDialog {
            val dialog = MaterialDialog.Builder(context)
                .customView(R.layout.dialog_common_info, false)
                .build()

            dialog.view.findViewById<AppCompatImageView>(R.id.imageView).setImageResource(R.drawable.icon_fps_hsbc_logos)
            dialog.view.findViewById<AppCompatTextView>(R.id.title_View).visibility = View.GONE
            dialog.view.findViewById<AppCompatImageView>(R.id.middle_imageView).visibility = View.GONE
            dialog.view.findViewById<AppCompatTextView>(R.id.descriptionView).text = context.getString(R.string.TXT_STORE_Payment_Accept_FPS_Description)
            dialog.view.findViewById<AppCompatImageView>(R.id.otherImageView).visibility = View.GONE
            dialog.view.findViewById<ThemeTextView>(R.id.middleButton).text = context.getString(R.string.TXT_STORE_Delivery_hoplocker_hint_click)
            // With okButton gone, middleButton and otherButton are the only buttons left in this
            // dialog.
            dialog.view.findViewById<ThemeTextView>(R.id.okButton).visibility = View.GONE
            dialog.view.findViewById<AppCompatTextView>(R.id.bottomDesc).visibility = View.GONE
            dialog.view.findViewById<ThemeTextView>(R.id.otherButton).text = context.getString(R.string.TXT_APP_Ok)
            // The textSize property calls setTextSize(float), which takes scaled pixels, so 18f
            // gives 18sp text that follows the user's font scale.
            dialog.view.findViewById<ThemeTextView>(R.id.otherButton).textSize = 18f
            dialog.view.findViewById<ThemeTextView>(R.id.otherButton).setTextColor(ColorUtils.shared.queryMainBlueTextColor(context))

            // Reports Done before dismissing, the reverse of create, so the callback runs while
            // this dialog is still showing.
            dialog.view.findViewById<ThemeTextView>(R.id.middleButton).setOnClickListener {
                callBack?.invoke(SettingEasyParcelActionType.Done)
                dialog.dismiss()
            }

            dialog.view.findViewById<ThemeTextView>(R.id.otherButton).setOnClickListener {
                dialog.dismiss()
            }
            return dialog
        }

        /**
         * Information only: a logo, a description with clickable web links, and one blue OK button
         * that dismisses; it takes no callback.
         */
        fun createOctopusInfoDialog(context: Context): MaterialDialog {
            val dialog = MaterialDialog.Builder(context)
                .customView(R.layout.dialog_common_info, false)
                .build()

            dialog.view.findViewById<AppCompatImageView>(R.id.imageView).setImageResource(R.drawable.octopus)
            dialog.view.findViewById<AppCompatTextView>(R.id.title_View).visibility = View.GONE
            dialog.view.findViewById<AppCompatImageView>(R.id.middle_imageView).visibility = View.GONE
            dialog.view.findViewById<AppCompatTextView>(R.id.descriptionView).text = context.getString(R.string.TXT_Store_Payment_Accept_Octopus_Description)
            // Linkify scans the text already in the view, so it must follow the text assignment;
            // setting the text again afterwards would drop the links. WEB_URLS limits it to web
            // addresses and leaves phone numbers and emails plain.
            Linkify.addLinks(dialog.view.findViewById<AppCompatTextView>(R.id.descriptionView), Linkify.WEB_URLS)
            dialog.view.findViewById<AppCompatImageView>(R.id.otherImageView).visibility = View.GONE
            dialog.view.findViewById<ThemeTextView>(R.id.middleButton).visibility = View.GONE
            dialog.view.findViewById<ThemeTextView>(R.id.okButton).visibility = View.GONE
            dialog.view.findViewById<AppCompatTextView>(R.id.bottomDesc).visibility = View.GONE
            dialog.view.findViewById<ThemeTextView>(R.id.otherButton).text = context.getString(R.string.TXT_APP_Ok)
            dialog.view.findViewById<ThemeTextView>(R.id.otherButton).textSize = 18f
            dialog.view.findViewById<ThemeTextView>(R.id.otherButton).setTextColor(ColorUtils.shared.queryMainBlueTextColor(context))
            dialog.view.findViewById<ThemeTextView>(R.id.otherButton).setOnClickListener {
                dialog.dismiss()
            }
            return dialog
        }

        /**
         * Unlike the other factories, keeps title_View and middle_imageView in use, filling them
         * with a payment heading and a detail image beneath the logo; their visibility comes from
         * the layout because it is not set here.
         */
        fun createYedInfoDialog(context: Context): MaterialDialog {

            val dialog = MaterialDialog.Builder(context)
                .customView(R.layout.dialog_common_info, false)
                .build()

            dialog.view.findViewById<AppCompatImageView>(R.id.imageView).setImageResource(R.drawable.icon_yedpay)
            dialog.view.findViewById<AppCompatTextView>(R.id.title_View).text = context.getString(R.string.TXT_STORE_Payment)
            dialog.view.findViewById<AppCompatImageView>(R.id.middle_imageView).setImageResource(R.drawable.icon_yedpay_detail)
            dialog.view.findViewById<AppCompatTextView>(R.id.descriptionView).text = context.getString(R.string.TXT_Store_Payment_Accept_Yedpay_Description)
            // Same ordering need as the Octopus dialog: links are added only after the description
            // text is in place.
            Linkify.addLinks(dialog.view.findViewById<AppCompatTextView>(R.id.descriptionView), Linkify.WEB_URLS)
            dialog.view.findViewById<AppCompatImageView>(R.id.otherImageView).visibility = View.GONE
            dialog.view.findViewById<ThemeTextView>(R.id.middleButton).visibility = View.GONE
            dialog.view.findViewById<ThemeTextView>(R.id.okButton).visibility = View.GONE
            dialog.view.findViewById<AppCompatTextView>(R.id.bottomDesc).visibility = View.GONE
            dialog.view.findViewById<ThemeTextView>(R.id.otherButton).text = context.getString(R.string.TXT_APP_Ok)
            dialog.view.findViewById<ThemeTextView>(R.id.otherButton).textSize = 18f
            dialog.view.findViewById<ThemeTextView>(R.id.otherButton).setTextColor(ColorUtils.shared.queryMainBlueTextColor(context))

            dialog.view.findViewById<ThemeTextView>(R.id.otherButton).setOnClickListener {
                dialog.dismiss()
            }
            return dialog
        }

        /**
         * Shows only the logo and description with a single blue OK button that dismisses; nothing
         * is reported back.
         */
        fun createAtoMeInfoDialog(context: Context): MaterialDialog {

            val dialog = MaterialDialog.Builder(context)
                .customView(R.layout.dialog_common_info, false)
                .build()

            dialog.view.findViewById<AppCompatImageView>(R.id.imageView).setImageResource(R.drawable.ic_icon_atome_dialog)
            dialog.view.findViewById<AppCompatTextView>(R.id.title_View).visibility = View.GONE
            dialog.view.findViewById<AppCompatImageView>(R.id.middle_imageView).visibility = View.GONE
            dialog.view.findViewById<AppCompatTextView>(R.id.descriptionView).text = context.getString(R.string.TXT_Store_Payment_Atome_Hint_Desc)
            dialog.view.findViewById<AppCompatImageView>(R.id.otherImageView).visibility = View.GONE
            dialog.view.findViewById<ThemeTextView>(R.id.middleButton).visibility = View.GONE
            dialog.view.findViewById<ThemeTextView>(R.id.okButton).visibility = View.GONE
            dialog.view.findViewById<AppCompatTextView>(R.id.bottomDesc).visibility = View.GONE
            dialog.view.findViewById<ThemeTextView>(R.id.otherButton).text = context.getString(R.string.TXT_APP_Ok)
            dialog.view.findViewById<ThemeTextView>(R.id.otherButton).textSize = 18f
            dialog.view.findViewById<ThemeTextView>(R.id.otherButton).setTextColor(ColorUtils.shared.queryMainBlueTextColor(context))

            dialog.view.findViewById<ThemeTextView>(R.id.otherButton).setOnClickListener {
                dialog.dismiss()
            }
            return dialog
        }

        /**
         * Adds a payment image in middle_imageView and labels its single button Done instead of
         * OK, though a tap still only dismisses and reports nothing.
         */
        fun createXenditInfoDialog(context: Context): MaterialDialog {

            val dialog = MaterialDialog.Builder(context)
                .customView(R.layout.dialog_common_info, false)
                .build()

            dialog.view.findViewById<AppCompatImageView>(R.id.imageView).setImageResource(R.drawable.ic_xendit_logo)
            dialog.view.findViewById<AppCompatTextView>(R.id.title_View).visibility = View.GONE
            dialog.view.findViewById<AppCompatImageView>(R.id.middle_imageView).setImageResource(R.drawable.ic_xendit_payment)
            dialog.view.findViewById<AppCompatTextView>(R.id.descriptionView).text = context.getString(R.string.TXT_Store_Payment_Xendit_Info_Desc)
            dialog.view.findViewById<AppCompatImageView>(R.id.otherImageView).visibility = View.GONE
            dialog.view.findViewById<ThemeTextView>(R.id.middleButton).visibility = View.GONE
            dialog.view.findViewById<ThemeTextView>(R.id.okButton).visibility = View.GONE
            dialog.view.findViewById<AppCompatTextView>(R.id.bottomDesc).visibility = View.GONE
            dialog.view.findViewById<ThemeTextView>(R.id.otherButton).text = context.getString(R.string.TXT_APP_Done)
            dialog.view.findViewById<ThemeTextView>(R.id.otherButton).textSize = 18f
            dialog.view.findViewById<ThemeTextView>(R.id.otherButton).setTextColor(ColorUtils.shared.queryMainBlueTextColor(context))

            dialog.view.findViewById<ThemeTextView>(R.id.otherButton).setOnClickListener {
                dialog.dismiss()
            }
            return dialog
        }
    }

}
