/*
 * Wraps a Material TextInputLayout whose floating hint serves as the title, an EditText for the
 * content, and a right-side icon, all inflated from info_text_input_layout. Every styling
 * attribute is a Kotlin property whose setter writes straight to the child views, and the
 * constructor applies the XML attributes by assigning those properties one after another. Title
 * styling rebuilds the hint as a spanned string from the current hint text. Each rebuild starts
 * from the hint's plain text, so only the span from the most recent of titleFont or titleColor
 * remains.
 */
package com.garmerel.boutir.widget.custom

import android.content.Context
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannedString
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import com.google.android.material.textfield.TextInputLayout
import com.garmerel.boutir.R

class InfoTextInputLayout @JvmOverloads constructor(context: Context?, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {

    private val defaultSize = 16

    /**
     * Child views are cached once in init; the setters use safe calls, so they do nothing if an id
     * is absent from the layout.
     */
    private var rootView: LinearLayout? = null
    private var contentInputLayout: TextInputLayout? = null
    private var contentView: EditText? = null
    private var rightIconView: AppCompatImageView? = null

    init {
        val inflater = LayoutInflater.from(context)
        // Inflating with this as root attaches the children directly to this LinearLayout, so the
        // returned view is this layout and the lookups below search its new children.
        val view = inflater.inflate(R.layout.info_text_input_layout, this)

        rootView = view.findViewById(R.id.text_input_layout)
        contentInputLayout = view.findViewById(R.id.title_input_layout)
        contentView = view.findViewById(R.id.contentView)
        rightIconView = view.findViewById(R.id.rightIcon)

        // Context is nullable here, so every attribute read below is null-safe.
        val a =  context?.obtainStyledAttributes(attrs, R.styleable.InfoTextInputLayout)
        // Text attributes are applied only when present; the remaining reads always yield a value
        // or their default, so those setters always run.
        a?.getString(R.styleable.InfoTextInputLayout_title)?.let{ title = it }
        a?.getString(R.styleable.InfoTextInputLayout_content)?.let{ content = it }
        a?.getDimensionPixelSize(R.styleable.InfoTextInputLayout_title_font, defaultSize)?.let {  titleFont = it   }
        a?.getDimensionPixelSize(R.styleable.InfoTextInputLayout_content_font, defaultSize)?.let {   contentFont = it    }
        a?.getColor(R.styleable.InfoTextInputLayout_title_color, Color.WHITE)?.let{ titleColor = it }
        a?.getColor(R.styleable.InfoTextInputLayout_content_color, Color.WHITE)?.let{     contentColor = it    }
        a?.getResourceId(R.styleable.InfoTextInputLayout_right_icon, R.drawable.as_btn_arrow)?.let{     rightIcon = it    }
        a?.getBoolean(R.styleable.InfoTextInputLayout_show_right_icon, true)?.let{      showRightIcon = it   }
        a?.getColor(R.styleable.InfoTextInputLayout_background_color, Color.WHITE)?.let{   backgroundsColor = it     }
        a?.recycle()
    }

    /**
     * Reads back the hint as plain text; the double assertion throws if the hint was never set.
     */
    var title:String
        get() = contentInputLayout!!.hint!!.toString()
        set(value) {
            contentInputLayout?.hint = value
        }

    /**
     * Reading trims surrounding whitespace, so content written as " ab " reads back as "ab".
     */
    var content:String?
        get() = contentView!!.text.toString().trim()
        set(value) {
            contentView?.setText(value)
        }

    var titleFont:Int = defaultSize
        set(value){
            val newTitle = SpannableString(title)
            // With dip=true, AbsoluteSizeSpan treats the value as density-independent pixels over
            // the whole hint, so 16 gives a 16dp title.
            newTitle.setSpan(AbsoluteSizeSpan(value, true), 0, newTitle.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            contentInputLayout?.hint = SpannedString(newTitle)
        }

    var contentFont:Int = defaultSize
        set(value) {
            // Content size is applied in sp, so 16 means 16sp here.
            contentView?.setTextSize(TypedValue.COMPLEX_UNIT_SP, value.toFloat())
        }

    var titleColor:Int = Color.WHITE
        set(value) {
            // -1 acts as the "leave unchanged" marker for this setter and for the later colour,
            // icon and background setters.
            if (value != -1) {
                val newTitle = SpannableString(title)
                newTitle.setSpan(ForegroundColorSpan(value), 0, newTitle.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                contentInputLayout?.hint = SpannedString(newTitle)
            }
        }
    var contentColor:Int = R.color.COLOR_Main_Blue_Text
        set(value) {
            if (value != -1) contentView?.setTextColor(value)
        }

    var rightIcon:Int = R.drawable.as_btn_arrow
        set(value) {
            if (value != -1) rightIconView?.setImageResource(value)
        }

    var showRightIcon:Boolean = true
        set(value) {
            // GONE rather than INVISIBLE, so the icon also gives up its space in the row.
            if (value) rightIconView?.visibility = View.VISIBLE else rightIconView?.visibility = View.GONE
        }


    var backgroundsColor:Int = R.color.COLOR_White
        set(value) {
            if (value != -1) rootView?.setBackgroundResource(value)
        }
}
