/*
 * Fills a media-source card from a MediaSourceModel, with layout inflated into this
 * ConstraintLayout when it is constructed. setUpData picks the title text, the image handling and
 * the scheduled time by the runtime type of element.source: post sources and live sources are
 * handled. It can be called again on the same card, so it resets the time label first.
 */
package com.garmerel.boutir.activity.facebook.MessengerBot.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout

import com.bumptech.glide.Glide
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.facebook.MessengerBot.models.MediaSourceLiveModel
import com.garmerel.boutir.activity.facebook.MessengerBot.models.MediaSourceModel
import com.garmerel.boutir.activity.facebook.MessengerBot.models.MediaSourcePostModel
import com.garmerel.boutir.utils.toFormatString
import com.garmerel.boutir.utils.inject
import com.garmerel.boutir.widget.theme.ThemeTextView

class MessengerBotMediaCardWidget @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr) {

    init {
        // attachToRoot is true, so the inflated views become children of this widget, and the
        // findViewById calls on this widget find them.
        LayoutInflater.from(context).inflate(R.layout.widget_messenger_bot_media_card, this, true)
    }

    fun setUpData(element: MediaSourceModel) {

        val sourceTimeLabel = this.findViewById<ThemeTextView>(R.id.sourceTimeLabel)
        // Cleared first so that a card reused for a source without a positive time does not keep
        // the previous source's time text.
        sourceTimeLabel.text = ""

        // A source of any other type matches no branch. The title and image are left as they were,
        // and the time label stays empty.
        when (val source = element.source) {
            is MediaSourcePostModel -> {
                val sourceTitleLabel = this.findViewById<ThemeTextView>(R.id.sourceTitleLabel)
                sourceTitleLabel.text = source.message

                // An empty URL skips Glide and shows the placeholder drawable directly.
                if (source.fullPicture.isNotEmpty()) {
                    Glide
                        .with(context)
                        .load(source.fullPicture)
                        .placeholder(R.drawable.logo_boutir_placeholder)
                        .into(findViewById<ImageView>(R.id.souceImageView))

                } else {
                    findViewById<ImageView>(R.id.souceImageView).setImageResource(
                            R.drawable.logo_boutir_placeholder)
                }

                // Zero or a negative time leaves the label empty. A positive time is formatted and
                // put into the localized template under the "time" key.
                if (source.scheduledPublishTime > 0) {

                    findViewById<ThemeTextView>(R.id.sourceTimeLabel).text =
                            context.getString(R.string.TXT_HomePage_FB_Messenger_Bot_Media_Source_Schedule_Title).inject(
                            hashMapOf(
                                    "time" to source.scheduledPublishTime.toFormatString))

                }
            }
            is MediaSourceLiveModel ->  {
                val sourceTitleLabel = this.findViewById<ThemeTextView>(R.id.sourceTitleLabel)
                sourceTitleLabel.text = source.description

                // The live branch never loads a remote image. It always shows the placeholder.
                findViewById<ImageView>(R.id.souceImageView).setImageResource(
                        R.drawable.logo_boutir_placeholder)

                if (source.plannedStartTime > 0) {

                    findViewById<ThemeTextView>(R.id.sourceTimeLabel).visibility = View.VISIBLE
                    findViewById<ThemeTextView>(R.id.sourceTimeLabel).text =
                            context.getString(R.string.TXT_HomePage_FB_Messenger_Bot_Media_Source_Schedule_Title).inject(
                            hashMapOf(
                                    "time" to source.plannedStartTime.toFormatString))

                }
            }
        }

    }
}
