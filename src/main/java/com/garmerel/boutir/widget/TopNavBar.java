/*
 * Sets up a navigation bar that is already in an activity's layout. The Builder finds the bar's
 * child views once, and each builder call changes those views straight away rather than storing
 * settings for later. The left and right sides each show either an icon or a text, and choosing
 * one hides the other. build() only wraps the found views in a TopNavBar, which keeps the Builder
 * so setTitle can reuse its logic, and adds visibility helpers and getters.
 */
package com.garmerel.boutir.widget;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmerel.boutir.R;
import com.garmerel.boutir.app.App;

public class TopNavBar {

    private RelativeLayout rootView;
    private ImageView leftIconView;
    private TextView leftTextView;
    private ImageView titleIconView;
    private TextView titleView;
    private ImageView rightIconView;
    private TextView rightTextView;

    /**
     * Kept so that setTitle goes through Builder.title and gets the same visibility handling as
     * the first setup.
     */
    private Builder builder;

    /**
     * Takes the views the builder found; the subtitle view is not among them, so it has no getter
     * here.
     */
    private TopNavBar(Builder builder) {

        this.rootView = builder.rootView;
        this.leftIconView = builder.leftIconView;
        this.leftTextView = builder.leftTextView;
        this.titleIconView = builder.titleIconView;
        this.titleView = builder.titleTextView;
        this.rightIconView = builder.rightIconView;
        this.rightTextView = builder.rightTextView;

        this.builder = builder;
    }

    public static class Builder {

        private RelativeLayout rootView;
        private ImageView leftIconView;
        private TextView leftTextView;
        private ImageView titleIconView;
        private TextView titleTextView;
        private TextView subTitleTextView;
        private ImageView rightIconView;
        private TextView rightTextView;

        private Activity context;

        /**
         * The activity's content must already contain the view with viewId, for example after
         * setContentView. Activity.findViewById returns null otherwise, and the child lookups that
         * follow would then throw. Child ids such as R.id.left_icon are searched only inside that
         * root.
         */
        public Builder(Activity context, int viewId) {
            this.context = context;
            this.rootView = context.findViewById(viewId);
            this.leftIconView = rootView.findViewById(R.id.left_icon);
            this.leftTextView = rootView.findViewById(R.id.left_text);
            this.titleIconView = rootView.findViewById(R.id.title_icon);
            this.titleTextView = rootView.findViewById(R.id.title);
            this.subTitleTextView = rootView.findViewById(R.id.sub_title);
            this.rightIconView = rootView.findViewById(R.id.right_icon);
            this.rightTextView = rootView.findViewById(R.id.right_text);
        }

        // Left
        public Builder leftIcon(int iconResId) {
            // Shows the icon and hides the left text, so a later leftText call switches this side
            // back to text.
            leftIconView.setVisibility(View.VISIBLE);
            leftTextView.setVisibility(View.GONE);
            leftIconView.setImageResource(iconResId);
            return this;
        }

        public Builder leftIconColor(int color) {
            // color is a color resource id resolved through App.me's resources, not an ARGB value;
            // it tints the icon as a color filter.
            leftIconView.setColorFilter(App.me.getResources().getColor(color));
            return this;
        }

        /**
         * Resolves the string resource with the activity and passes it to leftText(String), which
         * handles the visibility.
         */
        public Builder leftText(int text) {
            leftText(context.getString(text));
            return this;
        }

        public Builder leftText(String text) {
            leftTextView.setVisibility(View.VISIBLE);
            leftIconView.setVisibility(View.GONE);
            leftTextView.setText(text);
            return this;
        }
        /**
         * typeface is a style constant such as Typeface.BOLD; a null family keeps the default font
         * in that style.
         */
        public Builder leftTextTypeface(int typeface)
        {
            leftTextView.setTypeface(null,typeface);
            return this;
        }
        public Builder leftTextColor(int color) {
            leftTextView.setTextColor(App.me.getResources().getColor(color));
            return this;
        }

        /**
         * Only the icon gets this listener; when the side shows text, clicks need onLeftTextClick.
         */
        public Builder onLeftIconClick(View.OnClickListener listener) {
            leftIconView.setOnClickListener(listener);
            return this;
        }

        public Builder onLeftTextClick(View.OnClickListener listener) {
            leftTextView.setOnClickListener(listener);
            return this;
        }

        // Title
        public Builder titleIcon(int iconResId) {
            // Unlike the side slots, setting the title icon leaves the title text visible, so both
            // can show together.
            titleIconView.setVisibility(View.VISIBLE);
            titleIconView.setImageResource(iconResId);
            return this;
        }

        public Builder titleIconColor(int color) {
            titleIconView.setColorFilter(App.me.getResources().getColor(color));
            return this;
        }

        public Builder title(String text) {
            titleTextView.setVisibility(View.VISIBLE);
            titleTextView.setText(text);
            return this;
        }

        public Builder title(int text) {
            title(context.getString(text));
            return this;
        }

        /**
         * Shows the subtitle and fills it from a string resource; subTitleSetText does the same
         * for any CharSequence, including styled text.
         */
        public Builder subTitle(int text)
        {
            subTitleTextView.setVisibility(View.VISIBLE);
            subTitleTextView.setText(context.getString(text));
            return this;
        }

        public Builder subTitleSetText(CharSequence text)
        {
            subTitleTextView.setVisibility(View.VISIBLE);
            subTitleTextView.setText(text);
            return this;
        }

        public Builder titleTypeface(int typefacee)
        {
            titleTextView.setTypeface(null,typefacee);
            return this;
        }

        public Builder titleTextColor(int color) {
            titleTextView.setTextColor(App.me.getResources().getColor(color));
            return this;
        }

        // Right
        public Builder rightIcon(int iconResId) {
            // Same icon-or-text rule as the left side: the right text is hidden here and shown
            // again by rightText.
            rightIconView.setVisibility(View.VISIBLE);
            rightTextView.setVisibility(View.GONE);
            rightIconView.setImageResource(iconResId);
            return this;
        }

        public Builder rightIconColor(int color) {
            rightIconView.setColorFilter(App.me.getResources().getColor(color));
            return this;
        }

        public Builder rightText(String text) {
            rightIconView.setVisibility(View.GONE);
            rightTextView.setVisibility(View.VISIBLE);
            rightTextView.setText(text);
            return this;
        }

        public Builder rightText(int text) {
            rightText(context.getString(text));
            return this;
        }

        public Builder rightTextTypeface(int typeface)
        {
            rightTextView.setTypeface(null,typeface);
            return this;
        }

        public Builder rightTextColor(int color) {
            rightTextView.setTextColor(App.me.getResources().getColor(color));
            return this;
        }

        public Builder onRightIconClick(View.OnClickListener listener) {
            rightIconView.setOnClickListener(listener);
            return this;
        }

        public Builder onRightTextClick(View.OnClickListener listener) {
            rightTextView.setOnClickListener(listener);
            return this;
        }

        // Overall
        public Builder backgroundColor(int color) {
            rootView.setBackgroundColor(App.me.getResources().getColor(color));
            return this;
        }

        /**
         * The views are already set up by now, so this only captures them; calling build twice
         * gives two objects over the same views.
         */
        public TopNavBar build() {
            return new TopNavBar(this);
        }

    }

    /**
     * Goes through the builder so the title view is made visible as well as updated.
     */
    public void setTitle(String text) {
        builder.title(text);
    }

    /**
     * Hides the icon and the text together, leaving the left slot empty.
     */
    public void hideLeft() {
        leftIconView.setVisibility(View.GONE);
        leftTextView.setVisibility(View.GONE);
    }

    public void hideRight() {
        rightIconView.setVisibility(View.GONE);
        rightTextView.setVisibility(View.GONE);
    }

    /**
     * Only changes visibility; the text shown is whatever rightText set earlier, or the layout's
     * own text.
     */
    public void showRightText() {
        rightIconView.setVisibility(View.GONE);
        rightTextView.setVisibility(View.VISIBLE);
    }

    public ImageView getRightIconView()
    {
        return rightIconView;
    }

    public TextView getRightTextView()
    {
        return rightTextView;
    }

    public ImageView getLeftIconView()
    {
        return leftIconView;
    }

    public TextView getLeftTextView()
    {
        return leftTextView;
    }

    public TextView getTitleView(){
        return titleView;
    }

    public ImageView getTitleIconView(){
        return titleIconView;
    }
    public RelativeLayout getRootView() {
        return rootView;
    }
}
