/*
 * Wraps an EditText in a TextInputLayout with a left icon and an optional right icon, configured
 * from XML attributes at construction. The title becomes the input layout's hint. The field's top
 * padding switches between 0 and 12dp depending on focus and whether the field holds text. onClick
 * turns the field into a tappable row that can't be edited instead of an input.
 */
package com.garmerel.boutir.widget.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.material.textfield.TextInputLayout;
import com.garmerel.boutir.R;
import com.garmerel.boutir.app.App;
import com.garmerel.boutir.utils.ScreenSizeUtil;

public class InfoIconEditTextView extends LinearLayout {

    private ImageView iconView, rightIconView;
    private EditText contentView;
    private TextInputLayout contentInputLayout;
    private String title, content;
    /**
     * enabled and inputType are applied to the field only when non-empty content is set (see
     * setContent).
     */
    private boolean showArrow, enabled;
    private int iconRes, rightIconRes, inputType;

    public InfoIconEditTextView(Context context) {
        this(context, null);
    }

    public InfoIconEditTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public InfoIconEditTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        View rootView = LayoutInflater.from(context).inflate(R.layout.view_info_icon_edittext, this);
        iconView = rootView.findViewById(R.id.iconView);
        contentInputLayout = rootView.findViewById(R.id.contentInputLayout);
        contentView = rootView.findViewById(R.id.contentView);
        rightIconView = rootView.findViewById(R.id.rightIconView);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.InfoIconEditTextView);
        title = typedArray.getString(R.styleable.InfoIconEditTextView_vh_title_string);
        content = typedArray.getString(R.styleable.InfoIconEditTextView_vh_content_string);
        showArrow = typedArray.getBoolean(R.styleable.InfoIconEditTextView_vh_show_right_icon_bool, false);
        enabled = typedArray.getBoolean(R.styleable.InfoIconEditTextView_vh_enabled_bool, true);
        iconRes = typedArray.getResourceId(R.styleable.InfoIconEditTextView_ici_src, 0);
        // The right icon falls back to as_btn_arrow and the left icon to 0, which leaves the icon
        // view empty. inputType defaults to plain text.
        rightIconRes = typedArray.getResourceId(R.styleable.InfoIconEditTextView_vh_right_icon_id, R.drawable.as_btn_arrow);
        inputType = typedArray.getInt(R.styleable.InfoIconEditTextView_vh_inputType, InputType.TYPE_CLASS_TEXT);
        typedArray.recycle();

        setIcon(iconRes);
        setTitle(title);
        setContent(content);
        setShowArrow(showArrow);
        setRightIconRes(rightIconRes);
        // On focus, the keyboard is shown and the field always gets 12dp top padding. On focus
        // loss, the keyboard is hidden and the padding is recomputed from the text, so an empty
        // unfocused field collapses to 0.
        contentView.setOnFocusChangeListener((v, isFocus) -> {
            if (isFocus) {
                App.me.showKeyboardFor((EditText) v);
                contentView.setPadding(0, ScreenSizeUtil.Companion.getShared().dpToPx(12),0,0);
            } else {
                App.me.hiddenKeyboardFor((EditText) v);
                adjustEditTextPadding();
            }
        });

    }

    /**
     * For example, after typing "abc" and leaving the field the padding stays at 12dp, and after
     * clearing it the padding drops to 0.
     */
    private void adjustEditTextPadding() {
        if (TextUtils.isEmpty(contentView.getText())) {
            contentView.setPadding(0,0,0,0);
        } else {
            contentView.setPadding(0, ScreenSizeUtil.Companion.getShared().dpToPx(12),0,0);
        }
    }

    public void setIcon(int iconResId) {
        iconView.setImageResource(iconResId);
    }

    public void setTitle(String title) {
        contentInputLayout.setHint(title);
    }

    public void setContent(String content) {
        // Input type, enabled state and cursor are set only in this branch. A view built with no
        // content therefore keeps the EditText's own input type and enabled state.
        if (!TextUtils.isEmpty(content)) {
            contentView.setText(content);
            contentView.setInputType(inputType);
            contentView.setEnabled(enabled);
            // Moves the cursor to the end of the given text.
            contentView.setSelection(content.length());
            contentView.setPadding(0, ScreenSizeUtil.Companion.getShared().dpToPx(12),0,0);
        } else {
            contentView.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * Makes the whole row act as a button. The field can no longer take focus or soft input, and
     * both the field and this layout pass taps to the same listener, so a tap anywhere on the row
     * reaches it, including on the text. No other method here undoes this.
     */
    public void onClick(OnClickListener onClickListener) {

            // content hint
            contentInputLayout.setClickable(false);

            // rightIconView
            rightIconView.setClickable(false);

            // iconView
            iconView.setClickable(false);

            // contentView
            contentView.setFocusable(false);
            contentView.setFocusableInTouchMode(false);
            contentView.setInputType(InputType.TYPE_NULL);
            contentView.setClickable(true);
            contentView.setOnClickListener(onClickListener);

            // Self view
            setClickable(true);
            setOnClickListener(onClickListener);
    }

    public void clearContent() {
        // Padding is not reset here; it changes on the next focus loss or setContent call.
        contentView.setText("");
    }

    public void setShowArrow(boolean showArrow) {
        rightIconView.setVisibility(showArrow ? VISIBLE : GONE);
    }

    public void setRightIconRes(int rightIconRes) {
        rightIconView.setImageResource(rightIconRes);
    }

    public String getContent() {
        return contentView.getText().toString();
    }

    public EditText getContentView() {
        return contentView;
    }

    public void setOnTextChangedListener(TextWatcher onTextChangedListener) {
        // Removing the watcher first means passing the same watcher twice registers it only once.
        contentView.removeTextChangedListener(onTextChangedListener);
        contentView.addTextChangedListener(onTextChangedListener);
    }
}
