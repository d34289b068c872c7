/*
 * Text info row that uses the horizontal layout info_text_horizontal.
 */
package com.garmerel.boutir.widget.info;

import android.widget.LinearLayout;

import com.garmerel.boutir.R;

public class InfoTextH extends
        InfoTextBase
{
    public InfoTextH(LinearLayout main) {
        super(main, R.layout.info_text_horizontal);
    }
}
