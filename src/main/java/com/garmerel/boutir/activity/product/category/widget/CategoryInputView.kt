/*
 * A text field for a category name, with a label, a clear button and a counter of characters left.
 * The constructor reads the hint from the CategoryInputView styleable, then init applies the
 * colours, the length limit and the text watcher. setMaxCount keeps the counter and the input
 * filter in step. Clearing the text resets the counter and notifies the optional listener.
 */
package com.garmerel.boutir.activity.product.category.widget

import android.content.Context
import android.text.InputFilter
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.RelativeLayout

import com.garmerel.boutir.R
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.SimpleTextChangedListener
import com.garmerel.boutir.utils.setCursorColor
import kotlinx.android.synthetic.main.view_category_input.view.*

class CategoryInputView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : RelativeLayout(context, attrs, defStyle) {

    private var onClearViewClickListener: OnClearViewClickListener? = null
    private var hint: String = ""
    private var maxCount = 25
    var isHiddenCleanButton: Boolean? = false

    init {
        LayoutInflater.from(context).inflate(R.layout.view_category_input, this)
        val attributeSet = context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.CategoryInputView,
            defStyle,
            0
        )

        // Index 0 is the first attribute of the CategoryInputView styleable. The value is read
        // before recycle, which releases the typed array.
        hint = attributeSet.getString(0).orEmpty()
        attributeSet.recycle()
        init()
    }

    fun getContent() = editTextView?.text.toString()

    private fun init() {
        if (!hint.isNullOrEmpty()) {
            setHint(hint)
        }
        categoryNameView.setTextColor(ColorUtils.shared.queryThemeHeaderTextColor(context))
        // Applies the default limit of 25 until a caller sets another.
        setMaxCount(maxCount)

        editTextView.setCursorColor(ColorUtils.shared.queryThemeHeaderTextColor(context))

        editTextView.addTextChangedListener(object : SimpleTextChangedListener() {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                var length: Int

                // When this flag hides the clear button, the counter is not updated either.
                if (isHiddenCleanButton!!) {
                    clearView.visibility = View.GONE
                } else {
                    if (count <= 0) {
                        clearView.visibility = View.GONE
                    } else {
                        clearView.visibility = View.VISIBLE
                    }
                    length = s?.toString()?.length ?: 0
                    // Shows the characters left: maxCount 25 with 10 characters typed gives 15.
                    countTextView.text = (maxCount - length).toString()
                }
            }
        })
        clearView.setOnClickListener {
            // Setting empty text also fires the watcher above, which then hides the clear button.
            editTextView.setText("")
            countTextView.text = "$maxCount"
            onClearViewClickListener?.onCleared()
        }
    }

    fun errorMode(error: Boolean) {
        // A red border marks an error; grey is the normal state.
        inputContainer.setBackgroundResource(if (error) R.drawable.bolder_round_red else R.drawable.bolder_round_grey)
    }

    fun setName(name: String) {
        categoryNameView.text = name
        categoryNameView.visibility = View.VISIBLE
    }

    fun setHint(hint: String) {
        editTextView.hint = hint
    }

    fun setText(content: String) {
        editTextView.setText(content)
    }

    fun setMaxCount(count: Int) {
        maxCount = count
        countTextView.text = maxCount.toString()
        // Replaces every existing input filter with this single length filter, so input longer
        // than maxCount is cut off.
        val filters = arrayOfNulls<InputFilter>(1)
        filters[0] = InputFilter.LengthFilter(maxCount)
        editTextView.filters = filters
    }

    fun setOnClearViewClickListener(onClearViewClickListener: OnClearViewClickListener) {
        this.onClearViewClickListener = onClearViewClickListener
    }

    fun setOnQueryChangeListener(textWatcher: TextWatcher) {
        editTextView.addTextChangedListener(textWatcher)
    }

    fun getEditTextView(): EditText {
        return editTextView
    }


    interface OnClearViewClickListener {
        fun onCleared()
    }

}
