/*
 * Builds a read-only iPay88 credit card info dialog by reusing the Stripe info layout and
 * replacing its images and texts. create returns it unshown, with a single Close button in the
 * theme primary colour.
 */
package com.garmerel.boutir.activity.store.deliveryPayment.dialog

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.garmerel.boutir.R
import com.garmerel.boutir.utils.ColorUtils

class IPay88InfoDialog {

    companion object {
        fun create(content: Context): MaterialDialog {
            val dialog = MaterialDialog.Builder(content)
                    .positiveText(R.string.TXT_APP_Close)
                    .positiveColor(ColorUtils.shared.queryThemePrimaryColor(content))
                    .customView(R.layout.dialog_delivery_stripe_info, false)
                    .build()

            dialog.view.findViewById<ImageView>(R.id.imageView).setImageResource(R.drawable.ic_ipay_88)
            // The title goes into MaterialDialog's own title view, not into a view of the custom
            // layout.
            dialog.titleView.setText(R.string.TXT_STORE_Payment_iPay88_Credit_Card)
            dialog.view.findViewById<ImageView>(R.id.middleImageView).setImageResource(R.drawable.ipay_88_credit_cards)
            dialog.view.findViewById<TextView>(R.id.subtitleView).setText(R.string.TXT_STORE_iPay88_Info_SubTitle)
            // GONE takes the reused layout's lower image row out of the layout entirely, instead
            // of leaving an empty gap.
            dialog.view.findViewById<LinearLayout>(R.id.lowerImageView).visibility = View.GONE
            dialog.view.findViewById<TextView>(R.id.descriptionView).text = content.getString(R.string.TXT_STORE_iPay88_Hint)

            return dialog
        }
    }
}
