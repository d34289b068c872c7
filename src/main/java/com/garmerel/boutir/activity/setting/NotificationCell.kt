/*
 * Binds one NotificationModel into a list_notification row, filling the title, description,
 * category and, when present, a formatted publish time, and applying theme colours on each bind. A
 * tap on the "more" button is passed to actionCallback, which the owning list sets.
 */
package com.garmerel.boutir.activity.setting

import android.content.Context
import android.view.View
import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import com.garmerel.boutir.model.NotificationModel
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.formatterDate
import com.garmerel.boutir.utils.toDate
import kotlinx.android.synthetic.main.list_notification.*

class NotificationCell(data: NotificationModel): SimpleCell<NotificationModel>(data) {

    override fun getLayoutRes(): Int = R.layout.list_notification

    override fun onBindViewHolder(
        holder: SimpleViewHolder,
        position: Int,
        context: Context,
        payload: Any?
    ) {
        holder.titleView.text = item.title
        holder.descriptionView.text = item.description

        // The "more" button only shows when the notification has both an action and a label
        if(item.action.isEmpty() || item.cta.isEmpty()){
            holder.moreView.visibility = View.GONE
        } else {
            holder.moreView.visibility = View.VISIBLE
            holder.moreView.text = item.cta
        }

        holder.categoryView.text = item.category

        // publishtime must be a numeric string, because toLong throws NumberFormatException
        // otherwise; an empty value skips the time line.
        if(item.publishtime.isNotEmpty() && item.publishtime.count() > 0) {
            val date = item.publishtime.toLong().toDate
            holder.timeView.text = date.formatterDate
        }
        holder.categoryView.setTextColor(ColorUtils.shared.queryThemeHeaderTextColor(context))
        holder.moreView.setTextColor(ColorUtils.shared.queryThemePrimaryColor(context))
        // The callback is read when the tap happens, so it can be assigned after binding; while it
        // is null a tap does nothing.
        holder.moreView.setOnClickListener {
            actionCallback?.invoke(item)
        }
    }

    var actionCallback: ((NotificationModel) -> Unit)? = null


}
