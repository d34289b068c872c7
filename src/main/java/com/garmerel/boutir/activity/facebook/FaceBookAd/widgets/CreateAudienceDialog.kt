/*
 * Builds an audience-creation dialog without showing it. Its input view is filled with the given
 * text and limited by setMaxCount(11). No click listeners or cancel settings are attached here.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd.widgets

import android.content.Context
import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.product.category.widget.CategoryInputView
import com.garmerel.boutir.widget.theme.ThemeTextView

object CreateAudienceDialog {

    fun create(
        context: Context,
        inputText: String,
        showCoverButton : Boolean = true,
    ): MaterialDialog {
        val dialog = MaterialDialog.Builder(context)
            .customView(R.layout.dialog_create_audience, false)
            .build()

        dialog.view.findViewById<CategoryInputView>(R.id.inputView).apply {
            setText(inputText)
            setMaxCount(11)
        }
        dialog.view.findViewById<ThemeTextView>(R.id.orView).run {
            // When showCoverButton is true, both orView and coverButton are hidden; when it is
            // false, both are shown. With the default value, they stay hidden.
            visibility = if (showCoverButton) View.GONE else View.VISIBLE
        }
        dialog.view.findViewById<ThemeTextView>(R.id.coverButton).run {
            visibility = if (showCoverButton) View.GONE else View.VISIBLE
        }

        return dialog
    }

}
