/*
 * Holds one Messenger bot instance as read by Gson: its status, the kind of media it targets, its
 * replies, and three parallel lists of object ids, image URLs and descriptions. The small checks
 * read only the status, the size of objectIds or the replies list. getMediaSourceArray zips the
 * parallel lists into one MediaSourceModel per id, in the order of objectIds.
 */
package com.garmerel.boutir.activity.facebook.MessengerBot.models

import com.google.gson.annotations.SerializedName
import com.garmerel.boutir.activity.facebook.MessengerBot.models.type.InstanceStatusType
import com.garmerel.boutir.activity.facebook.MessengerBot.models.type.MessengerMediaDataType
import java.io.Serializable

data class MessengerBotInstanceModel(@SerializedName("status") var status: InstanceStatusType,
                                     @SerializedName("object_type") var objectType: MessengerMediaDataType,
                                     @SerializedName("object_descriptions") var objectDescriptions: List<String> = listOf(),
                                     var key: String,
                                     var replies: List<BotReplyModel>,
                                     var engagements: Int = 0,
                                     @SerializedName("object_ids") var objectIds: List<String> = listOf(),
                                     @SerializedName("object_image_urls") var objectImageUrls: List<String> = listOf()
) : Serializable {

    fun isActive(): Boolean {
        return status == InstanceStatusType.active
    }

    /**
     * An empty objectIds list means no object was picked, so it counts as all selected;
     * isMultiplePost is false in that case.
     */
    fun isSelectedAll(): Boolean {
        return objectIds.isEmpty()
    }

    fun isMultiplePost(): Boolean {
        return objectIds.size > 1
    }

    // a single reply without any keywords answers every message
    fun isOpenAnyKeyword(): Boolean {
        // True only for exactly one reply whose keywords list is present and empty; null keywords
        // gives null, which is not equal to true.
        return replies.size == 1 && replies.firstOrNull()?.keywords?.isEmpty() == true
    }

    fun getMediaSourceArray(): List<MediaSourceModel> {
        val mediaSourceArray = mutableListOf<MediaSourceModel>()
        // Image URLs and descriptions are matched to ids by index. For example, ids [a, b] with
        // URLs [u] gives a the picture u, while b's post gets no picture set.
        objectIds.forEachIndexed { index, id ->
            val mediaSourceModel = MediaSourceModel()
            mediaSourceModel.sourceId = id
            mediaSourceModel.mediaSourceType = objectType
            //only normal post type need to add custom extra variable
            if (objectType == MessengerMediaDataType.post) {
                val postModel = MediaSourcePostModel()
                // These bounds checks let the URL and description lists be shorter than objectIds
                // without throwing.
                if (index < objectImageUrls.count())
                    postModel.fullPicture = objectImageUrls[index]
                if (index < objectDescriptions.count())
                    postModel.message = objectDescriptions[index]
                postModel.id = id
                mediaSourceModel.source = postModel
            }
            mediaSourceArray.add(mediaSourceModel)
        }
        return mediaSourceArray
    }
}
