/*
 * Builds a labelled sign-up text field by inflating view_signup_edittext into this LinearLayout,
 * reading the InfoEditTextView attributes and passing each one through the matching public setter,
 * so XML and code configure the field the same way. A TextInputLayout shows the title as its hint,
 * the inner EditText holds the value, and an optional icon sits to its right. The EditText's top
 * padding switches between 12dp and 0 depending on focus and on whether it holds text.
 */
package com.garmerel.boutir.widget.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputLayout;
import com.garmerel.boutir.R;
import com.garmerel.boutir.utils.AppUtils;
import com.garmerel.boutir.utils.ColorUtils;
import com.garmerel.boutir.utils.Density;
import com.garmerel.boutir.utils.EditTextUtilsKt;
import com.garmerel.boutir.utils.ScreenSizeUtil;

public class SignUpEditTextView extends LinearLayout {
    private String title, content;
    private boolean showArrow, enabled;
    /**
     * The last four ints hold resource ids, with -1 meaning the attribute was absent; the matching
     * setters ignore -1.
     */
    private int rightIconRes, inputType , bgColor, titleColor, contentColor;

    private RelativeLayout rootView;
    private TextInputLayout contentInputLayout;
    private EditText contentView;
    private ImageView rightIconView;

    public SignUpEditTextView(Context context) {
        this(context, null);
    }

    public SignUpEditTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SignUpEditTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater inflater = LayoutInflater.from(context);

        View view = inflater.inflate(R.layout.view_signup_edittext, this);
        rootView = view.findViewById(R.id.layout_signup_edittext_root);
        contentInputLayout = view.findViewById(R.id.layout_signup_edittext_inputl);
        contentView = view.findViewById(R.id.layout_signup_edittext_content);
        rightIconView = view.findViewById(R.id.layout_signup_edittext_arrow);

        // Attributes left unset fall back to no arrow, enabled, the as_btn_arrow icon, plain text
        // input and -1 for the resource ids.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.InfoEditTextView);
        title = a.getString(R.styleable.InfoEditTextView_info_title);
        content = a.getString(R.styleable.InfoEditTextView_info_content);
        showArrow = a.getBoolean(R.styleable.InfoEditTextView_info_show_arrow, false);
        enabled = a.getBoolean(R.styleable.InfoEditTextView_info_enabled, true);
        rightIconRes = a.getResourceId(R.styleable.InfoEditTextView_info_right_icon_res, R.drawable.as_btn_arrow);
        inputType = a.getInt(R.styleable.InfoEditTextView_android_inputType, InputType.TYPE_CLASS_TEXT);
        bgColor = a.getResourceId(R.styleable.InfoEditTextView_info_background, -1);
        titleColor = a.getResourceId(R.styleable.InfoEditTextView_info_title_color, -1);
        contentColor = a.getResourceId(R.styleable.InfoEditTextView_info_content_color, -1);
        a.recycle();

        setTitle(title);
        setTitleColor(titleColor);
        setInputType(inputType);
        setContent(content);
        setContentColor(contentColor);
        setShowArrow(showArrow);
        setRightIconRes(rightIconRes);
        setViewBackgroundColor(bgColor);

        // Gaining focus hides and then re-shows the soft keyboard and adds 12dp of top padding.
        // Losing focus hides the keyboard and lets adjustEditTextPadding choose the padding from
        // the current text.
        contentView.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                AppUtils.Companion.getShared().hideKeyboard(v);
                AppUtils.Companion.getShared().showKeyborad(v);

                contentView.setPadding(0, Density.INSTANCE.dp2px(getContext(), 12f), 0, 0);
            } else {
                AppUtils.Companion.getShared().hideKeyboard(v);

                adjustEditTextPadding();
            }
        });

        // A tap on the field shows its cursor. A tap anywhere on the root row moves focus to the
        // EditText, which runs the focus listener above.
        contentView.setOnClickListener(v -> contentView.setCursorVisible(true));
        rootView.setOnClickListener(v -> contentView.requestFocus());

        // ORs the no-suggestions flag onto whatever type setInputType applied. A later
        // setInputType or setEditTextEnable call replaces the whole type and drops this flag.
        contentView.setInputType(contentView.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        EditTextUtilsKt.setCursorColor(contentView, ColorUtils.Companion.getShared().getColor(context, R.color.COLOR_White));
    }

    /**
     * Runs on focus loss and gives the same two states as setContent: empty text gets no padding,
     * and any text gets 12dp of top padding.
     */
    private void adjustEditTextPadding() {
        if (TextUtils.isEmpty(contentView.getText())) {
            contentView.setPadding(0, 0, 0, 0);
        } else {
            contentView.setPadding(0, ScreenSizeUtil.Companion.getShared().dpToPx(12), 0, 0);
        }
    }

    public void setViewBackgroundColor(int backgroundRes) {
        if (backgroundRes != -1) {
            rootView.setBackgroundResource(backgroundRes);
        }
    }

    /**
     * The id is applied as the hint's text appearance style, not as a colour value.
     */
    public void setTitleColor(int textAppearanceRes) {
        if (textAppearanceRes != -1) {
            contentInputLayout.setHintTextAppearance(textAppearanceRes);
        }
    }

    public void setTitle(CharSequence title) {
        if (!TextUtils.isEmpty(title)) {
            contentInputLayout.setHint(title);
        }
    }

    /**
     * Non-empty text is set, the stored enabled state is reapplied, the cursor moves to the end
     * and 12dp of top padding is added. Null or empty input only clears the padding and leaves any
     * existing text in place.
     */
    public void setContent(String content) {
        if (!TextUtils.isEmpty(content)) {
            contentView.setText(content);
            contentView.setEnabled(enabled);
            contentView.setSelection(content.length());

            contentView.setPadding(0, Density.INSTANCE.dp2px(getContext(), 12f), 0, 0);
        } else {
            contentView.setPadding(0, 0, 0, 0);
        }
    }

    public void setContentColor(int colorRes) {
        if (colorRes != -1) {
            contentView.setTextColor(ContextCompat.getColor(getContext(), colorRes));
        }
    }

    public void setInputType(int type) {
        contentView.setInputType(type);
    }

    public void setShowArrow(boolean showArrow) {
        rightIconView.setVisibility(showArrow ? VISIBLE : GONE);
    }

    public void setRightIconRes(int rightIconRes) {
        rightIconView.setImageResource(rightIconRes);
    }

    /**
     * Strips leading and trailing whitespace, so "  ab " yields "ab" and text made only of spaces
     * yields "".
     */
    public String getContent() {
        return contentView.getText().toString().trim();
    }

    public EditText getContentView() {
        return contentView;
    }

    /**
     * Disabling removes focus, long press and typing (TYPE_NULL). Enabling restores them with
     * plain TYPE_CLASS_TEXT, which replaces any earlier input type.
     */
    public void setEditTextEnable(boolean enable) {
        contentView.setFocusable(enable);
        contentView.setFocusableInTouchMode(enable);
        contentView.setLongClickable(enable);
        contentView.setInputType(enable ? InputType.TYPE_CLASS_TEXT : InputType.TYPE_NULL);
    }
}
