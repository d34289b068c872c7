/*
 * Builds warning popups on one shared info-dialog layout. Each factory inflates that layout
 * through MaterialDialog with a custom view, hides the slots it does not use, fills the title,
 * description and buttons, and returns the dialog without showing it, so the caller must call
 * show(). The confirm button always dismisses first and then runs the optional callback; the
 * secondary button only dismisses, or is hidden. Every view lookup is force-unwrapped, so the
 * layout must contain each id or creation throws.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd.dialog

import android.content.Context
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.afollestad.materialdialogs.MaterialDialog
import com.garmerel.boutir.R
import com.garmerel.boutir.widget.theme.ThemeTextView

/**
 * Holds no state; each call builds an independent dialog, so factories can be called any number of
 * times.
 */
object FBAdRejectedPopupDialog {

    /**
     * titleRes and okButtonRes are string resource ids resolved through the context, while
     * reviewContent is shown verbatim; showOtherButton decides whether a dismiss-only secondary
     * button appears.
     */
    fun create(
        context: Context,
        titleRes: Int,
        reviewContent:String,
        okButtonRes:Int,
        showOtherButton: Boolean,
        callBack: (() -> Unit)? = null
    ): MaterialDialog {
        // The false argument keeps the custom view out of a scroll wrapper, and build() creates
        // the dialog without displaying it.
        val dialog = MaterialDialog.Builder(context)
            .customView(R.layout.dialog_common_info, false)
            .build()

        dialog.view.findViewById<AppCompatImageView>(R.id.imageView)!!.let {
            it.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.warning_icon))
        }

        dialog.view.findViewById<AppCompatTextView>(R.id.title_View)!!.let {
            it.text = context.getString(titleRes)
        }

        // The layout's middle image, second image, middle button and bottom description are hidden
        // with GONE, so they also take no space.
        dialog.view.findViewById<AppCompatImageView>(R.id.middle_imageView)!!.visibility = View.GONE

        dialog.view.findViewById<AppCompatTextView>(R.id.descriptionView)!!.let {
            it.text = reviewContent
        }

        dialog.view.findViewById<AppCompatImageView>(R.id.otherImageView)!!.visibility = View.GONE

        dialog.view.findViewById<ThemeTextView>(R.id.middleButton)!!.visibility = View.GONE

        dialog.view.findViewById<ThemeTextView>(R.id.okButton)!!.let {
            it.text = context.getString(okButtonRes)
        }
        dialog.view.findViewById<ThemeTextView>(R.id.okButton)!!.background = ContextCompat.getDrawable(context, R.drawable.btn_green_182)
        // Dismissal happens before the callback, so the callback runs with this dialog already
        // closing; with a null callback the button only closes the dialog.
        dialog.view.findViewById<ThemeTextView>(R.id.okButton)!!.setOnClickListener {
            dialog.dismiss()
            callBack?.invoke()
        }

        dialog.view.findViewById<AppCompatTextView>(R.id.bottomDesc)!!.visibility = View.GONE

        // With true, the secondary button becomes a blue-text "later" button that only dismisses;
        // with false it is set to GONE and never gets a listener.
        if (showOtherButton) {
            dialog.view.findViewById<ThemeTextView>(R.id.otherButton)!!.let {
                it.text = context.getString(R.string.TXT_APP_Later)
            }
            dialog.view.findViewById<ThemeTextView>(R.id.otherButton)!!.let {
                it.setTextColor(ContextCompat.getColor(context, R.color.COLOR_Text_Blue))
            }
            dialog.view.findViewById<ThemeTextView>(R.id.otherButton)!!.setOnClickListener { dialog.dismiss() }
        } else {
            dialog.view.findViewById<ThemeTextView>(R.id.otherButton)!!.visibility = View.GONE
        }
        return dialog
    }

    /**
     * Uses fixed disconnect title, description and button texts, and always shows a blue cancel
     * button next to the confirm button.
     */
    fun createDisconnectFB(
        context: Context,
        callBack: (() -> Unit)? = null
    ): MaterialDialog {
        val dialog = MaterialDialog.Builder(context)
            .customView(R.layout.dialog_common_info, false)
            .build()

        dialog.view.findViewById<AppCompatImageView>(R.id.imageView)!!.let {
            it.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.warning_icon))
        }

        dialog.view.findViewById<AppCompatTextView>(R.id.title_View)!!.let {
            it.text = context.getString(R.string.TXT_HomePage_FBE_Disconnect_Facebook_Title)
        }

        dialog.view.findViewById<AppCompatImageView>(R.id.middle_imageView)!!.visibility = View.GONE

        dialog.view.findViewById<AppCompatTextView>(R.id.descriptionView)!!.let {
            it.text = context.getString(R.string.TXT_HomePage_FBE_Disconnect_Facebook_Desc)
        }

        dialog.view.findViewById<AppCompatImageView>(R.id.otherImageView)!!.visibility = View.GONE

        dialog.view.findViewById<ThemeTextView>(R.id.middleButton)!!.visibility = View.GONE

        dialog.view.findViewById<ThemeTextView>(R.id.okButton)!!.let {
            it.text = context.getString(R.string.TXT_HomePage_FBE_Disconnect_Button_Title)
        }
        // A colour resource is set as the whole background, replacing any drawable shape; create
        // uses a drawable instead.
        dialog.view.findViewById<ThemeTextView>(R.id.okButton)!!.setBackgroundResource(R.color.holo_red_dark)
        dialog.view.findViewById<ThemeTextView>(R.id.okButton)!!.setOnClickListener {
            dialog.dismiss()
            callBack?.invoke()
        }

        dialog.view.findViewById<AppCompatTextView>(R.id.bottomDesc)!!.visibility = View.GONE

        dialog.view.findViewById<ThemeTextView>(R.id.otherButton)!!.let {
            it.text = context.getString(R.string.TXT_APP_Cancel)
        }
        dialog.view.findViewById<ThemeTextView>(R.id.otherButton)!!.let {
            it.setTextColor(ContextCompat.getColor(context, R.color.COLOR_Text_Blue))
        }
        dialog.view.findViewById<ThemeTextView>(R.id.otherButton)!!.setOnClickListener { dialog.dismiss() }
        return dialog
    }

    /**
     * Unlike create, title and content are plain strings, okButtonRes is the confirm button's
     * background resource, and okButton is its label's string id. Calling with only context,
     * title, content and a background therefore labels the button with the disconnect text.
     */
    fun createEditFBEWarningDialog(
        context: Context,
        title: String,
        content: String,
        okButtonRes: Int,
        okButton: Int = R.string.TXT_HomePage_FBE_Disconnect_Button_Title,
        callBack: (() -> Unit)? = null
    ): MaterialDialog {
        val dialog = MaterialDialog.Builder(context)
            .customView(R.layout.dialog_common_info, false)
            .build()

        dialog.view.findViewById<AppCompatImageView>(R.id.imageView)!!.let {
            it.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.warning_icon))
        }

        dialog.view.findViewById<AppCompatTextView>(R.id.title_View)!!.let {
            it.text = title
        }

        dialog.view.findViewById<AppCompatImageView>(R.id.middle_imageView)!!.visibility = View.GONE

        dialog.view.findViewById<AppCompatTextView>(R.id.descriptionView)!!.let {
            it.text = content
        }

        dialog.view.findViewById<AppCompatImageView>(R.id.otherImageView)!!.visibility = View.GONE

        dialog.view.findViewById<ThemeTextView>(R.id.middleButton)!!.visibility = View.GONE

        dialog.view.findViewById<ThemeTextView>(R.id.okButton)!!.let {
            it.text = context.getString(okButton)
        }
        // Whatever resource id arrives here becomes the button background, so it must name a
        // drawable or a colour.
        dialog.view.findViewById<ThemeTextView>(R.id.okButton)!!.setBackgroundResource(okButtonRes)
        dialog.view.findViewById<ThemeTextView>(R.id.okButton)!!.setOnClickListener {
            dialog.dismiss()
            callBack?.invoke()
        }

        dialog.view.findViewById<AppCompatTextView>(R.id.bottomDesc)!!.visibility = View.GONE

        // As in createDisconnectFB, the cancel button is always visible and only dismisses, so the
        // callback never runs on cancel.
        dialog.view.findViewById<ThemeTextView>(R.id.otherButton)!!.let {
            it.text = context.getString(R.string.TXT_APP_Cancel)
        }
        dialog.view.findViewById<ThemeTextView>(R.id.otherButton)!!.let {
            it.setTextColor(ContextCompat.getColor(context, R.color.COLOR_Text_Blue))
        }
        dialog.view.findViewById<ThemeTextView>(R.id.otherButton)!!.setOnClickListener { dialog.dismiss() }
        return dialog
    }

}
