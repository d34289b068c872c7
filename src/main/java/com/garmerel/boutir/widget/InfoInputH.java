/*
 * Input row built on the info-package InfoInputH that hides its label and adds an icon, shown only
 * after setIcon supplies an image.
 */
package com.garmerel.boutir.widget;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garmerel.boutir.R;
import com.garmerel.boutir.util.Ran;

public class InfoInputH extends com.garmerel.boutir.widget.info.InfoInputH {

    public ImageView iconView;

    public InfoInputH(LinearLayout main) {
        super(main);

        label.setVisibility(View.GONE);

        iconView = (ImageView) view.findViewById(R.id.info_icon);
        // After this id change, the icon is reached through iconView rather than by
        // R.id.info_icon.
        iconView.setId(Ran.ranInt());
    }

    public void setIcon(int resId) {
        iconView.setImageResource(resId);
        iconView.setVisibility(View.VISIBLE);
    }

}
