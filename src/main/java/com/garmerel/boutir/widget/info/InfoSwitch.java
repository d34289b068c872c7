/*
 * Info row holding a Switch from info_switch, whose id is replaced with a Ran.ranInt() value after
 * lookup.
 */
package com.garmerel.boutir.widget.info;

import android.widget.LinearLayout;
import android.widget.Switch;

import com.garmerel.boutir.R;
import com.garmerel.boutir.util.Ran;

public class InfoSwitch
    extends InfoBase
{
    public Switch switchView;

    public InfoSwitch(LinearLayout main) {
        super(main, R.layout.info_switch);

        switchView = (Switch) view.findViewById(R.id.info_switch);
        switchView.setId(Ran.ranInt());
    }
}
