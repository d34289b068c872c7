/*
 * Shows one selectable media source as a row in a list, filling the cell_facebook_media_source
 * layout from a MediaSourceModel. The row shows a selection icon, a title, a thumbnail and an
 * optional scheduled time. onBindViewHolder picks its branch from the runtime type of item.source:
 * post sources and live sources are handled, and any other type leaves the title and image
 * unchanged.
 */
package com.garmerel.boutir.activity.facebook.MessengerBot.cells

import android.content.Context
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.facebook.MessengerBot.models.MediaSourceLiveModel
import com.garmerel.boutir.activity.facebook.MessengerBot.models.MediaSourceModel
import com.garmerel.boutir.activity.facebook.MessengerBot.models.MediaSourcePostModel
import com.garmerel.boutir.utils.toFormatString
import com.garmerel.boutir.utils.inject
import kotlinx.android.synthetic.main.cell_facebook_media_source.view.*

class FacebookMediaSourceViewCell(data: MediaSourceModel) :
    SimpleCell<MediaSourceModel>(data) {

    override fun getLayoutRes(): Int {
        return R.layout.cell_facebook_media_source
    }

    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int, context: Context, payload: Any?) {
        // The time label is cleared first because a holder can be reused and the label is only set
        // when a time is positive. Without this, a recycled row would keep an earlier item's time.
        holder.containerView.sourceTimeLabel.text = ""
        // The icon is set on every bind, in both branches, so a reused row always matches the
        // current item.isSelected.
        if (item.isSelected) {
            holder.containerView.selectedImageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.as_ic_select))
        } else {
            holder.containerView.selectedImageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.bc_btn_choice_blank))
        }
        if (item.source is MediaSourcePostModel) {
            val source = item.source as MediaSourcePostModel
            holder.containerView.sourceTitleLabel.text = source.message
            // An empty fullPicture skips Glide and shows the placeholder at once. For example, ""
            // has length 0 and takes the else branch.
            if (source.fullPicture.length > 0) {
                Glide.with(context)
                    .load(source.fullPicture)
                    .placeholder(R.drawable.logo_boutir_placeholder)
                    .into(holder.containerView.souceImageView)
            } else {
                holder.containerView.souceImageView.setImageResource(R.drawable.logo_boutir_placeholder)
            }
            if (source.scheduledPublishTime > 0) {
                holder.containerView.sourceTimeLabel.text = context.getString(R.string.TXT_HomePage_FB_Messenger_Bot_Media_Source_Schedule_Title).inject(hashMapOf("time" to source.scheduledPublishTime.toFormatString))
            }
        } else if (item.source is MediaSourceLiveModel) {
            val source = item.source as MediaSourceLiveModel
            holder.containerView.sourceTitleLabel.text = source.description
            // This branch reads no image field from the live source, so the placeholder is always
            // shown.
            holder.containerView.souceImageView.setImageResource(R.drawable.logo_boutir_placeholder)
            // The same rule as for posts applies here, using plannedStartTime instead.
            if (source.plannedStartTime > 0) {
                holder.containerView.sourceTimeLabel.text = context.getString(R.string.TXT_HomePage_FB_Messenger_Bot_Media_Source_Schedule_Title).inject(hashMapOf("time" to source.plannedStartTime.toFormatString))
            }
        }
    }
}
