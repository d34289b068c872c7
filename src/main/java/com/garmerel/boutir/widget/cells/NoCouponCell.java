/*
 * Shows one line of text in a row inflated from the cell_no_coupon layout.
 */
package com.garmerel.boutir.widget.cells;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garmerel.boutir.R;
import com.garmerel.boutir.manager.ListViewManager;

public class NoCouponCell extends ListViewManager.RecyclerCell {
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_no_coupon, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void bindViewHolderData(Object object, RecyclerView.ViewHolder holder, ListViewManager.EventListener eventListener) {

        // The bound object must be the message String itself; any other type fails the cast, and
        // null leaves the row's text empty.
        String stringReturn = (String) object;

        ViewHolder viewHolder = (ViewHolder) holder;

        viewHolder.contentTextView.setText(stringReturn);

    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView contentTextView;

        public ViewHolder(View view) {
            super(view);
            contentTextView = view.findViewById(R.id.contentTextView);
        }
    }
}
