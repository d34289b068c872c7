/*
 * Builds a dialog holding a CategoryInputView from dialog_create_category but does not show it. A
 * non-empty title becomes the input's label and a non-empty hint replaces its hint; empty
 * arguments keep the layout's own values.
 */
package com.garmerel.boutir.activity.product.category.widget

import android.content.Context

import com.afollestad.materialdialogs.MaterialDialog
import com.garmerel.boutir.R

class CreateCategoryView {
    companion object {
        fun create(context: Context, title: String = "", inputHint: String = ""): MaterialDialog {
            return MaterialDialog.Builder(context)
                .customView(R.layout.dialog_create_category, false).build().also {
                    if (title.isNotEmpty()) {
                        it.view.findViewById<CategoryInputView>(R.id.categoryInputView)
                            .setName(title)
                    }
                    if (inputHint.isNotEmpty()) {
                        it.view.findViewById<CategoryInputView>(R.id.categoryInputView)
                            .setHint(inputHint)
                    }
                }
        }
    }
}
