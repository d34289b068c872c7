/*
 * Shows a row with a title, a content image and an optional right icon, read from XML attributes
 * at construction. The title color read from the attributes is stored in titleColor and applied
 * again on every setTitle call.
 */
package com.garmerel.boutir.widget.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.garmerel.boutir.R;

public class InfoTextImageView extends LinearLayout {

    private TextView titleView;
    private ImageView rightIconView, contentImageView;
    private String title;
    private boolean showRightIcon;
    /**
     * contentImageRes defaults to 0, which leaves the content image empty. rightIcon defaults to
     * as_btn_arrow and showRightIcon to true.
     */
    private int titleColor, contentImageRes, rightIcon;

    public InfoTextImageView(Context context) {
        this(context, null);
    }

    public InfoTextImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public InfoTextImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Used when the title color attribute is absent.
        int defaultTitleColor = ContextCompat.getColor(context, R.color.COLOR_Text_Grey);

        View rootView = LayoutInflater.from(context).inflate(R.layout.view_info_text_image, this);
        titleView = rootView.findViewById(R.id.titleView);
        contentImageView = rootView.findViewById(R.id.contentImageView);
        rightIconView = rootView.findViewById(R.id.rightIconView);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.InfoTextImageView);
        title = typedArray.getString(R.styleable.InfoTextImageView_infoTextImage_title);
        titleColor = typedArray.getColor(R.styleable.InfoTextImageView_infoTextImage_titleColor, defaultTitleColor);
        contentImageRes = typedArray.getResourceId(R.styleable.InfoTextImageView_infoTextImage_contentImageRes, 0);
        rightIcon = typedArray.getResourceId(R.styleable.InfoTextImageView_infoTextImage_rightIcon, R.drawable.as_btn_arrow);
        showRightIcon = typedArray.getBoolean(R.styleable.InfoTextImageView_infoTextImage_showRightIcon, true);
        typedArray.recycle();

        // Finish init
        setTitle(title);
        setTitleColor(titleColor);
        setContentImage(contentImageRes);
        setShowRightIcon(showRightIcon);
        setRightIcon(rightIcon);
    }

    public void setTitle(String title) {
        titleView.setText(title);
        // Applies the stored color again. Because setTitleColor does not update the field, a color
        // set through setTitleColor is replaced on the next setTitle call.
        titleView.setTextColor(titleColor);
    }

    public void setTitleColor(int titleColor) {
        // Takes a resolved color int, not a resource id.
        titleView.setTextColor(titleColor);
    }

    public void setContentImage(int imageRes) {
        contentImageView.setImageResource(imageRes);
    }

    public void setShowRightIcon(boolean showRightIcon) {
        rightIconView.setVisibility(showRightIcon ? VISIBLE : GONE);
    }

    public void setRightIcon(int rightIcon) {
        rightIconView.setImageResource(rightIcon);
    }

    /**
     * Exposed so that callers can set the image by means other than a resource id.
     */
    public ImageView getContentImageView() {
        return contentImageView;
    }

    public void showRightIcon(){rightIconView.setVisibility(VISIBLE);}
    public void hideRightIcon(){rightIconView.setVisibility(GONE);}
}
