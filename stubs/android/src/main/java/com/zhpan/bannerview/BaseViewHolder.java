// Stand-in for BannerViewPager (com.zhpan.bannerview): the holder of one banner page, with helpers
// to reach and fill the page's views.
package com.zhpan.bannerview;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseViewHolder<T> extends RecyclerView.ViewHolder {

    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    /** Fills the page with data (the position-th of pageSize pages). */
    public abstract void bindData(T data, int position, int pageSize);

    @SuppressWarnings("unchecked")
    protected <V extends View> V findView(int id) {
        return (V) itemView.findViewById(id);
    }

    protected void setText(int viewId, String text) {
        ((TextView) findView(viewId)).setText(text);
    }

    protected void setText(int viewId, int stringRes) {
        ((TextView) findView(viewId)).setText(stringRes);
    }

    protected void setTextColor(int viewId, int color) {
        ((TextView) findView(viewId)).setTextColor(color);
    }

    protected void setImageResource(int viewId, int drawableRes) {
        ((ImageView) findView(viewId)).setImageResource(drawableRes);
    }
}
