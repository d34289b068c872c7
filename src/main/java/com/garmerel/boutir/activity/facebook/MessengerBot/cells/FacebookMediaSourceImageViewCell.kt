/*
 * Shows one MediaSourceModel as a thumbnail. A post source with a non-empty fullPicture is loaded
 * through Glide, with the placeholder drawable shown until it loads. A post without a picture and
 * a live source get the placeholder directly. The remove button is shown and wired to onRemove
 * only when showRemoveButton is true. FacebookBotReplyMediaSourceCell builds these cells with that
 * flag false.
 */
package com.garmerel.boutir.activity.facebook.MessengerBot.cells

import android.content.Context
import android.view.View
import com.bumptech.glide.Glide
import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.facebook.MessengerBot.models.MediaSourceLiveModel
import com.garmerel.boutir.activity.facebook.MessengerBot.models.MediaSourceModel
import com.garmerel.boutir.activity.facebook.MessengerBot.models.MediaSourcePostModel
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.cell_facebook_media_source_image.view.*

class FacebookMediaSourceImageViewCell(
    data: MediaSourceModel,
    private val showRemoveButton: Boolean = true
) : SimpleCell<MediaSourceModel>(data) {

    var onRemove: (() -> Unit)? = null

    override fun getLayoutRes(): Int {
        return R.layout.cell_facebook_media_source_image
    }

    override fun onBindViewHolder(viewHolder: SimpleViewHolder, position: Int, context: Context, payload: Any?) {
        // This method sets no image for source types other than post and live.
        if (item.source is MediaSourcePostModel) {
            val model : MediaSourcePostModel = item.source as MediaSourcePostModel
            // An empty URL is never passed to Glide; the placeholder resource is set instead.
            if (model.fullPicture.isNotEmpty()) {
                Glide.with(context)
                    .load(model.fullPicture)
                    .placeholder(R.drawable.logo_boutir_placeholder)
                    .into((viewHolder as LayoutContainer).containerView!!.sourceImageView)
            } else {
                (viewHolder as LayoutContainer).containerView!!.sourceImageView.setImageResource(R.drawable.logo_boutir_placeholder)
            }
        } else if (item.source is MediaSourceLiveModel) {
            (viewHolder as LayoutContainer).containerView!!.sourceImageView.setImageResource(R.drawable.logo_boutir_placeholder)
        }

        (viewHolder as LayoutContainer).containerView!!.removeBtnView.visibility = if(!showRemoveButton) View.GONE else View.VISIBLE

        // The listener is attached only when the button is visible. onRemove is read at tap time,
        // so a null value makes the tap do nothing.
        if (showRemoveButton) {
            viewHolder.containerView!!.removeBtnView.setOnShakeProofClickListener {
                onRemove?.invoke()
            }
        }
    }


}
