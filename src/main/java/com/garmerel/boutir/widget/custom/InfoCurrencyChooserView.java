/*
 * Shows a currency as a flag icon and a name in an inflated layout, and remembers the last
 * CurrencyModel set so that getCurrency returns what is on screen.
 */
package com.garmerel.boutir.widget.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmerel.boutir.R;
import com.garmerel.boutir.model.CurrencyModel;

public class InfoCurrencyChooserView extends RelativeLayout {

    private TextView currencyDisplayView;
    private ImageView flagView, arrowView;
    private CurrencyModel curCurrency;

    public InfoCurrencyChooserView(Context context) {
        this(context, null);
    }

    public InfoCurrencyChooserView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public InfoCurrencyChooserView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        View rootView = LayoutInflater.from(context).inflate(R.layout.view_currency_chooser, this);
        flagView = rootView.findViewById(R.id.flagView);
        arrowView = rootView.findViewById(R.id.arrowView);
        currencyDisplayView = rootView.findViewById(R.id.currencyDisplayView);

        init();
    }

    private void init() {
        // Defaults to the first entry of CurrencyModel.currencyList(). That list must not be empty
        // when the view is built, or get(0) throws.
        curCurrency = CurrencyModel.Companion.currencyList().get(0);
        setCurrency(curCurrency);
    }

    public void setCurrency(CurrencyModel currencyModel) {
        // Stores the model before updating the views so that getCurrency and the display stay in
        // step. Both the name and the icon come from the model's currency type.
        curCurrency = currencyModel;
        currencyDisplayView.setText(currencyModel.getCurrencyType().getCurrencyName());
        flagView.setImageResource(currencyModel.getCurrencyType().getIcon());
    }

    /**
     * Takes a drawable resource id. Nothing here sets a default arrow, so it keeps whatever the
     * layout provides.
     */
    public void setArrowView(int iconResId) {
        arrowView.setImageResource(iconResId);
    }

    public CurrencyModel getCurrency() {
        return curCurrency;
    }

}
