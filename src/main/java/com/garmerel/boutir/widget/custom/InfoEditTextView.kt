/*
 * Builds a titled text-entry row inside a RelativeLayout: a floating-label input, a separate hint
 * label and a right-side icon. The init block reads every XML attribute, recycles the TypedArray,
 * then passes the values through the same public setters callers use later. Child views are not
 * cached; each accessor property calls findViewById on every use. Several setters treat -1 or
 * non-positive values as "keep the current state", and these match the defaults used when an
 * attribute is missing.
 */
package com.garmerel.boutir.widget.custom

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.garmerel.boutir.R
import com.garmerel.boutir.utils.ScreenSizeUtil
import com.garmerel.boutir.utils.setHidden
import com.garmerel.boutir.utils.setHintColor
import com.garmerel.boutir.widget.theme.ThemeTextInputEditText
import com.garmerel.boutir.widget.theme.ThemeTextInputLayout

@Deprecated("Do not use XML + Kotlin initialize")
class InfoEditTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {
    init {
        // Attaching to this view makes the layout's views children of this one, so the accessors
        // below can find them. Those accessors have no backing fields, so calling them from init
        // before their declarations works.
        LayoutInflater.from(context).inflate(R.layout.view_info_edit_text, this, true)

        // Attributes must all be read before recycle().
        val typed = context.obtainStyledAttributes(attrs, R.styleable.InfoEditTextView)

        val title = typed.getString(R.styleable.InfoEditTextView_info_title)
        val content = typed.getString(R.styleable.InfoEditTextView_info_content)
        val showArrow = typed.getBoolean(R.styleable.InfoEditTextView_info_show_arrow, false)
        val contentEnabled = typed.getBoolean(R.styleable.InfoEditTextView_info_enabled, true)
        val rightIconRes = typed.getResourceId(R.styleable.InfoEditTextView_info_right_icon_res,
            R.drawable.as_btn_arrow)
        val inputType = typed.getInt(R.styleable.InfoEditTextView_android_inputType,
                1)
        // -1 marks an absent resource, and setTitleColor, setContentColor and
        // setViewBackgroundColor all skip it.
        val backgroundColorRes = typed.getResourceId(R.styleable.InfoEditTextView_info_background, -1)
        val titleColorRes = typed.getResourceId(R.styleable.InfoEditTextView_info_title_color, -1)
        val contentColorRes = typed.getResourceId(R.styleable.InfoEditTextView_info_content_color, -1)
        val hintTitle = typed.getString(R.styleable.InfoEditTextView_info_hint_title) ?: ""
        val contentLine = typed.getInteger(R.styleable.InfoEditTextView_info_content_line, 0)

        typed.recycle()

        setTitle(title)
        setTitleColor(titleColorRes)
        setInputType(inputType)
        // Runs before setHintTitle, which means a non-empty hint title shows the hint label again
        // after content hid it. For example, content "A" with hint_title "Tip" leaves the label
        // visible showing "Tip".
        setContent(content, contentEnabled)
        setContentColor(contentColorRes)
        setShowArrow(showArrow)
        setRightIconRes(rightIconRes)
        setViewBackgroundColor(backgroundColorRes)
        // Runs after setTitle, so a non-empty hint title clears the floating title. With title
        // "Name" and hint_title "Tip", the layout hint ends up empty and "Tip" appears in the
        // separate label.
        setHintTitle(hintTitle)
        setContentLine(contentLine)
    }

    val hintLabel: AppCompatTextView get() = findViewById(R.id.hintTextView)

    val inputLayout: TextInputLayout get() = findViewById<ThemeTextInputLayout>(R.id.contentInputLayout)
    val contentView: TextInputEditText get() = findViewById<ThemeTextInputEditText>(R.id.contentInputView)
    val arrowImageView: ImageView get() = findViewById(R.id.rightArrowView)

    fun setTitle(title: CharSequence?) {
        if (title != null) {
            inputLayout.hint = title
        }
    }

    fun setTitleColor(color: Int) {
        if (color != -1) {
            inputLayout.setHintColor(color)
        }
    }

    fun setInputType(type: Int) {
        // Zero or negative types fall back to 1.
        if (type > 0) {
            contentView.inputType = type
        } else {
            contentView.inputType = 1
        }
    }

    fun setContent(content: String?, enabled: Boolean = true) {
        // Only non-null content changes the text and the enabled state. Null just removes the top
        // padding and leaves the existing text and enabled state as they were.
        if (content != null) {
            contentView.setText(content)
            contentView.isEnabled = enabled
            contentView.setPadding(0, ScreenSizeUtil.shared.dpToPx(10), 0, 0)
            hintLabel.setHidden(true)
        } else {
            contentView.setPadding(0, 0, 0, 0)
        }
    }

    val content: String get() = contentView.text.toString()

    /**
     * A one-argument call with a non-null String resolves here rather than to the defaulted
     * overload, and it always re-enables the field.
     */
    fun setContent(value: String) {
        setContent(value, true)
    }

    fun setContentColor(color: Int) {
        if (color != -1) {
            contentView.setTextColor(ContextCompat.getColor(context, color))
        }
    }

    fun setShowArrow(showArrow: Boolean) {
        arrowImageView.setHidden(!showArrow)
    }

    fun setRightIconRes(rightIconRes: Int) {
        arrowImageView.setImageResource(rightIconRes)
    }

    fun setViewBackgroundColor(color: Int) {
        if (color != -1) {
            // During init the view has no parent yet, so rootView is this view itself. Called
            // after attachment, it reaches the top of the whole hierarchy instead.
            this.rootView.setBackgroundResource(color)
        }
    }

    fun setHintTitle(hintTitle: String) {
        hintLabel.text = hintTitle
        if (!hintTitle.isNullOrEmpty()) {
            hintLabel.setHidden(false)
            setTitle("")
        } else {
            hintLabel.setHidden(true)
        }
    }

    fun setHintSize(titleSize: Int) {
        if (titleSize > 0) {
            // Size is in raw pixels, not sp, so callers pass an already-converted value; zero or
            // negative is ignored.
            hintLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize.toFloat())
        }
    }

    fun clearText() {
        contentView.text?.clear()
    }

    fun setContentLine(contentLine: Int) {
        // A positive count sets only maxLines and keeps any earlier minLines, so 3 caps the field
        // at three lines. Zero or less removes both limits.
        if (contentLine > 0) {
            contentView.maxLines = contentLine
        } else {
            contentView.minLines = 0
            contentView.maxLines = Int.MAX_VALUE
        }
    }

    fun setContentSize(contentSize: Int) {
        if (contentSize > 0) {
            // Positive sizes are pixels, 0 resets to 16 px, and negative values leave the size
            // unchanged.
            contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, contentSize.toFloat())
        } else if (contentSize == 0) {
            contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16f)
        }
    }
}
