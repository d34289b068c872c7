/*
 * Base for info rows. It inflates a layout resource, finds that layout's optional info_label text
 * view and appends the row to the given LinearLayout at full width, with equal top and bottom
 * margins. Subclasses look up their own child views in the protected view after this constructor
 * returns.
 */
package com.garmerel.boutir.widget.info;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmerel.boutir.R;
import com.garmerel.boutir.util.Ran;
import com.garmerel.boutir.utils.ScreenSizeUtil;

public abstract class InfoBase {

    protected View view;
    protected TextView label;

    /**
     * Shared by every instance and read in dp when a row is built; at 0 the two-argument
     * constructor adds no margins.
     */
    public static int margin = 0;

    public InfoBase(LinearLayout main, int view)
    {
        this(main, view, ScreenSizeUtil.Companion.getShared().dpToPx(margin));
    }

    public InfoBase(LinearLayout main, int view, int margin_vertical)
    {
        LayoutInflater layoutInflater = (LayoutInflater) main.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.view = layoutInflater.inflate(view, null, false);

        label = (TextView) this.view.findViewById(R.id.info_label);
        if (label != null) label.setId(Ran.ranInt());

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        lp.bottomMargin = margin_vertical;
        lp.topMargin = margin_vertical;

        main.addView(this.view, lp);
    }

    public void setLabel(String title_name) { label.setText(title_name); }
    public View getView() { return view; }
    public TextView getLabel() { return label; }


    public void setVisibility(int visibility)
    {
        view.setVisibility(visibility);
    }
}
