/*
 * Base for rows that show a label and a text value. After the base constructor inflates the row it
 * finds info_text, and it provides text access, a right-side icon, link detection and a "label:
 * text" string.
 */
package com.garmerel.boutir.widget.info;

import android.graphics.drawable.Drawable;
import android.text.util.Linkify;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.garmerel.boutir.R;
import com.garmerel.boutir.util.Ran;

public abstract class InfoTextBase extends InfoBase
{
    public TextView info_text;

    public InfoTextBase(LinearLayout main, int resource) {
        super(main, resource);

        info_text = (TextView) view.findViewById(R.id.info_text);
        info_text.setId(Ran.ranInt());
    }

    public void setText(String text) { this.info_text.setText(text); }
    public String getText()
    {
        return info_text.getText().toString();
    }

    public void setIcon(int icon)
    {
        Drawable drawable = ContextCompat.getDrawable(this.view.getContext(), icon);
        // Compound drawables need bounds, so the icon is sized 30×30 pixels. A null drawable is
        // passed on as is, which clears the right icon.
        if (drawable != null)
            drawable.setBounds(0, 0, 30, 30);

        this.info_text.setCompoundDrawables(null, null, drawable, null);
    }

    public void link()
    {
        Linkify.addLinks(this.info_text, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
    }

    @Override
    public String toString() {

        return this.label.getText() + ": " + this.info_text.getText();
    }
}
