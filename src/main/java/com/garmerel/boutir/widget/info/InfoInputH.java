/*
 * Horizontal input row built from info_input_horizontal. It adds an action button and lets callers
 * swap the key listener of the inherited input box.
 */
package com.garmerel.boutir.widget.info;

import android.text.method.KeyListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.garmerel.boutir.R;
import com.garmerel.boutir.util.Ran;

public class InfoInputH extends InfoInputBase {

    public ImageButton action_btn;


    public InfoInputH(LinearLayout main) {
        super(main, R.layout.info_input_horizontal);

        action_btn = (ImageButton) view.findViewById(R.id.info_input_action_btn);
        action_btn.setId(Ran.ranInt());
    }

    public void setKeyListener(KeyListener l)
    {
        input_box.setKeyListener(l);
    }
}
