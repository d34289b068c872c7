/*
 * A search bar with cancel and create actions that switches between a filter mode and a normal
 * mode. setMode sets the visibility of the two actions and the focus and text of the search field.
 * The getters hand the inner views to the caller so it can attach listeners.
 */
package com.garmerel.boutir.activity.product.category.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import com.garmerel.boutir.R
import kotlinx.android.synthetic.main.view_category_header_action_view.view.*

class CategoryHeaderActionView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    init {
        // Attaches the layout to this view, so the synthetic view accessors below resolve to its
        // children.
        LayoutInflater.from(context).inflate(R.layout.view_category_header_action_view, this, true)
    }

    fun getSearchView(): EditText {
        return searchCategoryView
    }

    fun getCancelView(): TextView {
        return cancelView
    }

    fun getCreateView(): TextView {
        return createView
    }

    // Filter mode shows cancel, hides create and focuses the search field. Normal mode hides
    // cancel, hides create only when mastHiddenCreate is true, and clears the search text and
    // focus.
    fun setMode(isFilterMode: Boolean, mastHiddenCreate: Boolean = false) {
        if (isFilterMode) {
            hideCancelView(false)
            hideCreateView(true)
            onRequestFocus()
        } else {
            hideCancelView(true)
            if (mastHiddenCreate) hideCreateView(true) else hideCreateView(false)
            clearSearch()
        }
    }

    fun hideCancelView(hide: Boolean) {
        cancelView.visibility = if (hide) View.GONE else View.VISIBLE
    }

    fun hideCreateView(hide: Boolean) {
        createView.visibility = if (hide) View.GONE else View.VISIBLE
    }

    private fun clearSearch() {
        searchCategoryView.text.clear()
        searchCategoryView.clearFocus()
    }

    private fun onRequestFocus() {
        searchCategoryView.isFocusable = true
        searchCategoryView.isFocusableInTouchMode = true
        searchCategoryView.requestFocus()
    }
}
