/*
 * Wraps one page of either posts or live videos from a list response. data() tags each item with
 * its media type and uses its id as the source id, and hasNextPage comes from the cursor.
 */
package com.garmerel.boutir.activity.facebook.MessengerBot.models.response

import com.google.gson.annotations.SerializedName
import com.garmerel.boutir.activity.facebook.MessengerBot.models.MediaSourceLiveModel
import com.garmerel.boutir.activity.facebook.MessengerBot.models.MediaSourceModel
import com.garmerel.boutir.activity.facebook.MessengerBot.models.MediaSourcePostModel
import com.garmerel.boutir.activity.facebook.MessengerBot.models.type.MessengerMediaDataType

data class FacebookPostLiveListResponse (val cursor: String = "",
                                         val posts:List<MediaSourcePostModel>?,
                                         @SerializedName("live_videos")val liveVideos: List<MediaSourceLiveModel>?)
{
    /**
     * Set once when the object is built: an empty cursor means no next page.
     */
    var hasNextPage: Boolean = cursor.isNotEmpty()

    fun data(): List<MediaSourceModel> {
        // Posts are checked first, so when both lists are non-null the live videos are ignored; if
        // both are null the result is empty.
        posts?.let {
            return it.map {
                MediaSourceModel(MessengerMediaDataType.post, it, it.id)
            }
        }

        liveVideos?.let {
            return it.map {
                MediaSourceModel(MessengerMediaDataType.live_video, it, it.id)
            }
        }

        return emptyList()
    }
}
