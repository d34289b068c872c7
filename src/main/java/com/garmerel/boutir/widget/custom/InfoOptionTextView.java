/*
 * Shows a row with a title, content text and an optional right icon, filled from XML attributes
 * and themed through ColorUtils. Attributes are read only when the view is built with an
 * AttributeSet, so a view created in code keeps the layout's own text, colors and icon. At init
 * the title color is set twice: setTitle applies the theme header color, then the attribute color
 * overrides it. Later setTitle calls apply the theme color again. viewHolder lets a caller attach
 * any object to the row.
 */
package com.garmerel.boutir.widget.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.garmerel.boutir.R;
import com.garmerel.boutir.utils.ColorUtils;

public class InfoOptionTextView extends LinearLayout {

    private TextView titleView, contentView;
    private ImageView rightIconView;
    private String title, content;
    private boolean showRightIcon, showContent;
    private int titleColor, contentColor, contentLeftIcon, rightIcon;

    private Object viewHolder;
    /**
     * Kept for the ContextCompat color lookups in the setters.
     */
    private Context context;

    public InfoOptionTextView(Context context) {
        this(context, null);
    }

    public InfoOptionTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public InfoOptionTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {

        int defaultTitleColor = ContextCompat.getColor(context, R.color.COLOR_Dim_Green);
        int defaultContentColor = ContextCompat.getColor(context, R.color.COLOR_Theme_Green);

        View rootView = LayoutInflater.from(context).inflate(R.layout.view_info_option_text, this);
        titleView = rootView.findViewById(R.id.titleView);
        contentView = rootView.findViewById(R.id.contentView);
        rightIconView = rootView.findViewById(R.id.rightIconView);

        if (null != attrs) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.InfoOptionTextView);
            title = typedArray.getString(R.styleable.InfoOptionTextView_infoOptionText_titleContent);
            titleColor = typedArray.getColor(R.styleable.InfoOptionTextView_infoOptionText_titleColor, defaultTitleColor);
            content = typedArray.getString(R.styleable.InfoOptionTextView_infoOptionText_contentText);
            contentColor = typedArray.getColor(R.styleable.InfoOptionTextView_infoOptionText_contentColor, defaultContentColor);
            contentLeftIcon = typedArray.getResourceId(R.styleable.InfoOptionTextView_infoOptionText_contentLeftIcon, 0);
            // An unset right icon falls back to as_btn_arrow. Both the right icon and the content
            // are shown by default.
            rightIcon = typedArray.getResourceId(R.styleable.InfoOptionTextView_infoOptionText_rightIcon, R.drawable.as_btn_arrow);
            showRightIcon = typedArray.getBoolean(R.styleable.InfoOptionTextView_infoOptionText_showRightIcon, true);
            showContent = typedArray.getBoolean(R.styleable.InfoOptionTextView_infoOptionText_showContent, true);
            typedArray.recycle();

            // Finish init
            setTitle(title);
            // Runs after setTitle so that the attribute color (COLOR_Dim_Green by default) wins
            // over the theme color setTitle just applied.
            titleView.setTextColor(titleColor);
            contentView.setTextColor(contentColor);
            contentView.setCompoundDrawablesWithIntrinsicBounds(contentLeftIcon, 0, 0, 0);
            setShowContent(showContent);
            setContent(content);
            setShowRightIcon(showRightIcon);
            setRightIcon(rightIcon);
        }
    }

    public void setTitle(String title) {
        // An empty or null title keeps the current text, but the color below is still applied.
        if (!TextUtils.isEmpty(title))
            titleView.setText(title);

        try {
            // If the theme color cannot be resolved, the error is logged and the title keeps its
            // current color.
            titleView.setTextColor(ContextCompat.getColor(context, ColorUtils.Companion.getShared().getThemeHeaderText()));
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "cannot filter enterprise color");
        }
    }

    public void setContent(String content) {
        // Null becomes an empty string, so the content view is cleared rather than keeping its old
        // text.
        if (null == content)
            content = "";
        contentView.setText(content);
    }

    /**
     * Both color setters take a color resource id and resolve it. The constructor, by contrast,
     * uses a color int already resolved from the attributes.
     */
    public void setTitleColor(int colorRes) {
        titleView.setTextColor(ContextCompat.getColor(context, colorRes));
    }

    public void setContentColor(int colorRes) {
        contentView.setTextColor(ContextCompat.getColor(context, colorRes));
    }

    public void setShowContent(boolean showContent) {
        // INVISIBLE keeps the content's space in the layout, whereas a hidden right icon uses GONE
        // and gives up its space.
        if (showContent)
            contentView.setVisibility(VISIBLE);
        else
            contentView.setVisibility(INVISIBLE);
    }

    public void setTitleSize(float size) {
        titleView.setTextSize(size);
    }

    public void setContentSize(float size) {
        contentView.setTextSize(size);
    }

    public void setShowRightIcon(boolean showRightIcon) {
        rightIconView.setVisibility(showRightIcon ? VISIBLE : GONE);
    }

    public void setRightIcon(int rightIcon) {
        rightIconView.setImageResource(rightIcon);
    }

    public void showRightIcon(){rightIconView.setVisibility(VISIBLE);}
    public void hideRightIcon(){rightIconView.setVisibility(GONE);}

    public Object getViewHolder() {
        return viewHolder;
    }

    /**
     * Only stored; this class never reads it.
     */
    public void setViewHolder(Object viewHolder) {
        this.viewHolder = viewHolder;
    }
}
