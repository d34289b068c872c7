/*
 * Binds one CouponOrder to a list row: order number, time placed, recipient name and email, priced
 * total and a status label, and makes the row open that order's details. ListViewManager calls
 * onCreateViewHolder to inflate the row and bindViewHolderData to fill it, passing an object that
 * must be a CouponOrder.
 */
package com.garmerel.boutir.widget.cells;

import android.app.Activity;
import android.content.Intent;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garmerel.boutir.R;
import com.garmerel.boutir.activity.order.OrderDetailsActivity;
import com.garmerel.boutir.app.App;
import com.garmerel.boutir.manager.FinishActivityManager;
import com.garmerel.boutir.manager.ListViewManager;
import com.garmerel.boutir.model.CouponOrder;
import com.garmerel.boutir.utils.PriceUtilsKt;

public class CouponOrderCell extends ListViewManager.RecyclerCell {
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_coupon_order, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void bindViewHolderData(Object object, final RecyclerView.ViewHolder holder, ListViewManager.EventListener eventListener) {
            CouponOrder couponOrder = (CouponOrder) object;
            ViewHolder viewHolder = (ViewHolder) holder;

            viewHolder.order_id.setText("#" + couponOrder.id);
            // time holds epoch milliseconds as a string. It is parsed twice and shown as a date
            // with year, then a space, then the time of day in the device's format. A non-numeric
            // value throws NumberFormatException.
            viewHolder.order_time.setText(DateUtils.formatDateTime(App.me, Long.parseLong(couponOrder.time), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR) + " " + DateUtils.formatDateTime(App.me, Long.parseLong(couponOrder.time), DateUtils.FORMAT_SHOW_TIME));
            // When both name parts are empty, the recipient line is blanked rather than left as a
            // lone space.
            if(couponOrder.receipient.first_name.equalsIgnoreCase("") && couponOrder.receipient.last_name.equalsIgnoreCase("")) {
                viewHolder.order_to.setText("");
            } else {
                viewHolder.order_to.setText(couponOrder.receipient.first_name + " " + couponOrder.receipient.last_name);
            }
            viewHolder.order_email.setText(couponOrder.receipient.email);
            viewHolder.order_price.setText(couponOrder.currency + " " + PriceUtilsKt.getFormattedPrice(couponOrder.total));
            // Status codes arrive as strings and are matched ignoring case; any value not listed
            // leaves the status text as it was before this bind.
            if(couponOrder.status.equalsIgnoreCase("allOrders")) {
                viewHolder.status.setText(R.string.TXT_ORDER_All_Orders);
            } else if(couponOrder.status.equalsIgnoreCase("3")) {
                viewHolder.status.setText(R.string.TXT_ORDER_Order_status_waiting_receipt);
            } else if(couponOrder.status.equalsIgnoreCase("4")) {
                viewHolder.status.setText(R.string.TXT_ORDER_Order_status_waiting_verify);
            } else if(couponOrder.status.equalsIgnoreCase("0")) {
                viewHolder.status.setText(R.string.TXT_ORDER_Order_status_wait);
            } else if(couponOrder.status.equalsIgnoreCase("1")) {
                viewHolder.status.setText(R.string.TXT_ORDER_Order_status_shipped);
            } else if(couponOrder.status.equalsIgnoreCase("2")) {
                viewHolder.status.setText(R.string.TXT_ORDER_Order_status_failed);
            }
            // The intent carries the order id under the ORDERID key and is started from the
            // activity that FinishActivityManager reports as current; if there is none, the tap
            // does nothing.
            viewHolder.mainView.setOnClickListener(view -> {
                Intent intent = new Intent(viewHolder.mainView.getContext(), OrderDetailsActivity.class);
                intent.putExtra("ORDERID", couponOrder.id);
                Activity activity = FinishActivityManager.Companion.getShared().currentActivity();
                if(activity != null) {
                    activity.startActivity(intent);
                }
            });
    }

    /**
     * Holds the row's views so each bind skips the findViewById lookups; mainView is the row root
     * and takes the click listener.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        View mainView;
        TextView order_id, order_time, order_to, order_email, order_price,status;

        public ViewHolder(View view) {
            super(view);
            mainView = view;
            order_id = view.findViewById(R.id.order_id);
            order_time = view.findViewById(R.id.order_time);
            order_to = view.findViewById(R.id.order_to);
            order_email = view.findViewById(R.id.order_email);
            order_price = view.findViewById(R.id.order_price);
            status = view.findViewById(R.id.status);
        }
    }
}
