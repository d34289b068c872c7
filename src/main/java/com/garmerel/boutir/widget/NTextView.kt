/*
 * Shows text in a RelativeLayout that holds an inflated TextView, with a GradientDrawable
 * background built from corner radii, a border, a fill color and an optional oval shape. The init
 * block inflates the layout, reads the XML attributes into fields using its own defaults, and then
 * initViews applies every value to the TextView and builds the background. Each setter stores its
 * new value in a field, then either updates the TextView or rebuilds the shared drawable through
 * setBackground. Touches dim the TextView while pressed and call performClick on release.
 */
package com.garmerel.boutir.widget

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import com.garmerel.boutir.R
import com.garmerel.boutir.utils.Density

class NTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RelativeLayout(context, attrs, defStyleAttr) {
    private var text: CharSequence? = null
    private var textColor: Int = 0
    private var textStyle: Int = 0
    private var textSize: Int = 0
    /**
     * Compound drawables are kept as resource ids, where 0 means no drawable on that side.
     */
    private var drawableLeft: Int = 0
    private var drawableRight: Int = 0
    private var drawableTop: Int = 0
    private var drawableBottom: Int = 0
    private var drawablePadding: Int = 0
    private var backgroundColor: Int = 0
    private var radius: Int = 0
    private var topLeftRadius: Float = 0f
    private var topRightRadius: Float = 0f
    private var bottomLeftRadius: Float = 0f
    private var bottomRightRadius: Float = 0f
    private var borderColor: Int = 0
    private var borderWidth: Int = 0
    private var isCircle: Boolean = false

    /**
     * Created lazily by setBackground and then reused, so the shape setters change the drawable
     * that is already the background.
     */
    private var shapeDrawable: GradientDrawable? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.toolbox_ntextview, this, true)

        val typedArray = context.theme.obtainStyledAttributes(attrs, R.styleable.NTextView, defStyleAttr, 0)

        // The text size defaults to 18 sp and the drawable padding to 8 dp; Density converts both
        // to pixels before they are used as fallbacks.
        val defaultTextSize = Density.sp2px(context, 18f)

        text = typedArray.getString(R.styleable.NTextView_android_text)
        textColor = typedArray.getColor(R.styleable.NTextView_android_textColor, -587202560)
        textStyle = typedArray.getInt(R.styleable.NTextView_android_textStyle, 0)
        textSize = typedArray.getDimensionPixelSize(R.styleable.NTextView_android_textSize, defaultTextSize)

        drawableLeft = typedArray.getResourceId(R.styleable.NTextView_android_drawableLeft, 0)
        drawableRight = typedArray.getResourceId(R.styleable.NTextView_android_drawableRight, 0)
        drawableTop = typedArray.getResourceId(R.styleable.NTextView_android_drawableTop, 0)
        drawableBottom = typedArray.getResourceId(R.styleable.NTextView_android_drawableBottom, 0)
        drawablePadding = typedArray.getDimensionPixelSize(R.styleable.NTextView_android_drawablePadding, Density.dp2px(context, 8f))

        backgroundColor = typedArray.getColor(R.styleable.NTextView_drawableColor, 0)

        radius = typedArray.getDimensionPixelSize(R.styleable.NTextView_radius, 0)
        topLeftRadius = typedArray.getDimensionPixelSize(R.styleable.NTextView_topLeftRadius, 0).toFloat()
        topRightRadius = typedArray.getDimensionPixelSize(R.styleable.NTextView_topRightRadius, 0).toFloat()
        bottomLeftRadius = typedArray.getDimensionPixelSize(R.styleable.NTextView_bottomLeftRadius, 0).toFloat()
        bottomRightRadius = typedArray.getDimensionPixelSize(R.styleable.NTextView_bottomRightRadius, 0).toFloat()

        // The default, -1, is also the value that setBackground treats as no border; any other
        // color draws a stroke, which is 1 px wide unless set.
        borderColor = typedArray.getColor(R.styleable.NTextView_borderColor, -1)
        borderWidth = typedArray.getDimensionPixelSize(R.styleable.NTextView_borderWidth, 1)

        isCircle = typedArray.getBoolean(R.styleable.NTextView_isCircle, false)

        typedArray.recycle()

        // Runs after recycle because it reads only the fields, not the TypedArray.
        initViews()
    }

    private fun initViews() {
        // Every value is applied, including the fallbacks, so these settings always override the
        // inflated TextView's own; the text is set only when it is non-null.
        setTextColor(textColor)
        setTextStyle(textStyle)
        setTextSize(textSize)

        if (text != null) {
            setText(text!!)
        }

        // All four sides are set in one call because each single-side setter clears the other
        // three.
        setDrawable(drawableLeft, drawableTop, drawableRight, drawableBottom)

        setDrawablePadding(drawablePadding)

        setBackground()

    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // A circle uses the width spec for both dimensions
        if (isCircle) {
            // Example: a width spec of exactly 64 px also serves as the height spec, so the view
            // measures 64 by 64 and the oval is round.
            super.onMeasure(widthMeasureSpec, widthMeasureSpec)
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        var handled = true

        // ACTION_DOWN returns true so the rest of the gesture is delivered here; ACTION_UP
        // restores full opacity and clicks, and all other actions get the default handling. Only
        // the TextView is dimmed, not the layout or its background.
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                textView.alpha = 0.7f

                handled = true
            }
            MotionEvent.ACTION_UP -> {
                textView.alpha = 1f

                performClick()
                handled = false
            }
            else -> handled = super.onTouchEvent(event)
        }

        return handled
    }

    override fun setBackgroundColor(color: Int) {
        backgroundColor = color

        // The platform call replaces the background with a plain color and drops the shape; the
        // stored color is used again the next time setBackground rebuilds the shape.
        super.setBackgroundColor(color)
    }

    fun setText(text: CharSequence) {
        // The value is stored even when it is empty, but the TextView changes only for non-empty
        // text, so an empty string leaves the old text on screen.
        this.text = text
        if (text.isNotEmpty()) {
            textView.text = text
        }
    }

    fun setTextColor(@ColorInt color: Int) {
        textColor = color
        textView.setTextColor(textColor)
    }

    fun setTextStyle(style: Int) {
        textStyle = style
        textView.setTypeface(null, textStyle)
    }

    fun setTextSize(size: Int) {
        textSize = size
        // The size is in pixels, matching the getDimensionPixelSize value read in init.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
    }

    fun setDrawableLeft(@DrawableRes drawableLeft: Int) {
        this.drawableLeft = drawableLeft
        // Clears the top, right and bottom drawables on the TextView, although their stored ids
        // are kept; the other single-side setters do the same for their own sides.
        textView.setCompoundDrawablesWithIntrinsicBounds(drawableLeft, 0, 0, 0)
    }

    fun setDrawableRight(@DrawableRes drawableRight: Int) {
        this.drawableRight = drawableRight
        textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawableRight, 0)
    }

    fun setDrawableTop(@DrawableRes drawableTop: Int) {
        this.drawableTop = drawableTop
        textView.setCompoundDrawablesWithIntrinsicBounds(0, drawableTop, 0, 0)
    }

    fun setDrawableBottom(@DrawableRes drawableBottom: Int) {
        this.drawableBottom = drawableBottom
        textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, drawableBottom)
    }

    fun setDrawable(@DrawableRes drawableLeft: Int, @DrawableRes drawableTop: Int, @DrawableRes drawableRight: Int, @DrawableRes drawableBottom: Int) {
        this.drawableLeft = drawableLeft
        this.drawableRight = drawableRight
        this.drawableTop = drawableTop
        this.drawableBottom = drawableBottom

        // Replaces all four sides together; a 0 leaves that side empty.
        textView.setCompoundDrawablesWithIntrinsicBounds(drawableLeft, drawableTop, drawableRight, drawableBottom)
    }

    fun setDrawablePadding(drawablePadding: Int) {
        this.drawablePadding = drawablePadding

        textView.compoundDrawablePadding = drawablePadding
    }

    /**
     * Applied through setCornerRadius whenever it is not -1, which replaces the per-corner radii
     * that setBackground sets just before it.
     */
    fun setRadius(radius: Int) {
        this.radius = radius

        setBackground()
    }

    fun setTopLeftRadius(topLeftRadius: Float) {
        this.topLeftRadius = topLeftRadius

        setBackground()
    }

    fun setTopRightRadius(topRightRadius: Float) {
        this.topRightRadius = topRightRadius

        setBackground()
    }

    fun setBottomLeftRadius(bottomLeftRadius: Float) {
        this.bottomLeftRadius = bottomLeftRadius

        setBackground()
    }

    fun setBottomRightRadius(bottomRightRadius: Float) {
        this.bottomRightRadius = bottomRightRadius

        setBackground()
    }

    fun setBorderWidth(borderWidth: Int) {
        this.borderWidth = borderWidth

        setBackground()
    }

    fun setBorderColor(borderColor: Int) {
        this.borderColor = borderColor

        setBackground()
    }

    /**
     * Setting this to true switches the shape to OVAL, and onMeasure reads the flag on its next
     * pass.
     */
    fun setIsCircle(isCircle: Boolean) {
        this.isCircle = isCircle

        setBackground()
    }

    private fun setBackground() {
        if (shapeDrawable == null)
            shapeDrawable = GradientDrawable()

        // The array order is top-left, top-right, bottom-right, bottom-left, with an x and a y
        // radius for each corner.
        shapeDrawable?.cornerRadii = floatArrayOf(
                topLeftRadius, topLeftRadius,
                topRightRadius, topRightRadius,
                bottomRightRadius, bottomRightRadius,
                bottomLeftRadius, bottomLeftRadius)

        if (radius != -1) {
            shapeDrawable?.cornerRadius = radius.toFloat()
        }

        if (borderColor != -1) {
            shapeDrawable?.setStroke(borderWidth, borderColor)
        }

        if (isCircle)
            shapeDrawable?.shape = GradientDrawable.OVAL

        // The fill is always set, so a backgroundColor of 0 gives a transparent fill.
        shapeDrawable?.setColor(backgroundColor)

        setBackgroundDrawable(shapeDrawable)
    }

    /**
     * Looked up by id on every access rather than cached.
     */
    val textView: TextView
        get() = findViewById<TextView>(R.id.nt_TextView)

}
