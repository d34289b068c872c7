/*
 * Wraps the info_input_switch layout as an InfoBase row and hands out its switch and its two
 * labels, so callers can set the texts and read or change the switch state. The lookups below use
 * the view that the InfoBase constructor has already inflated.
 */
package com.garmerel.boutir.widget;

import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.garmerel.boutir.R;
import com.garmerel.boutir.util.Ran;
import com.garmerel.boutir.widget.info.InfoBase;

public class InfoSwitchView extends InfoBase {
    private TextView switchTextView;
    private TextView switchBottomTextView;
    private Switch switchView;

    public InfoSwitchView(LinearLayout main) {
        super(main, R.layout.info_input_switch);
        this.switchTextView = view.findViewById(R.id.switchTextView);
        this.switchBottomTextView = view.findViewById(R.id.switchBottomTextView);
        this.switchView = view.findViewById(R.id.switchView);

        // From here on the switch has the id returned by Ran.ranInt() instead of R.id.switchView,
        // so a later lookup by R.id.switchView no longer finds it; use getSwitchView() instead.
        this.switchView.setId(Ran.ranInt());
    }

    public Switch getSwitchView() {
        return this.switchView;
    }

    public TextView getSwitchTextView() {
        return this.switchTextView;
    }

    public TextView getSwitchBottomTextView() {
        return this.switchBottomTextView;
    }
}
