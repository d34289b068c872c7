/*
 * Info row that adds nothing to the base and only inflates the given layout.
 */
package com.garmerel.boutir.widget.info;

import android.widget.LinearLayout;

public class InfoSimple
    extends InfoBase
{
    public InfoSimple(LinearLayout main, int resource) {
        super(main, resource);
    }
}
