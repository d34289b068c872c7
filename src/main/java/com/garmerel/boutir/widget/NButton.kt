/*
 * Draws a button as a FrameLayout that wraps an inflated TextView. Its background is a
 * GradientDrawable built from corner radii, a border, a fill color and an optional oval shape.
 * Construction inflates the layout first, then reads the XML attributes into fields, then applies
 * only the non-zero ones to the inner TextView and builds the background. Each shape setter
 * updates a field and rebuilds the one shared GradientDrawable, while the text and drawable
 * setters write straight to the TextView. Touches dim both the whole view and the TextView while
 * pressed, and call performClick on release.
 */
package com.garmerel.boutir.widget

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import com.garmerel.boutir.R
import com.garmerel.boutir.utils.Density

/**
 * The fields keep the attribute values so that setBackground and the drawable setters can rebuild
 * from the full set at any time.
 */
class NButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {
    /**
     * Created on the first setBackground call and then reused, so each shape setter changes the
     * same drawable that is already the view's background.
     */
    private var shapeDrawable: GradientDrawable? = null

    /**
     * Null until inflateViews runs, and it stays null if the layout has no nb_Button view; every
     * use goes through a safe call.
     */
    private var button: TextView? = null

    private var text: CharSequence? = null
    private var textColor: Int = 0
    private var textStyle: Int = 0
    private var textSize: Int = 0
    private var drawableLeftRes: Int = 0
    private var drawableRightRes: Int = 0
    private var drawableTopRes: Int = 0
    private var drawableBottomRes: Int = 0
    /**
     * Holds the current drawable for each side, so the setter for one side can pass the other
     * three unchanged to setCompoundDrawablesWithIntrinsicBounds.
     */
    private var drawableLeft: Drawable? = null
    private var drawableRight: Drawable? = null
    private var drawableTop: Drawable? = null
    private var drawableBottom: Drawable? = null
    private var drawablePadding: Int = 0
    private var backgroundColor: Int = 0
    private var drawableTint: Int = 0
    private var radius: Int = 0
    private var topLeftRadius: Float = 0f
    private var topRightRadius: Float = 0f
    private var bottomLeftRadius: Float = 0f
    private var bottomRightRadius: Float = 0f
    private var borderColor: Int = 0
    private var borderWidth: Int = 0
    private var isCircle: Boolean = false
    private var gravity: Int = 0

    init {
        // The order matters: initViews needs button, which inflateViews sets, and the field
        // values, which initAttrs fills.
        inflateViews(context)

        initAttrs(context, attrs, defStyleAttr)
        initViews()
    }

    //////////////////////////////////////////////////
    // region Initialization
    private fun inflateViews(context: Context) {
        // Inflating with this as the root attaches the layout's views directly under this
        // FrameLayout.
        val view = LayoutInflater.from(context).inflate(R.layout.toolbox_nbutton, this)

        button = view.findViewById(R.id.nb_Button)
    }

    private fun initAttrs(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
        // No default style resource is passed, so values come from the XML attributes, the style
        // named by defStyleAttr and the theme; the array must be recycled after reading, which
        // happens at the end of this method.
        val typedArray = context.theme.obtainStyledAttributes(attrs, R.styleable.NButton, defStyleAttr, 0)

        text = typedArray.getString(R.styleable.NButton_android_text)
        textColor = typedArray.getColor(R.styleable.NButton_android_textColor, 0)
        textStyle = typedArray.getInt(R.styleable.NButton_android_textStyle, 0)
        textSize = typedArray.getDimensionPixelSize(R.styleable.NButton_android_textSize, 0)

        // Each side keeps both its resource id and its loaded drawable: initViews uses the ids to
        // call the setters, while the drawables fill the other sides before those sides' own
        // setters run.
        drawableLeftRes = typedArray.getResourceId(R.styleable.NButton_android_drawableLeft, 0)
        drawableRightRes = typedArray.getResourceId(R.styleable.NButton_android_drawableRight, 0)
        drawableTopRes = typedArray.getResourceId(R.styleable.NButton_android_drawableTop, 0)
        drawableBottomRes = typedArray.getResourceId(R.styleable.NButton_android_drawableBottom, 0)
        drawableLeft = typedArray.getDrawable(R.styleable.NButton_android_drawableLeft)
        drawableRight = typedArray.getDrawable(R.styleable.NButton_android_drawableRight)
        drawableTop = typedArray.getDrawable(R.styleable.NButton_android_drawableTop)
        drawableBottom = typedArray.getDrawable(R.styleable.NButton_android_drawableBottom)
        drawablePadding = typedArray.getDimensionPixelSize(R.styleable.NButton_android_drawablePadding, 0)

        // Zero means no fill, because setBackground calls setColor only for non-zero colors.
        backgroundColor = typedArray.getColor(R.styleable.NButton_drawableColor, 0)

        drawableTint = typedArray.getColor(R.styleable.NButton_drawableTint, 0)

        radius = typedArray.getDimensionPixelSize(R.styleable.NButton_radius, 0)
        topLeftRadius = typedArray.getDimensionPixelSize(R.styleable.NButton_topLeftRadius, 0).toFloat()
        topRightRadius = typedArray.getDimensionPixelSize(R.styleable.NButton_topRightRadius, 0).toFloat()
        bottomLeftRadius = typedArray.getDimensionPixelSize(R.styleable.NButton_bottomLeftRadius, 0).toFloat()
        bottomRightRadius = typedArray.getDimensionPixelSize(R.styleable.NButton_bottomRightRadius, 0).toFloat()

        borderColor = typedArray.getColor(R.styleable.NButton_borderColor, 0)
        // Defaults to 1 px, so giving only a border color still draws a one-pixel stroke.
        borderWidth = typedArray.getDimensionPixelSize(R.styleable.NButton_borderWidth, 1)

        isCircle = typedArray.getBoolean(R.styleable.NButton_isCircle, false)

        gravity = typedArray.getInt(R.styleable.NButton_android_gravity, 0)

        typedArray.recycle()
    }


    /**
     * Each value is applied only when it is non-zero or non-empty, so anything left out of the XML
     * keeps whatever the inflated TextView already had.
     */
    private fun initViews() {
        if (textColor != 0) setTextColor(textColor)
        if (textStyle != 0) setTextStyle(textStyle)
        if (textSize != 0) setTextSize(textSize)
        if (!text.isNullOrEmpty()) setText(text!!)

        // Each call reloads its side by id and tints it, while the remaining sides still hold the
        // untinted attribute drawables until their own setters run; after the fourth call, every
        // side that is present is tinted.
        if (drawableLeftRes != 0) setDrawableLeft(drawableLeftRes)
        if (drawableRightRes != 0) setDrawableRight(drawableRightRes)
        if (drawableTopRes != 0) setDrawableTop(drawableTopRes)
        if (drawableBottomRes != 0) setDrawableBottom(drawableBottomRes)

        if (drawablePadding != 0) setDrawablePadding(drawablePadding)

        if (gravity != 0) setGravity(gravity)

        // Runs every time, so the GradientDrawable replaces any background given through
        // android:background.
        setBackground()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // A circle uses the width spec for both dimensions
        if (isCircle) {
            // Example: a width spec of exactly 96 px is also passed as the height spec, so the
            // view measures 96 by 96 and the oval background is round.
            super.onMeasure(widthMeasureSpec, widthMeasureSpec)
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }
    // endregion

    //////////////////////////////////////////////////
    // region Implementation
    override fun onTouchEvent(event: MotionEvent): Boolean {
        var handled = true

        // A disabled view falls through to the default handling with no dimming. ACTION_DOWN must
        // return true, or the later events of the gesture, including ACTION_UP, would not reach
        // this method.
        when {
            !isEnabled -> handled = super.onTouchEvent(event)
            event.action == MotionEvent.ACTION_DOWN -> {
                alpha = 0.7f
                button?.alpha = 0.7f

                handled = true
            }
            event.action == MotionEvent.ACTION_UP -> {
                alpha = 1f
                button?.alpha = 1f

                // Click listeners fire from here on every ACTION_UP that reaches this method,
                // after which it returns false.
                performClick()
                handled = false
            }
            else -> handled = super.onTouchEvent(event)
        }

        return handled
    }

    /**
     * Keeps the rounded, bordered shape and changes only its fill by rebuilding it, instead of
     * replacing the background with a plain color.
     */
    override fun setBackgroundColor(color: Int) {
        backgroundColor = color
        setBackground()
    }
    // endregion

    //////////////////////////////////////////////////
    // region Class Method
    fun setText(text: CharSequence) {
        // Empty text is ignored, so the previous text stays on screen and is still returned by
        // getText.
        if (text.isNotEmpty()) {
            this.text = text
            button?.text = text
        }
    }

    fun setTextColor(@ColorInt color: Int) {
        button?.setTextColor(color)
    }

    fun setTextStyle(style: Int) {
        button?.setTypeface(null, style)
    }

    fun setTextSize(size: Int) {
        // The size is in raw pixels, matching the getDimensionPixelSize value that initAttrs
        // reads.
        button?.setTextSize(TypedValue.COMPLEX_UNIT_PX, size.toFloat())
    }

    fun setDrawableLeft(@DrawableRes drawableLeft: Int) {
        // The tint is applied only when drawableTint is non-zero and the load returned a drawable.
        this.drawableLeft = ContextCompat.getDrawable(context, drawableLeft)

        if (drawableTint != 0 && this.drawableLeft != null) {
            Density.setDrawableTint(context, this.drawableLeft!!, drawableTint)
        }

        // Passing the stored drawables for the other sides keeps them in place; each drawable's
        // bounds come from its own intrinsic size.
        button?.setCompoundDrawablesWithIntrinsicBounds(this.drawableLeft, drawableTop, drawableRight, drawableBottom)
    }

    fun setDrawableRight(@DrawableRes drawableRight: Int) {
        this.drawableRight = ContextCompat.getDrawable(context, drawableRight)

        if (drawableTint != 0 && this.drawableRight != null) {
            Density.setDrawableTint(context, this.drawableRight!!, drawableTint)
        }

        button?.setCompoundDrawablesWithIntrinsicBounds(drawableLeft, drawableTop, this.drawableRight, drawableBottom)
    }

    fun setDrawableTop(@DrawableRes drawableTop: Int) {
        this.drawableTop = ContextCompat.getDrawable(context, drawableTop)

        if (drawableTint != 0 && this.drawableTop != null) {
            Density.setDrawableTint(context, this.drawableTop!!, drawableTint)
        }

        button?.setCompoundDrawablesWithIntrinsicBounds(drawableLeft, this.drawableTop, drawableRight, drawableBottom)
    }

    fun setDrawableBottom(@DrawableRes drawableBottom: Int) {
        this.drawableBottom = ContextCompat.getDrawable(context, drawableBottom)

        if (drawableTint != 0 && this.drawableBottom != null) {
            Density.setDrawableTint(context, this.drawableBottom!!, drawableTint)
        }

        button?.setCompoundDrawablesWithIntrinsicBounds(drawableLeft, drawableTop, drawableRight, this.drawableBottom)
    }

    fun setDrawablePadding(drawablePadding: Int) {
        // The value is in pixels and sets the gap between the text and each compound drawable.
        button?.compoundDrawablePadding = drawablePadding
    }

    /**
     * When setBackground runs, a non-zero radius overrides all four per-corner radii, because
     * setCornerRadius replaces the radii array.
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
     * This method only turns the circle on; it switches the background to OVAL, and onMeasure
     * reads the same flag on its next pass.
     */
    fun setIsCircle() {
        this.isCircle = true

        setBackground()
    }

    fun setGravity(gravity: Int) {
        // Replaces the TextView's layout params with wrap-content ones, so the gravity positions
        // it inside the FrameLayout; any size or margins from the inflated layout are replaced.
        val layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams.gravity = gravity
        button?.layoutParams = layoutParams
    }
    // endregion

    //////////////////////////////////////////////////
    // region Private Method
    private fun setBackground() {
        if (shapeDrawable == null)
            shapeDrawable = GradientDrawable()

        // The array order is top-left, top-right, bottom-right, bottom-left, with an x and a y
        // radius for each corner. For example, a topLeftRadius of 12 fills the first two slots
        // with 12.
        shapeDrawable?.cornerRadii = floatArrayOf(
                topLeftRadius, topLeftRadius,
                topRightRadius, topRightRadius,
                bottomRightRadius, bottomRightRadius,
                bottomLeftRadius, bottomLeftRadius)

        if (radius != 0) {
            shapeDrawable?.cornerRadius = radius.toFloat()
        }

        // Zero means no stroke, so a fully transparent black cannot be used as a border color.
        if (borderColor != 0) {
            shapeDrawable?.setStroke(borderWidth, borderColor)
        }

        if (isCircle)
            shapeDrawable?.shape = GradientDrawable.OVAL

        if (backgroundColor != 0) {
            shapeDrawable?.setColor(backgroundColor)
        }

        setBackgroundDrawable(shapeDrawable)
    }
    // endregion

    fun getText(): CharSequence {
        // Returns the last non-empty text that was set, or an empty string if none was.
        return text ?: ""
    }

}
