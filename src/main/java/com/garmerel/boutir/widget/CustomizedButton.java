/*
 * Provides a button-like FrameLayout that wraps an inflated TextView and styles it from the
 * NButton XML attributes: text, colour, style, size, compound drawables, drawable padding and
 * gravity. Its own background is always a GradientDrawable built from corner radii, an optional
 * border, an optional oval shape and a fill colour. The three-argument constructor inflates the
 * child first, then reads the attributes, then applies them; this order is required because the
 * apply step writes into the child TextView. Touches dim the view and the text while pressed. For
 * enterprise users, each compound drawable is tinted with the theme's primary colour.
 */
package com.garmerel.boutir.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.garmerel.boutir.R;
import com.garmerel.boutir.app.App;
import com.garmerel.boutir.utils.ColorUtils;
import com.garmerel.boutir.utils.DrawableUtilsKt;

public class CustomizedButton extends FrameLayout {
    /**
     * Alpha applied to both this view and the inner TextView while a finger is down.
     */
    private static final float PRESSED_ALPHA = 0.7f;

    private CharSequence text;

    private int textColor;

    private int textStyle;

    private int textSize;

    /**
     * The current drawables for each side; every side setter passes all four together, so the
     * three sides it does not change are kept.
     */
    private Drawable drawableLeft;

    private Drawable drawableRight;

    private Drawable drawableTop;

    private Drawable drawableBottom;

    /**
     * Resource ids read from XML; a nonzero id makes initViews load the drawable through the
     * matching setter, which applies the enterprise tint.
     */
    private int drawableLeftRes;

    private int drawableRightRes;

    private int drawableTopRes;

    private int drawableBottomRes;

    private int drawablePadding;

    private int backgroundColor;

    private int drawableTint;

    /**
     * A uniform corner radius in pixels; when nonzero it replaces the four per-corner radii in
     * setBackground.
     */
    private int radius;

    private float topLeftRadius;

    private float topRightRadius;

    private float bottomLeftRadius;

    private float bottomRightRadius;

    private int borderColor;

    /**
     * Border width in pixels, default 1; a stroke is only drawn when borderColor is nonzero.
     */
    private int borderWidth;

    /**
     * Makes onMeasure use the width for the height as well and setBackground use an oval shape.
     */
    private boolean isCircle;

    private TextView button;

    private int gravity;

    /**
     * Created once and then reused and updated by every later setBackground call.
     */
    private GradientDrawable shapeDrawable;

    private Context context;

    public CustomizedButton(Context context) {
        this(context, null);
        this.context = context;
    }

    public CustomizedButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        this.context = context;
    }

    /**
     * The two shorter constructors delegate here, so every path inflates, reads the attributes and
     * applies them.
     */
    public CustomizedButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;

        inflateViews(context);
        initAttrs(context, attrs, defStyleAttr);
        initViews();
    }

    private void inflateViews(Context context) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(R.layout.toolbox_nbutton, this);
        button = view.findViewById(R.id.nb_Button);
    }

    /**
     * Every attribute defaults to 0 (borderWidth to 1), and initViews treats 0 as "not set", so a
     * value of exactly 0 in XML, such as colour 0x0, leaves the TextView's own default in place.
     */
    private void initAttrs(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.NButton,
                defStyleAttr, 0);
        text = typedArray.getString(R.styleable.NButton_android_text);
        textColor = typedArray.getColor(R.styleable.NButton_android_textColor, 0x0);
        textStyle = typedArray.getInt(R.styleable.NButton_android_textStyle, 0);
        textSize = typedArray.getDimensionPixelSize(R.styleable.NButton_android_textSize, 0);
        drawableLeftRes = typedArray.getResourceId(R.styleable.NButton_android_drawableLeft, 0);
        drawableRightRes = typedArray.getResourceId(R.styleable.NButton_android_drawableRight, 0);
        drawableTopRes = typedArray.getResourceId(R.styleable.NButton_android_drawableTop, 0);
        drawableBottomRes = typedArray.getResourceId(R.styleable.NButton_android_drawableBottom, 0);
        // These XML drawables are replaced by the setters called from initViews whenever the
        // matching resource id is nonzero.
        drawableLeft = typedArray.getDrawable(R.styleable.NButton_android_drawableLeft);
        drawableRight = typedArray.getDrawable(R.styleable.NButton_android_drawableRight);
        drawableTop = typedArray.getDrawable(R.styleable.NButton_android_drawableTop);
        drawableBottom = typedArray.getDrawable(R.styleable.NButton_android_drawableBottom);
        drawablePadding = typedArray.getDimensionPixelSize(R.styleable.NButton_android_drawablePadding, 0);
        backgroundColor = typedArray.getColor(R.styleable.NButton_drawableColor, 0x0);
        drawableTint = typedArray.getColor(R.styleable.NButton_drawableTint, 0x0);
        radius = typedArray.getDimensionPixelSize(R.styleable.NButton_radius, 0);
        topLeftRadius = typedArray.getDimensionPixelSize(R.styleable.NButton_topLeftRadius, 0);
        topRightRadius = typedArray.getDimensionPixelSize(R.styleable.NButton_topRightRadius, 0);
        bottomLeftRadius = typedArray.getDimensionPixelSize(R.styleable.NButton_bottomLeftRadius, 0);
        bottomRightRadius = typedArray.getDimensionPixelSize(R.styleable.NButton_bottomRightRadius, 0);
        borderColor = typedArray.getColor(R.styleable.NButton_borderColor, 0x0);
        borderWidth = typedArray.getDimensionPixelSize(R.styleable.NButton_borderWidth, 1);
        isCircle = typedArray.getBoolean(R.styleable.NButton_isCircle, false);
        gravity = typedArray.getInt(R.styleable.NButton_android_gravity, 0);

        // The TypedArray must be recycled after use; every value has already been copied into
        // fields.
        typedArray.recycle();
    }

    /**
     * Applies only the attributes that were set; text is applied only if it is non-empty.
     */
    private void initViews() {
        if (textColor != 0) {
            setTextColor(textColor);
        }

        if (textStyle != 0) {
            setTextStyle(textStyle);
        }

        if (textSize != 0) {
            setTextSize(textSize);
        }

        if (!TextUtils.isEmpty(text)) {
            setText(text);
        }

        if (drawableLeftRes != 0) {
            setDrawableLeft(drawableLeftRes);
        }

        if (drawableRightRes != 0) {
            setDrawableRight(drawableRightRes);
        }

        if (drawableTopRes != 0) {
            setDrawableTop(drawableTopRes);
        }

        if (drawableBottomRes != 0) {
            setDrawableBottom(drawableBottomRes);
        }

        if (drawablePadding != 0) {
            setDrawablePadding(drawablePadding);
        }

        if (gravity != 0) {
            setGravity(gravity);
        }

        // Always called, so the view's background is always replaced by the shape drawable, even
        // when no colour, radius or border was given.
        setBackground();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Passing the width spec as the height spec makes a circle measure square: for example,
        // 48dp wide gives 48dp tall, whatever height the layout asks for.
        if (isCircle) {
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled button gets default handling, with no dimming and no click.
        if (!isEnabled()) {
            return super.onTouchEvent(event);
        }

        // Returning true on ACTION_DOWN claims the gesture, so this view receives the matching
        // ACTION_UP.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            setAlpha(PRESSED_ALPHA);
            button.setAlpha(PRESSED_ALPHA);
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            setAlpha(1f);
            button.setAlpha(1f);
            performClick();
            return false;
        } else {
            return super.onTouchEvent(event);
        }
    }

    /**
     * Null or empty text is ignored, so this method cannot clear the current label.
     */
    public void setText(CharSequence text) {
        if (!TextUtils.isEmpty(text)) {
            button.setText(text);
        }
    }

    public void setTextColor(int textColor) {
        button.setTextColor(textColor);
    }

    /**
     * A null typeface with a style gives the default font family in that style, for example
     * Typeface.BOLD.
     */
    public void setTextStyle(int textStyle) {
        button.setTypeface(null,textStyle);
    }

    /**
     * The size is in raw pixels, not sp: 42 gives 42 px text.
     */
    public void setTextSize(int textSize) {
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    /**
     * Loads the resource, and for enterprise users tints it with the theme primary colour; if
     * tinting throws, the error is logged and the untinted drawable is still used.
     */
    public void setDrawableLeft(int drawable) {
        drawableLeft = ContextCompat.getDrawable(getContext(), drawable);

        if(App.me.isEnterpriseUser()) {
            try {
                DrawableUtilsKt.setFilterColor(drawableLeft, this.context, ColorUtils.Companion.getShared().getThemePrimaryColorIds());
            }catch (Exception ex) {
                Log.e(getClass().getSimpleName(), "cannot filter enterprise color");
            }
        }

        // Intrinsic bounds let each drawable keep its own size; null sides are left empty.
        button.setCompoundDrawablesWithIntrinsicBounds(
                drawableLeft, drawableTop, drawableRight, drawableBottom);
    }

    /**
     * Same load, tint and apply steps as setDrawableLeft, for the right side.
     */
    public void setDrawableRight(int drawable) {
        drawableRight = ContextCompat.getDrawable(getContext(), drawable);

        if(App.me.isEnterpriseUser()) {
            try {
                DrawableUtilsKt.setFilterColor(drawableRight, this.context, ColorUtils.Companion.getShared().getThemePrimaryColorIds());
            }catch (Exception ex) {
                Log.e(getClass().getSimpleName(), "cannot filter enterprise color");
            }
        }

        button.setCompoundDrawablesWithIntrinsicBounds(
                drawableLeft, drawableTop, drawableRight, drawableBottom);
    }

    /**
     * Same load, tint and apply steps as setDrawableLeft, for the top side.
     */
    public void setDrawableTop(int drawable) {
        drawableTop = ContextCompat.getDrawable(getContext(), drawable);

        if(App.me.isEnterpriseUser()) {
            try {
                DrawableUtilsKt.setFilterColor(drawableTop, this.context, ColorUtils.Companion.getShared().getThemePrimaryColorIds());
            } catch (Exception ex) {
                Log.e(getClass().getSimpleName(), "cannot filter enterprise color");
            }
        }


        button.setCompoundDrawablesWithIntrinsicBounds(
                drawableLeft, drawableTop, drawableRight, drawableBottom);
    }

    /**
     * Same load, tint and apply steps as setDrawableLeft, for the bottom side.
     */
    public void setDrawableBottom(int drawable) {
        drawableBottom = ContextCompat.getDrawable(getContext(), drawable);

        if(App.me.isEnterpriseUser()) {
            try {
                DrawableUtilsKt.setFilterColor(drawableBottom, context, ColorUtils.Companion.getShared().getThemePrimaryColorIds());
            } catch (Exception ex) {
                Log.e(getClass().getSimpleName(), "cannot filter enterprise color");
            }
        }

        button.setCompoundDrawablesWithIntrinsicBounds(
                drawableLeft, drawableTop, drawableRight, drawableBottom);
    }

    public void setDrawablePadding(int drawablePadding) {
        button.setCompoundDrawablePadding(drawablePadding);
    }

    public void setRadius(int radius) {
        this.radius = radius;

        setBackground();
    }

    public void setTopLeftRadius(float topLeftRadius) {
        this.topLeftRadius = topLeftRadius;

        setBackground();
    }

    public void setTopRightRadius(float topRightRadius) {
        this.topRightRadius = topRightRadius;

        setBackground();
    }

    public void setBottomLeftRadius(float bottomLeftRadius) {
        this.bottomLeftRadius = bottomLeftRadius;

        setBackground();
    }

    public void setBottomRightRadius(float bottomRightRadius) {
        this.bottomRightRadius = bottomRightRadius;

        setBackground();
    }

    public void setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;

        setBackground();
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;

        setBackground();
    }

    public void setIsCircle() {
        this.isCircle = true;

        setBackground();
    }

    /**
     * Sets fresh wrap-content layout params on the inner TextView, so gravity places the text
     * block inside this frame; any layout params the child had before are replaced.
     */
    public void setGravity(int gravity) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = gravity;
        button.setLayoutParams(lp);
    }

    /**
     * Overridden so that a plain colour keeps the corners and border, by going through the shape
     * drawable instead of a solid background.
     */
    @Override
    public void setBackgroundColor(int color) {
        this.backgroundColor = color;

        setBackground();
    }

    /**
     * Rebuilds the shape from the current fields; the radius, border, circle and colour steps run
     * only when their values are nonzero or true.
     */
    private void setBackground() {
        if (shapeDrawable == null) {
            shapeDrawable = new GradientDrawable();
        }

        // The radii are x/y pairs in the order top-left, top-right, bottom-right, bottom-left, so
        // each corner here is circular.
        shapeDrawable.setCornerRadii(new float[]{topLeftRadius, topLeftRadius, topRightRadius, topRightRadius,
                bottomRightRadius, bottomRightRadius,
                bottomLeftRadius, bottomLeftRadius});

        // GradientDrawable.setCornerRadius drops the per-corner array, so a nonzero radius takes
        // precedence over the four corner values.
        if (radius != 0) {
            shapeDrawable.setCornerRadius(radius);
        }

        if (borderColor != 0) {
            shapeDrawable.setStroke(borderWidth, borderColor);
        }

        if (isCircle) {
            shapeDrawable.setShape(GradientDrawable.OVAL);
        }

        if (backgroundColor != 0) {
            shapeDrawable.setColor(backgroundColor);
        }

        // Assigning the shared drawable again makes the view pick up the updated shape.
        setBackgroundDrawable(shapeDrawable);
    }

    public CharSequence getText() {
        return text;
    }

    /**
     * Gives callers direct access to the inner TextView for styling this class does not cover.
     */
    public TextView getButton() {
        return button;
    }
}
