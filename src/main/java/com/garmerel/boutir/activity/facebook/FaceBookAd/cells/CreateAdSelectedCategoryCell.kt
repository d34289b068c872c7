/*
 * Binds a row that shows how many items are selected, given either a CategoryTreeModel or a plain
 * Int count. A category fills the subtitle with its published count and the right-hand text with
 * its name. An Int fills only the subtitle. The owner sets isHiddenChangeProduct and
 * changeProductCallback, and tapping the right-hand text calls that callback.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd.cells

import android.content.Context
import android.view.View

import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.product.category.models.CategoryTreeModel
import com.garmerel.boutir.utils.inject
import com.garmerel.boutir.widget.theme.ThemeTextView

import kotlinx.android.extensions.LayoutContainer

class CreateAdSelectedCategoryCell(data: Any) : SimpleCell<Any>(data) {

    // Callback
    var changeProductCallback: (() -> Unit)? = null

    // Mutable Properties
    var isHiddenChangeProduct = false

    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int, context: Context, payload: Any?) {
        val view = (holder as LayoutContainer).containerView!!

        // Any other item type sets no text, so a recycled view keeps whatever text an earlier bind
        // gave it.
        if (item is CategoryTreeModel) {

            val categoryTreeModel = (item as CategoryTreeModel)

            // Display selected category
            view.findViewById<ThemeTextView>(R.id.subTitleTextView).apply {
                // The selected-count string gets the count under the key count, e.g. a
                // publishedCount of 3 passes "3".
                text = context.getString(R.string.TXT_MULTIPLE_SELECT_SELECTED).inject(
                    hashMapOf(
                        "count" to categoryTreeModel.value.publishedCount.toString()
                    )
                )
            }

            view.findViewById<ThemeTextView>(R.id.rightTextView).apply {
                text = categoryTreeModel.value.name
            }
        }

        if (item is Int) {
            val productCount = (item as Int)

            view.findViewById<ThemeTextView>(R.id.subTitleTextView).apply {
                text = context.getString(R.string.TXT_MULTIPLE_SELECT_SELECTED).inject(
                    hashMapOf(
                        "count" to productCount.toString()
                    )
                )
            }

            view.findViewById<ThemeTextView>(R.id.rightTextView).apply {
                visibility = View.GONE
            }
        }

        // Runs after both type checks on every bind, so the right-hand text's final visibility
        // follows isHiddenChangeProduct.
        view.findViewById<ThemeTextView>(R.id.rightTextView).apply {
            visibility = if (isHiddenChangeProduct) View.GONE else View.VISIBLE
        }

        view.findViewById<ThemeTextView>(R.id.rightTextView).setOnClickListener {
            changeProductCallback?.invoke()
        }

    }

    override fun getLayoutRes(): Int = R.layout.cell_create_ad_selected_category
}
