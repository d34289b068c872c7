/*
 * Input row inflated from info_input_view. It looks up its title, subtitle, editable field, and
 * front and end text views once, and hands them to callers through getters.
 */
package com.garmerel.boutir.widget;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmerel.boutir.R;
import com.garmerel.boutir.widget.info.InfoBase;

public class InfoInputView extends InfoBase {

    private TextView titleTextView, subTitleTextView;
    private EditText rightEditText;
    private TextView frontTextView, endTextView;

    public InfoInputView(LinearLayout main) {
        super(main, R.layout.info_input_view);

        // Lookups run on the view inflated by InfoBase, so the layout must contain all five ids or
        // the matching getters return null.
        titleTextView = view.findViewById(R.id.title);
        subTitleTextView = view.findViewById(R.id.subTitle);
        rightEditText = view.findViewById(R.id.rightEditText);
        frontTextView = view.findViewById(R.id.frontTextView);
        endTextView = view.findViewById(R.id.endTextView);
    }

    public TextView getTitleTextView() {
        return titleTextView;
    }

    public TextView getSubTitleTextView() {
        return subTitleTextView;
    }

    public EditText getRightEditText() {
        return rightEditText;
    }

    public TextView getFrontTextView() {
        return frontTextView;
    }

    public TextView getEndTextView() {
        return endTextView;
    }
}
