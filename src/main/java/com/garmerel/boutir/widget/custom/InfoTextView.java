/*
 * Shows a row with a title, content text and an optional right icon, read from XML attributes at
 * construction. The content text and a badge share one TextView: a badge, when given, replaces the
 * content text and restyles the view as a red badge with white text. The content color and the
 * right icon tint come from the theme, resolved against the activity that FinishActivityManager
 * reports as current. Failures there are only logged or printed.
 */
package com.garmerel.boutir.widget.custom;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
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
import com.garmerel.boutir.app.App;
import com.garmerel.boutir.manager.FinishActivityManager;
import com.garmerel.boutir.utils.ColorUtils;
import com.garmerel.boutir.utils.DrawableUtilsKt;

public class InfoTextView extends LinearLayout {

    private TextView titleView, contentView;
    private ImageView rightIconView;
    private String title, content, contentBadgeCount;
    private boolean showRightIcon, showContent;
    /**
     * contentColor holds only until setContent runs with non-empty text while there is a current
     * activity; setContent then swaps in the theme text color.
     */
    private int titleColor, contentColor, contentLeftIcon, rightIcon;

    public InfoTextView(Context context) {
        this(context, null);
    }

    public InfoTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public InfoTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        int defaultTitleColor = ContextCompat.getColor(context, R.color.COLOR_Text_Grey);
        int defaultContentColor = ContextCompat.getColor(context, R.color.COLOR_Theme_Green);

        View rootView = LayoutInflater.from(context).inflate(R.layout.view_info_text, this);
        titleView = rootView.findViewById(R.id.titleView);
        contentView = rootView.findViewById(R.id.contentView);
        rightIconView = rootView.findViewById(R.id.rightIconView);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.InfoTextView);
        title = typedArray.getString(R.styleable.InfoTextView_infoText_titleContent);
        titleColor = typedArray.getColor(R.styleable.InfoTextView_infoText_titleColor, defaultTitleColor);
        content = typedArray.getString(R.styleable.InfoTextView_infoText_contentText);
        contentColor = typedArray.getColor(R.styleable.InfoTextView_infoText_contentColor, defaultContentColor);
        contentLeftIcon = typedArray.getResourceId(R.styleable.InfoTextView_infoText_contentLeftIcon, 0);
        contentBadgeCount = typedArray.getString(R.styleable.InfoTextView_infoText_contentBadgeCount);
        // The right icon defaults to as_btn_arrow, and both the content and the right icon are
        // shown by default.
        rightIcon = typedArray.getResourceId(R.styleable.InfoTextView_infoText_rightIcon, R.drawable.as_btn_arrow);
        showRightIcon = typedArray.getBoolean(R.styleable.InfoTextView_infoText_showRightIcon, true);
        showContent = typedArray.getBoolean(R.styleable.InfoTextView_infoText_showContent, true);
        typedArray.recycle();

        // Finish init
        setTitle(title);
        titleView.setTextColor(titleColor);
        // Set before setContent, so this is the visible color only when the content is empty or
        // the theme color cannot be applied.
        contentView.setTextColor(contentColor);
        contentView.setCompoundDrawablesWithIntrinsicBounds(contentLeftIcon, 0, 0, 0);
        setShowContent(showContent);
        setContent(content);
        // Runs after setContent so that a non-empty badge overrides the content text.
        setContentBadgeCount(contentBadgeCount);
        setShowRightIcon(showRightIcon);
        setRightIcon(rightIcon);
    }

    public void setTitle(String title) {

        // Null or empty titles are ignored, keeping the layout's text.
        if (!TextUtils.isEmpty(title))
            titleView.setText(title);
    }

    public void setTextTypeFace(Typeface typeface){
        titleView.setTypeface(typeface);
    }

    public void setContent(String content) {

        // Empty content is ignored, so passing "" does not clear text already shown.
        if (!TextUtils.isEmpty(content)) {
            contentView.setText(content);
            try {
                // The theme color is resolved against the current activity rather than this view's
                // context. If there is no current activity, the color is left as it is.
                Activity activity = FinishActivityManager.Companion.getShared().currentActivity();
                if (null != activity)
                    contentView.setTextColor(ColorUtils.Companion.getShared().getColor(activity, R.color.COLOR_Theme_text));
            } catch (Exception e) {
                Log.e(getClass().getSimpleName(), "cannot filter enterprise color");
            }
        }
    }

    public String getContent() {
        return contentView.getText().toString();
    }

    public void setContentBadgeCount(String badge) {

        // An empty badge changes nothing. Once a badge is applied, no method here removes its
        // background.
        if (!TextUtils.isEmpty(badge)) {
            contentView.setBackgroundResource(R.drawable.shape_red_badge_24);
            contentView.setTextColor(ContextCompat.getColor(getContext(), R.color.COLOR_White));
            contentView.setText(badge);
        }
    }

    public void setShowContent(boolean showContent) {

        // INVISIBLE keeps the content's space in the layout, unlike the right icon, which uses
        // GONE.
        if (showContent)
            contentView.setVisibility(VISIBLE);
        else
            contentView.setVisibility(INVISIBLE);
    }

    public void setShowRightIcon(boolean showRightIcon) {
        rightIconView.setVisibility(showRightIcon ? VISIBLE : GONE);
    }

    public void setRightIcon(int rightIcon) {
        rightIconView.setImageResource(rightIcon);

        try {
            // Only enterprise users get the icon tinted with the theme primary color; other users
            // see the drawable's own colors. Any error is printed, and the icon keeps its untinted
            // image.
            if (App.me.isEnterpriseUser()) {
                Activity activity = FinishActivityManager.Companion.getShared().currentActivity();
                if (null != activity)
                    DrawableUtilsKt.setFilterColor(rightIconView, activity, ColorUtils.Companion.getShared().getThemePrimaryColorIds());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Exposes the view shared by the content text and the badge, so callers can style it directly.
     */
    public TextView getContentView() {
        return contentView;
    }

    public void showRightIcon(){rightIconView.setVisibility(VISIBLE);}
    public void hideRightIcon(){rightIconView.setVisibility(GONE);}
}
