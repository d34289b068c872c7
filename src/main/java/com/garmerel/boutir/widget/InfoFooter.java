/*
 * Footer row for an InfoBase host LinearLayout, which inflates info_footer_left by default or a
 * layout id the caller supplies.
 */
package com.garmerel.boutir.widget;

import android.widget.LinearLayout;

import com.garmerel.boutir.R;
import com.garmerel.boutir.widget.info.InfoBase;

public class InfoFooter extends InfoBase {

    public InfoFooter(LinearLayout main) {
        super(main, R.layout.info_footer_left);
    }

    public InfoFooter(LinearLayout main, int layoutResId) {
        super(main, layoutResId);
    }

}
