/*
 * Builds informational MaterialDialog instances from custom layouts, filling views by id and
 * returning the dialog without showing it, so callers must call show() themselves. Two factories
 * share the tier-info layout, with an optional top image and an optional title. The third uses the
 * common-info layout, hides most of its views and leaves only a title, an image and a done button.
 * In every factory, the button dismisses the dialog.
 */
package com.garmerel.boutir.activity.store.TierSetting.Dialog

import android.content.Context
import android.view.Gravity
import android.view.View
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.afollestad.materialdialogs.MaterialDialog
import com.bumptech.glide.Glide
import com.garmerel.boutir.R
import com.garmerel.boutir.widget.theme.ThemeButton
import com.garmerel.boutir.widget.theme.ThemeTextView

class TierCommonDialog {

    companion object {
        /**
         * Produces the untitled variant: the title view is always hidden. For example, create(ctx,
         * descriptionId = R.string.x) keeps imageId at -1, so the top image is GONE and only the
         * description and done button show.
         */
        fun create(context: Context, @DrawableRes imageId: Int = -1, @StringRes descriptionId: Int, callBack: (() -> Unit)? = null): MaterialDialog {
            val dialog = MaterialDialog.Builder(context)
                .customView(R.layout.dialog_tier_info, false)
                .build()

            // -1 is the sentinel for no image; any other value goes straight to setImageResource,
            // so it must be a valid drawable id.
            if (imageId != -1) {
                dialog.view.findViewById<AppCompatImageView>(R.id.topImageView).visibility = View.VISIBLE
                dialog.view.findViewById<AppCompatImageView>(R.id.topImageView).setImageResource(imageId)
            } else {
                dialog.view.findViewById<AppCompatImageView>(R.id.topImageView).visibility = View.GONE
            }
            dialog.view.findViewById<AppCompatTextView>(R.id.titleTextView).visibility = View.GONE
            dialog.view.findViewById<AppCompatTextView>(R.id.descriptionTextView).text = context.getString(descriptionId)
            // Dismiss runs before the callback. A null callback only closes the dialog.
            dialog.view.findViewById<ThemeButton>(R.id.doneButton).setOnClickListener {
                dialog.dismiss()
                callBack?.invoke()
            }

            return dialog
        }

        // with title
        fun create(context: Context, @DrawableRes imageId: Int = -1, @StringRes titleId: Int, @StringRes descriptionId: Int, callBack: (() -> Unit)? = null): MaterialDialog {
            // Same steps as the untitled factory, except the title text is set and the title view
            // keeps the visibility the layout gives it.
            val dialog = MaterialDialog.Builder(context)
                .customView(R.layout.dialog_tier_info, false)
                .build()

            if (imageId != -1) {
                dialog.view.findViewById<AppCompatImageView>(R.id.topImageView).visibility = View.VISIBLE
                dialog.view.findViewById<AppCompatImageView>(R.id.topImageView).setImageResource(imageId)
            } else {
                dialog.view.findViewById<AppCompatImageView>(R.id.topImageView).visibility = View.GONE
            }
            dialog.view.findViewById<AppCompatTextView>(R.id.titleTextView).text = context.getString(titleId)
            dialog.view.findViewById<AppCompatTextView>(R.id.descriptionTextView).text = context.getString(descriptionId)

            dialog.view.findViewById<ThemeButton>(R.id.doneButton).setOnClickListener {
                dialog.dismiss()
                callBack?.invoke()
            }

            return dialog
        }

        /**
         * Parameters come title first, then image, which is the reverse of the other two
         * factories.
         */
        fun create(context: Context, @StringRes titleId: Int, @DrawableRes imageId: Int): MaterialDialog {
            val dialog = MaterialDialog.Builder(context)
                .customView(R.layout.dialog_common_info, false)
                .build()

            // Hides the optional parts of the shared layout so only title_View, otherImageView and
            // okButton stay visible.
            dialog.view.findViewById<AppCompatImageView>(R.id.imageView).visibility = View.GONE
            dialog.view.findViewById<AppCompatImageView>(R.id.middle_imageView).visibility = View.GONE
            dialog.view.findViewById<AppCompatTextView>(R.id.descriptionView).visibility = View.GONE
            dialog.view.findViewById<ThemeTextView>(R.id.middleButton).visibility = View.GONE

            dialog.view.findViewById<AppCompatTextView>(R.id.bottomDesc).visibility = View.GONE
            dialog.view.findViewById<ThemeTextView>(R.id.otherButton).visibility = View.GONE

            dialog.view.findViewById<AppCompatTextView>(R.id.title_View).text = context.getString(titleId)
            dialog.view.findViewById<AppCompatTextView>(R.id.title_View).gravity = Gravity.CENTER

            // The image is loaded through Glide into otherImageView rather than set with
            // setImageResource.
            Glide.with(context).load(imageId).into(dialog.view.findViewById<AppCompatImageView>(R.id.otherImageView))

            dialog.view.findViewById<ThemeTextView>(R.id.okButton).text = context.getString(R.string.TXT_APP_Done)
            // No callback is offered here, so a tap only dismisses the dialog.
            dialog.view.findViewById<ThemeTextView>(R.id.okButton).setOnClickListener {
                dialog.dismiss()
            }

            return dialog
        }
    }

}
