/*
 * Selection row inflated from info_select_view that exposes its title, secondary text and right
 * icon for callers to set.
 */
package com.garmerel.boutir.widget;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmerel.boutir.R;
import com.garmerel.boutir.widget.info.InfoBase;

public class InfoSelectView extends InfoBase {

    private final TextView titleTextView;
    private final TextView subTextView;
    private final ImageView rightIcon;

    public InfoSelectView(LinearLayout main) {
        super(main, R.layout.info_select_view);

        // The fields are final and looked up once. A missing id in the layout makes the matching
        // getter return null.
        titleTextView = view.findViewById(R.id.title);
        subTextView = view.findViewById(R.id.subTextView);
        rightIcon = view.findViewById(R.id.rightIcon);
    }

    public TextView getTitleTextView() {
        return titleTextView;
    }

    public TextView getSubTextView() {
        return subTextView;
    }

    public ImageView getRightIcon() {
        return rightIcon;
    }
}
