/*
 * Composite widget that inflates a layout holding one TextView and exposes its text, color, style,
 * size, compound drawables and a rounded, bordered or oval background, driven by NTextView XML
 * attributes or by setters. The three-argument constructor inflates first, reads the attributes
 * into fields, then replays them through the public setters, so XML and code take the same path.
 * Each shape setter updates one field and rebuilds a single shared GradientDrawable from all
 * current fields. For enterprise users, the text color and the left and right drawables are
 * recolored to the theme primary color. A press dims the text, and releasing fires the click.
 */
package com.garmerel.boutir.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmerel.boutir.R;
import com.garmerel.boutir.app.App;
import com.garmerel.boutir.utils.ColorUtils;

public class CustomizedTextView extends RelativeLayout {

    private Context context;

    /**
     * The single child found in the inflated layout. Every text and drawable setter forwards to
     * it, so it must be set before initViews runs.
     */
    private TextView textView;

    private int textColor;
    private int textStyle;
    private int textSize;

    private int drawableLeft;
    private int drawableTop;
    private int drawableRight;
    private int drawableBottom;

    private int drawablePadding;
    private CharSequence text;
    private int backgroundColor;

    /**
     * Created on the first setBackground call and reused afterwards, so each shape setter changes
     * the same drawable instead of making a new one.
     */
    private GradientDrawable shapeDrawable;

        /**
         * Uniform corner radius in px. The value -1 turns it off in setBackground.
         */
        private int radius;
        private float topLeftRadius;
        private float topRightRadius;
        private float bottomLeftRadius;
        private float bottomRightRadius;

    private int borderWidth;
    /**
     * -1 marks "no stroke" and is checked in setBackground.
     */
    private int borderColor;

    /**
     * When true, the background becomes an oval and onMeasure makes the height follow the width.
     */
    private boolean isCircle;

    public CustomizedTextView(Context context) {
        this(context, null);
        this.context = context;
    }

    public CustomizedTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        this.context = context;
    }

    public CustomizedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        // Inflation comes first because initViews pushes every attribute into textView, which
        // would otherwise still be null.
        this.inflateViews(context);
        initAttrs(context, attrs, defStyleAttr);
        initViews();
    }

    private void inflateViews(Context context) {
        LayoutInflater mInflater = LayoutInflater.from(context);
        View view = mInflater.inflate(R.layout.toolbox_ntextview, this);
        textView = view.findViewById(R.id.nt_TextView);
    }

    private void initAttrs(Context context, AttributeSet attrs, int defStyleAttr) {
        // Mixes android: attributes with custom ones. The TypedArray is recycled at the end, so
        // every value is copied into a field before that.
        TypedArray ta = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.NTextView, defStyleAttr, 0
        );

        // 18sp converted to pixels for the current display, used when no textSize is given. For
        // example, at density 2 and font scale 1 this is 36px.
        int defaultTextSize = (int)TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP,
                18,
                context.getResources().getDisplayMetrics()
        );

        text = ta.getString(R.styleable.NTextView_android_text);
        // Default is black with alpha 0xDD.
        textColor = ta.getColor(R.styleable.NTextView_android_textColor, 0xDD000000);
        textStyle = ta.getInt(R.styleable.NTextView_android_textStyle, Typeface.NORMAL);

        textSize = ta.getDimensionPixelSize(R.styleable.NTextView_android_textSize, defaultTextSize);

        // 0 means no drawable on that side, because setCompoundDrawablesWithIntrinsicBounds treats
        // resource id 0 as none.
        drawableLeft = ta.getResourceId(R.styleable.NTextView_android_drawableLeft, 0);
        drawableRight = ta.getResourceId(R.styleable.NTextView_android_drawableRight, 0);
        drawableTop = ta.getResourceId(R.styleable.NTextView_android_drawableTop, 0);
        drawableBottom = ta.getResourceId(R.styleable.NTextView_android_drawableBottom, 0);

        // Default padding is 8dp in px, for example 24px at density 3.
        drawablePadding = ta.getDimensionPixelSize(R.styleable.NTextView_android_drawablePadding,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, context.getResources().getDisplayMetrics())
        );

        backgroundColor = ta.getColor(R.styleable.NTextView_drawableColor, Color.TRANSPARENT);

        radius = ta.getDimensionPixelSize(R.styleable.NTextView_radius, 0);
        topLeftRadius = ta.getDimensionPixelSize(R.styleable.NTextView_topLeftRadius, 0);
        topRightRadius = ta.getDimensionPixelSize(R.styleable.NTextView_topRightRadius, 0);
        bottomLeftRadius = ta.getDimensionPixelSize(R.styleable.NTextView_bottomLeftRadius, 0);
        bottomRightRadius = ta.getDimensionPixelSize(R.styleable.NTextView_bottomRightRadius, 0);

        // Without borderColor, the -1 default leaves the background without a stroke. borderWidth
        // defaults to 1px and only matters once a color is set.
        borderColor = ta.getColor(R.styleable.NTextView_borderColor, -1);
        borderWidth = ta.getDimensionPixelSize(R.styleable.NTextView_borderWidth, 1);

        isCircle = ta.getBoolean(R.styleable.NTextView_isCircle, false);

        ta.recycle();
    }

    private void initViews() {
        // Text styling runs before setText, and setBackground runs last so it sees every shape
        // field read from the attributes.
        this.setTextColor(textColor);
        this.setTextStyle(textStyle);
        this.setTextSize(textSize);

        this.setText(text);

        this.setDrawable(drawableLeft, drawableTop, drawableRight, drawableBottom);
        this.setDrawablePadding(drawablePadding);

        this.setBackground();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if(isCircle) {
            // Passing the width spec for both dimensions makes the view square, so the oval
            // background draws as a circle.
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true on ACTION_DOWN claims the gesture so the later ACTION_UP is delivered
        // here. The 0.7 alpha is the pressed look.
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            textView.setAlpha(0.7f);
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            textView.setAlpha(1.0f);
            // The click listener fires here on release, with no check of where the finger lifted.
            this.performClick();
            return false;
        } else {
            return super.onTouchEvent(event);
        }
    }

    @Override
    public void setBackgroundColor(int color) {
        // Keeps the color so a later shape rebuild reuses it. The super call swaps the shape
        // background for a plain color until setBackground runs again, for example after
        // setRadius.
        backgroundColor = color;
        super.setBackgroundColor(color);
    }

    public void setText(CharSequence text) {
        this.text = text;
        // Null or empty text is stored in the field but leaves the previously shown text on
        // screen.
        if(!TextUtils.isEmpty(text)) {
            textView.setText(text);
        }
    }

    public void setTextColor(int color) {
        this.textColor = color;
        textView.setTextColor(color);

        // For enterprise users, the theme primary color replaces the requested color on screen,
        // while textColor still records the requested value. If the lookup throws, the requested
        // color stays.
        if (App.me.isEnterpriseUser()) {
            try {
                textView.setTextColor(ColorUtils.Companion.getShared().queryThemePrimaryColor(context));
            } catch (Exception ignored) {
            }
        }
    }

    public void setTextStyle(int textStyle) {
        this.textStyle = textStyle;
        textView.setTypeface(null, textStyle);
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
        // Uses COMPLEX_UNIT_PX because textSize already holds pixels from getDimensionPixelSize.
        // Treating it as sp would scale it a second time.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    public void setDrawableLeft(int drawableLeft) {
        this.drawableLeft = drawableLeft;
        // Sets only the left drawable. Top, right and bottom are cleared on the TextView.
        textView.setCompoundDrawablesWithIntrinsicBounds(drawableLeft, 0, 0, 0);
        if (App.me.isEnterpriseUser()) {
            try {
                for (Drawable drawable : textView.getCompoundDrawables()) {
                    if (drawable != null) {
                        // SRC_IN keeps each drawable's alpha but paints its pixels in the theme
                        // primary color, which turns the icon into a flat tint.
                        drawable.setColorFilter(new PorterDuffColorFilter(ColorUtils.Companion.getShared().queryThemePrimaryColor(context), PorterDuff.Mode.SRC_IN));
                    }
                }
            } catch (Exception e) {
                Log.e(getClass().getSimpleName(), "cannot filter enterprise color");
            }
        }
    }

    public void setDrawableRight(int drawableRight) {
        this.drawableRight = drawableRight;
        // Sets only the right drawable and clears the other three sides, then applies the same
        // enterprise tint as setDrawableLeft.
        textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawableRight, 0);
        if (App.me.isEnterpriseUser()) {
            try {
                for (Drawable drawable : textView.getCompoundDrawables()) {
                    if (drawable != null) {
                        drawable.setColorFilter(new PorterDuffColorFilter(ColorUtils.Companion.getShared().queryThemePrimaryColor(context), PorterDuff.Mode.SRC_IN));
                    }
                }
            } catch (Exception e) {
                Log.e(getClass().getSimpleName(), "cannot filter enterprise color");
            }
        }
    }

    public void setDrawableTop(int drawableTop) {
        this.drawableTop = drawableTop;
        // Clears the other three sides. Unlike the left and right setters, no enterprise tint is
        // applied.
        textView.setCompoundDrawablesWithIntrinsicBounds(0, drawableTop, 0, 0);
    }

    public void setDrawableBottom(int drawableBottom) {
        this.drawableBottom = drawableBottom;
        textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, drawableBottom);
    }

    public void setDrawable(int left, int top, int right, int bottom) {
        this.drawableLeft = left;
        this.drawableRight = right;
        this.drawableTop = top;
        this.drawableBottom = bottom;

        // The TextView takes ids in left, top, right, bottom order. Afterwards every non-null
        // compound drawable is tinted for enterprise users, and a failed color lookup is only
        // logged.
        textView.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
        if (App.me.isEnterpriseUser()) {
            try {
                for (Drawable drawable : textView.getCompoundDrawables()) {
                    if (drawable != null) {
                        drawable.setColorFilter(new PorterDuffColorFilter(ColorUtils.Companion.getShared().queryThemePrimaryColor(context), PorterDuff.Mode.SRC_IN));
                    }
                }
            } catch (Exception e) {
                Log.e(getClass().getSimpleName(), "cannot filter enterprise color");
            }
        }
    }

    public void setDrawablePadding(int drawablePadding) {
        this.drawablePadding = drawablePadding;
        textView.setCompoundDrawablePadding(drawablePadding);
    }


    public void setRadius(int rds) {
        // Each shape setter stores its value and rebuilds the whole background from all fields, so
        // earlier shape settings are kept.
        radius = rds;
        setBackground();
    }

    public void setTopLeftRadius(float rds) {
        topLeftRadius = rds;
        setBackground();
    }

    public void setTopRightRadius(float rds) {
        topRightRadius = rds;
        setBackground();
    }

    public void setBottomLeftRadius(float rds) {
        bottomLeftRadius = rds;
        setBackground();
    }

    public void setBottomRightRadius(float rds) {
        bottomRightRadius = rds;
        setBackground();
    }

    //宽度
    public void setBorderWidth(int bdWidth) {
        // Width in px. It takes effect only while borderColor is not -1.
        borderWidth = bdWidth;
        setBackground();
    }

    //颜色
    public void setBorderColor(int bdColor) {
        borderColor = bdColor;
        setBackground();
    }

    public void setIsCircle(boolean circle) {
        isCircle = circle;
        setBackground();
    }

    private void setBackground() {

        if(shapeDrawable == null) {
            shapeDrawable = new GradientDrawable();
        }

        // Eight values as x/y radius pairs, clockwise from the top-left corner: top-left,
        // top-right, bottom-right, bottom-left.
        shapeDrawable.setCornerRadii(new float[]{
                topLeftRadius,
                topLeftRadius,

                topRightRadius,
                topRightRadius,

                bottomRightRadius,
                bottomRightRadius,

                bottomLeftRadius,
                bottomLeftRadius
        });

        // Unless radius is -1, this single radius takes the place of the per-corner values set
        // just above.
        if (radius != -1) {
            shapeDrawable.setCornerRadius(radius);
        }

        if (borderColor != -1) {
            shapeDrawable.setStroke(borderWidth, borderColor);
        }

        // The oval fills the view bounds, and together with the square size from onMeasure it
        // appears as a circle.
        if(isCircle) {
            shapeDrawable.setShape(GradientDrawable.OVAL);
        }

        shapeDrawable.setColor(backgroundColor);

        // Installs the shape as the view background, replacing any plain color set through
        // setBackgroundColor.
        setBackgroundDrawable(shapeDrawable);
    }

    /**
     * Returns the last value passed to setText, which can differ from the shown text when that
     * value was empty.
     */
    public CharSequence getText() {
        return text;
    }

    /**
     * Changes made directly on this TextView are not recorded in this class's fields.
     */
    public TextView getTextView() {
        return textView;
    }
}
