/*
 * Builds a settings row that pairs a title, an optional right-side icon and an optional extra-info
 * line with a toggle switch, inflated from view_info_switch into itself. The constructor reads the
 * InfoSwitchView XML attributes once and passes them through the same public setters callers use
 * later, so the XML and code paths end in the same view state. Child views are looked up by id on
 * every call rather than cached. The switch is re-coloured through setSwitchColor when the theme
 * hook runs.
 */
package com.garmerel.boutir.widget.custom

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import com.garmerel.boutir.R
import com.garmerel.boutir.utils.setSwitchColor
import com.garmerel.boutir.widget.theme.ThemeLinearLayout

class InfoSwitchView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ThemeLinearLayout(context, attrs, defStyleAttr) {
    init {
        LayoutInflater.from(context).inflate(R.layout.view_info_switch, this, true)
        val colorDefault = ContextCompat.getColor(context,R.color.COLOR_Text_Grey)
        val colorRed = ContextCompat.getColor(context,R.color.COLOR_Action_Red)

        val a = context.obtainStyledAttributes(attrs, R.styleable.InfoSwitchView)
        val title = a.getString(R.styleable.InfoSwitchView_title)
        val extraInfo = a.getString(R.styleable.InfoSwitchView_extra_info)
        // When the XML gives no colour, the extra info defaults to the red action colour and the
        // title to grey.
        val extraTextColor = a.getColor(R.styleable.InfoSwitchView_extra_info_text_color, colorRed)
        val titleColor = a.getColor(R.styleable.InfoSwitchView_title_text_color, colorDefault)
        // A value of 0 means the icon attribute is missing; passing 0 on to setImageResource
        // leaves the icon view without an image.
        val rightIcon = a.getResourceId(R.styleable.InfoSwitchView_right_icon, 0)
        // Recycling before the setters run is fine because every value has already been copied
        // into locals.
        a.recycle()

        setTitle(title)
        setTitleColor(titleColor)
        setTitleRightIcon(rightIcon)
        setExtraInfo(extraInfo)
        setExtraInfoTextColor(extraTextColor)
    }

    fun setTitle(title:String?){
        findViewById<TextView>(R.id.titleView).text = title
    }
    fun setTitleSize(textSize:Float){
        findViewById<TextView>(R.id.titleView).textSize = textSize
    }
    fun setTitleColor(color:Int){
        findViewById<TextView>(R.id.titleView).setTextColor(color)
    }
    fun setTitleRightIcon(@DrawableRes right: Int){
        getTitleRightIconView().setImageResource(right)
    }
    fun setExtraInfo(extraInfo:String?){
        // Null and empty text both collapse the line with GONE so it takes no space; any earlier
        // text stays on the view, only hidden.
        if (!TextUtils.isEmpty(extraInfo)) {
            findViewById<TextView>(R.id.extraInfoView).visibility = View.VISIBLE
            findViewById<TextView>(R.id.extraInfoView).text = extraInfo
        } else {
            findViewById<TextView>(R.id.extraInfoView).visibility = View.GONE
        }
    }
    fun setExtraInfoTextColor(color:Int){
        findViewById<TextView>(R.id.extraInfoView).setTextColor(color)
    }
    fun setChecked(isCheck: Boolean){
        getSwitchView().isChecked = isCheck
    }

    /**
     * This is the theme hook from the base layout; only the switch is re-tinted, and the text
     * colours set earlier are left alone.
     */
    override fun changeTheme() {
        getSwitchView().setSwitchColor()
    }

    /**
     * Exposed so callers can attach listeners or read isChecked directly; setChecked is just a
     * shortcut for the switch's setter.
     */
    fun getSwitchView(): SwitchCompat = findViewById(R.id.toggleView)
    fun getTitleRightIconView(): ImageView = findViewById(R.id.titleRightIcon)
    fun getLeftContainer(): LinearLayout = findViewById(R.id.descContainer)
}
