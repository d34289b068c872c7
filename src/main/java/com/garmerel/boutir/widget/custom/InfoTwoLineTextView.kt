/*
 * Shows a title with an optional second line of content and a right-hand arrow icon, inflated from
 * view_info_two_line_text. The title's size is tied to the content: while content text is shown
 * the title uses titleFlowSize, and when the content is hidden it uses titleTextSize.
 * setContentText is the single place that switches between the one-line and two-line looks. The
 * constructor reads the XML attributes into locals and passes them through the public setters.
 * Those setters treat -1 colours, 0 backgrounds and non-positive sizes as "keep the layout's own
 * value".
 */
package com.garmerel.boutir.widget.custom

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.garmerel.boutir.R
import com.garmerel.boutir.utils.setHidden
import com.garmerel.boutir.widget.theme.ThemeTextView

class InfoTwoLineTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr) {
    /**
     * Title sizes in sp for the one-line state (content hidden) and the two-line state (content
     * shown); only setTitleSize changes them.
     */
    private var titleTextSize = 16
    private var titleFlowSize = 14

    init {
        LayoutInflater.from(context).inflate(R.layout.view_info_two_line_text, this, true)

        val a =  context.obtainStyledAttributes(attrs, R.styleable.InfoTwoLineTextView)
        val title = a.getString(R.styleable.InfoTwoLineTextView_title)
        val titleColor = a.getColor(R.styleable.InfoTwoLineTextView_title_text_color,-1)
        val content = a.getString(R.styleable.InfoTwoLineTextView_content)
        val contentColor = a.getColor(R.styleable.InfoTwoLineTextView_content_text_color,-1)
        // Top padding for the content in raw pixels, because setContentTopMar passes the number
        // straight to setPadding.
        val contentTopMar = a.getInteger(R.styleable.InfoTwoLineTextView_content_top_margin, 12)
        val showRightIcon = a.getBoolean(R.styleable.InfoTwoLineTextView_show_right_icon, true)
        val rightIcon = a.getResourceId(R.styleable.InfoTwoLineTextView_right_icon, R.drawable.as_btn_arrow)
        // Read as a resource id rather than a colour, because setViewBackgroundColor applies it
        // with setBackgroundResource; 0 keeps the layout's background.
        val backgroundColor = a.getResourceId(R.styleable.InfoTwoLineTextView_background_color, 0)
        val contentLine = a.getInteger(R.styleable.InfoTwoLineTextView_content_line, 0)

        // Content goes through setContent, so a missing content attribute leaves the content view
        // as the layout defines it.
        setTitle(title)
        setContent(content)
        setShowRightIcon(showRightIcon)
        setRightIconRes(rightIcon)
        setTitleColor(titleColor)
        setContentColor(contentColor)
        setContentTopMar(contentTopMar)
        setViewBackgroundColor(backgroundColor)
        setContentLine(contentLine)
        a.recycle()
    }

    fun setTitle(title:String?){
        // A null title leaves the existing text in place instead of clearing it.
        if(null!=title) {
            findViewById<ThemeTextView>(R.id.titleView).text = title
        }
    }
    /**
     * Never actually returns null, since toString always yields a string; an empty content view
     * gives "".
     */
    fun getContentText():String? = findViewById<TextView>(R.id.contentView).text.toString()
    fun setContentText(value:String?){
        if(null == value){
            findViewById<TextView>(R.id.contentView).setHidden(true)
            // Assigning textSize uses sp units, matching the sp sizes set in setTitleSize.
            findViewById<ThemeTextView>(R.id.titleView).textSize = titleTextSize.toFloat()
            findViewById<TextView>(R.id.contentView).text = ""
        }else{
            // Empty text is handled the same way as null: the content is hidden and the larger
            // one-line title size is restored.
            if(value.isNotEmpty()){
                findViewById<TextView>(R.id.contentView).setHidden(false)
                findViewById<TextView>(R.id.contentView).text = value
                findViewById<ThemeTextView>(R.id.titleView).textSize = titleFlowSize.toFloat()
            }else{
                findViewById<TextView>(R.id.contentView).setHidden(true)
                findViewById<ThemeTextView>(R.id.titleView).textSize = titleTextSize.toFloat()
                findViewById<TextView>(R.id.contentView).text = ""
            }
        }
    }
    fun setContent(content:String?){
        if(null!=content) {
            setContentText(content)
        }
    }
    fun setShowRightIcon(showRightIcon:Boolean){
        findViewById<ImageView>(R.id.rightArrowView).setHidden(!showRightIcon)
    }
    fun setRightIconRes(rightIcon:Int){
        findViewById<ImageView>(R.id.rightArrowView).setImageResource(rightIcon)
    }
    //set title text size
    fun setTitleSize(Size:Int, sizeFlow:Int = 14){
        // Non-positive sizes are ignored entirely, and sizeFlow is then ignored too.
        if(Size > 0) {
            titleTextSize = Size
            titleFlowSize = sizeFlow
            findViewById<ThemeTextView>(R.id.titleView).setTextSize(
               TypedValue.COMPLEX_UNIT_SP,
               Size.toFloat()
            )
            // Re-running the content logic re-applies the title size for the current state. For
            // example, setTitleSize(20, 16) with content "abc" leaves a 16sp title, while with
            // empty content it stays at 20sp.
            setContent(getContentText())
        }
    }
    //set title text Color
    fun setTitleColor(titleColor: Int){
        if(titleColor != -1)
            findViewById<ThemeTextView>(R.id.titleView).setTextColor(titleColor)
    }
    //set Content text size
    fun setContentSize(Size:Int){
        if(Size > 0){
            findViewById<TextView>(R.id.contentView).setTextSize(
              TypedValue.COMPLEX_UNIT_SP,
              Size.toFloat()
            )
        }
    }
    //set content text Color
    fun setContentColor(content: Int){
        if(content != -1)
            findViewById<TextView>(R.id.contentView).setTextColor(content)
    }
    //hidden title text view
    fun hiddenTitleView(status: Boolean){
        if(status)
            findViewById<ThemeTextView>(R.id.titleView).visibility = View.GONE
        else
            findViewById<ThemeTextView>(R.id.titleView).visibility = View.VISIBLE
    }
    //Content text top padding
    fun setContentTopMar(top:Int){
        // Replaces all the padding: left, right and bottom are reset to 0.
        findViewById<TextView>(R.id.contentView).setPadding(0,top,0,0)
    }
    //set view Background Color
    fun setViewBackgroundColor(color:Int){
        if(color != 0)
            findViewById<ConstraintLayout>(R.id.containerView).setBackgroundResource(color)
    }

    fun setContentLine(line:Int){
        // Positive values cap the visible lines; 0 or less removes the cap by resetting minLines
        // to 0 and maxLines to Integer.MAX_VALUE.
        if(line > 0){
            findViewById<TextView>(R.id.contentView).maxLines = line
        }else{
            findViewById<TextView>(R.id.contentView).minLines = 0
            findViewById<TextView>(R.id.contentView).maxLines = Integer.MAX_VALUE
        }
    }

}
