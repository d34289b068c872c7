/*
 * A themed LinearLayout that inflates a title and a button container and colours them by one of
 * three action types. Setting actionType stores the value and restyles the view at once.
 * Construction applies the default normal style.
 */
package com.garmerel.boutir.widget.dialog

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import com.garmerel.boutir.R
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.widget.theme.ThemeLinearLayout
import com.garmerel.boutir.widget.theme.ThemeTextView

class CustomerActionButton
@JvmOverloads
constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : ThemeLinearLayout(context, attrs, defStyleAttr) {

        // Cancel, normal and destructive each map to one branch in setUpType.
        enum class CustomerActionType { normal, cancel, destructive }

        // Defaults to normal, so the init block styles a new button as normal.
        private var _actionType = CustomerActionType.normal
        var actionType: CustomerActionType
            get() = _actionType
            set(value) {
                _actionType = value
                setUpType()
            }

        init {
            LayoutInflater.from(context).inflate(R.layout.widget_customer_action_button, this, true)
            // This must follow the inflate call, because setUpType reads titleView and button
            // through findViewById.
            setUpType()
        }

        val titleView: ThemeTextView
            get() = findViewById(R.id.titleLabel)
        
        val button: ThemeLinearLayout
            get() = findViewById(R.id.buttonContainerView)

        // Cancel shows white text on a red colour. Normal shows white text on the theme's primary
        // colour resource. Destructive shows blue text with no background.
        private fun setUpType() {
            when (_actionType) {
                CustomerActionType.cancel -> {
                    titleView.setTextColor(ColorUtils.shared.getColor(this.context, R.color.COLOR_White))
                    button.setBackgroundColor(ColorUtils.shared.getColor(this.context, R.color.COLOR_Text_Red_63))
                }
                CustomerActionType.normal -> {
                    titleView.setTextColor(ColorUtils.shared.getColor(this.context, R.color.COLOR_White))
                    button.setBackgroundResource(ColorUtils.shared.getThemePrimaryColorIds())
                }
                CustomerActionType.destructive -> {
                    titleView.setTextColor(ColorUtils.shared.getColor(this.context, R.color.COLOR_Text_Blue))
                    // A resource id of 0 removes the background drawable, leaving the container
                    // without a fill.
                    button.setBackgroundResource(0)
                }
            }
        }
    }
