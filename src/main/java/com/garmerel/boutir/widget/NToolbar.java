/*
 * Builds a top bar by inflating its own layout into an androidx Toolbar and sending the Toolbar's
 * title and subtitle calls to its own TextViews. The three-argument constructor inflates the
 * layout, finds the child views, colours the texts, then reads the XML attributes to show or hide
 * each part. setTitle and setSubtitle can run before those views exist, so until then they store
 * values in the pending fields, and the constructor replays those values last. Screens reach the
 * individual parts through the getters.
 */
package com.garmerel.boutir.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.garmerel.boutir.R;
import com.garmerel.boutir.utils.ColorUtils;

/**
 * The screens' top bar (id toolbar): a left icon (back by default) and left text, a centred title
 * and subtitle, and on the right up to two icons and a text button. The screens set the
 * background to the theme colour on resume; texts take the theme's header text colour.
 *
 * XML: app:title and app:subtitle (the Toolbar's own), app:leftIcon (@null hides it),
 * app:leftText, app:rightText, app:rightIcon, app:rightIcon2; parts left unset stay hidden.
 */
public class NToolbar extends Toolbar {

    private ImageView leftIconView;
    private TextView leftTextView;
    private TextView titleTextView;
    private TextView subtitleTextView;
    private TextView rightTextView;
    private ImageView rightIconView;
    private ImageView rightIcon2View;

    // Toolbar's constructor sets title and subtitle before the views below exist; they wait here.
    private CharSequence pendingTitle;
    private CharSequence pendingSubtitle;

    public NToolbar(Context context) {
        this(context, null);
    }

    public NToolbar(Context context, AttributeSet attrs) {
        this(context, attrs, androidx.appcompat.R.attr.toolbarStyle);
    }

    public NToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.widget_ntoolbar, this, true);
        leftIconView = findViewById(R.id.ntoolbarLeftIconView);
        leftTextView = findViewById(R.id.ntoolbarLeftTextView);
        titleTextView = findViewById(R.id.ntoolbarTitleView);
        subtitleTextView = findViewById(R.id.ntoolbarSubtitleView);
        rightTextView = findViewById(R.id.ntoolbarRightTextView);
        rightIconView = findViewById(R.id.ntoolbarRightIconView);
        rightIcon2View = findViewById(R.id.ntoolbarRightIcon2View);
        // Removes the Toolbar's default start and end insets, so the inflated layout can reach
        // both edges of the bar.
        setContentInsetsAbsolute(0, 0);

        int headerText = ColorUtils.Companion.getShared().queryThemeHeaderTextColor(context);
        titleTextView.setTextColor(headerText);
        subtitleTextView.setTextColor(headerText);
        leftTextView.setTextColor(headerText);
        rightTextView.setTextColor(headerText);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NToolbar);
        // hasValue tells "unset" apart from "@null": an unset leftIcon shows the back arrow, while
        // @null gives resource id 0, which setIcon hides.
        int leftIcon = a.hasValue(R.styleable.NToolbar_leftIcon)
                ? a.getResourceId(R.styleable.NToolbar_leftIcon, 0) : R.drawable.as_btn_hdr_back;
        setIcon(leftIconView, leftIcon);
        setIcon(rightIconView, a.getResourceId(R.styleable.NToolbar_rightIcon, 0));
        setIcon(rightIcon2View, a.getResourceId(R.styleable.NToolbar_rightIcon2, 0));
        setTextOrHide(leftTextView, a.getText(R.styleable.NToolbar_leftText));
        setTextOrHide(rightTextView, a.getText(R.styleable.NToolbar_rightText));
        // Every attribute is read above, before the TypedArray is returned with recycle.
        a.recycle();

        // Must come after the findViewById calls: the view fields are now set, so the pending
        // texts reach the TextViews instead of being stored again.
        setTitle(pendingTitle);
        setSubtitle(pendingSubtitle);
    }

    private static void setIcon(ImageView view, int resId) {
        // A resource id of 0 means no icon, as getResourceId returns for an unset attribute.
        if (resId != 0) {
            view.setImageResource(resId);
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    private static void setTextOrHide(TextView view, CharSequence text) {
        view.setText(text);
        // Null and "" both hide the view, so clearing a text also removes its space.
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    @Override
    public void setTitle(CharSequence title) {
        if (titleTextView == null) {
            pendingTitle = title;
            return;
        }
        // Unlike the subtitle, the title stays visible even when the text is empty.
        titleTextView.setText(title);
    }

    @Override
    public CharSequence getTitle() {
        // Before inflation this returns the stored title, so a title set early reads back the
        // same.
        return titleTextView == null ? pendingTitle : titleTextView.getText();
    }

    @Override
    public void setSubtitle(CharSequence subtitle) {
        if (subtitleTextView == null) {
            pendingSubtitle = subtitle;
            return;
        }
        setTextOrHide(subtitleTextView, subtitle);
    }

    @Override
    public CharSequence getSubtitle() {
        return subtitleTextView == null ? pendingSubtitle : subtitleTextView.getText();
    }

    @Override
    public void setSubtitleTextColor(int color) {
        // A colour set before the subtitle view exists is not kept; the constructor then applies
        // the header text colour.
        if (subtitleTextView != null) {
            subtitleTextView.setTextColor(color);
        }
    }

    public ImageView getLeftIconView() {
        return leftIconView;
    }

    public TextView getLeftTextView() {
        return leftTextView;
    }

    public TextView getSubtitleTextView() {
        return subtitleTextView;
    }

    public TextView getRightTextView() {
        return rightTextView;
    }

    public ImageView getRightIconView() {
        return rightIconView;
    }

    public ImageView getRightIcon2View() {
        return rightIcon2View;
    }

    public int getRightTextColor() {
        return rightTextView.getCurrentTextColor();
    }

    public void setRightTextColor(int color) {
        rightTextView.setTextColor(color);
    }

    public void setRightText(int resId) {
        // An empty string resource hides the button, the same as an unset app:rightText.
        setTextOrHide(rightTextView, getContext().getText(resId));
    }
}
