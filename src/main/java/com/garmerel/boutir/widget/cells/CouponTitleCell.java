/*
 * Shows the heading above a group of coupons, labelling it active or inactive, and for the active
 * group shows the remaining quota. The bound object is an Integer that covers both cases.
 */
package com.garmerel.boutir.widget.cells;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garmerel.boutir.R;
import com.garmerel.boutir.app.App;
import com.garmerel.boutir.manager.ListViewManager;

public class CouponTitleCell extends ListViewManager.RecyclerCell {
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_coupon_title, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void bindViewHolderData(Object object, RecyclerView.ViewHolder holder, ListViewManager.EventListener eventListener) {
        int id = (int) object;
        ViewHolder viewHolder = (ViewHolder) holder;
        // -1 marks the inactive heading and hides the quota line. Any other value, 0 included, is
        // the remaining count, so a value of 3 is formatted into the quota string. The strings
        // come from App.me's locale context, so they follow the app's chosen language.
        if (id == -1) {
            viewHolder.couponTitleTextView.setText(App.me.getContextWithLocale().getString(R.string.TXT_PROMOTION_Inactive_Coupon));
            viewHolder.couponUsedTextView.setVisibility(View.GONE);

        } else {
            viewHolder.couponTitleTextView.setText(App.me.getContextWithLocale().getString(R.string.TXT_PROMOTION_Active_Coupon));
            viewHolder.couponUsedTextView.setVisibility(View.VISIBLE);

            viewHolder.couponUsedTextView.setText(String.format(App.me.getContextWithLocale().getString(R.string.TXT_PROMOTION_Quota_Remaining), id));
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView couponTitleTextView,couponUsedTextView;

        public ViewHolder(View view) {
            super(view);
            couponTitleTextView = view.findViewById(R.id.couponTitleTextView);
            couponUsedTextView = view.findViewById(R.id.couponUsedTextView);
        }
    }
}
