package com.garmerel.boutir.widget.info;

import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.garmerel.boutir.R;
import com.garmerel.boutir.util.Ran;

/**
 * Row whose layout must contain an R.id.info_input box, otherwise the constructor throws.
 */
public abstract class InfoInputBase extends InfoBase
{
    public EditText input_box;

    public InfoInputBase(LinearLayout main, int resource) {
        super(main, resource);

        input_box = (EditText) view.findViewById(R.id.info_input);
        // The id is replaced, so several rows from one layout do not share R.id.info_input.
        input_box.setId(Ran.ranInt());
    }

    public EditText getInputView() { return input_box; }

    public String getInput()
    {
        return input_box.getText().toString();
    }

    public void setInput(String text) { input_box.setText(text); }

    public void setAsNumber()
    {
        input_box.setInputType(InputType.TYPE_CLASS_NUMBER);
    }
}
