/*
 * Extension functions on RxServiceFactory that call the messenger bot endpoints through apiClient
 * and turn each JSON reply into a DataRepository.SingleResponse or a success flag. Each Observable
 * function runs convertObjectsStream, parses the pair's first element with Gson when present,
 * passes the second element through as the error, and maps any thrown error to a null-data result
 * via onHandleError. The two suspend functions use onResponseHandel instead, and onEditInstance
 * chains into getInstanceDetail so callers receive the instance as re-read after the edit.
 * createInstancePostParams builds the nested request body shared by instance creation and editing.
 */
package com.garmerel.boutir.manager.rx

import com.google.gson.Gson
import com.garmerel.boutir.activity.facebook.MessengerBot.models.EditBotMediaSourceModel
import com.garmerel.boutir.activity.facebook.MessengerBot.models.MediaSourceLiveModel
import com.garmerel.boutir.activity.facebook.MessengerBot.models.MediaSourcePostModel
import com.garmerel.boutir.activity.facebook.MessengerBot.models.MessengerBotInstanceModel
import com.garmerel.boutir.activity.facebook.MessengerBot.models.response.FacebookPostLiveListResponse
import com.garmerel.boutir.activity.facebook.MessengerBot.models.response.InstanceResponse
import com.garmerel.boutir.activity.facebook.MessengerBot.models.type.AutoMessageModelType
import com.garmerel.boutir.activity.facebook.MessengerBot.models.type.BotInstanceStatusType
import com.garmerel.boutir.activity.facebook.MessengerBot.models.type.InstanceStatusType
import com.garmerel.boutir.activity.facebook.MessengerBot.models.type.MessengerMediaDataType
import com.garmerel.boutir.activity.product.models.ProductModel
import com.garmerel.boutir.activity.store.models.MessengerBotResponse
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.utils.BTThrowable
import com.garmerel.boutir.utils.LanguageUtil

import io.reactivex.rxjava3.core.Observable

/**
 * The whole reply object is parsed as MessengerBotResponse; when the pair's first element is null,
 * data stays null and only the second element, the error, is kept.
 */
fun RxServiceFactory.getFBMessengerSettingInfo(): Observable<DataRepository.SingleResponse<MessengerBotResponse>> {
    return apiClient.getFBMessengerSettingInfo(App.me.serverParams())
        .flatMap(::convertObjectsStream)
        .map {
            DataRepository.SingleResponse<MessengerBotResponse>(
                it.first?.let { json -> Gson().fromJson(json.asJsonObject, MessengerBotResponse::class.java) },
                it.second
            )
        }
        .onErrorReturn { DataRepository.SingleResponse(null, onHandleError(it)) }
}

fun RxServiceFactory.getFacebookMediaDataSources(
    mediaDataType: MessengerMediaDataType,
    cursor: String = "",
    isScheduled: Boolean = true,
): Observable<DataRepository.SingleResponse<FacebookPostLiveListResponse>> {
    // Every type other than live_video, not only posts, is sent to the posts path.
    val path =
        if (mediaDataType == MessengerMediaDataType.live_video) "messenger_bots/live_videos" else "messenger_bots/posts"

    val params = App.me.serverParams()
    // The scheduled flag is always sent, as "1" or "0".
    params["scheduled"] = if (isScheduled) "1" else "0"
    val theCursor = cursor
    // An empty cursor means the first page, and the cursor key is then left out entirely.
    if (theCursor.isNotEmpty()) {
        params["cursor"] = theCursor
    }

    return apiClient.getFacebookMediaDataSources(path, params)
        .flatMap(::convertObjectsStream)
        .map {
            DataRepository.SingleResponse<FacebookPostLiveListResponse>(
                it.first?.let { json -> Gson().fromJson(json.asJsonObject, FacebookPostLiveListResponse::class.java) },
                it.second
            )
        }
        .onErrorReturn { DataRepository.SingleResponse(null, onHandleError(it)) }
}

fun RxServiceFactory.onCreateInstances(
    editMediaSourceData: EditBotMediaSourceModel
): Observable<Pair<Boolean, BTThrowable?>> {
    return apiClient.onCreateInstances(
        createInstancePostParams(editMediaSourceData),
        App.me.serverParams()
    ).flatMap(::convertObjectsStream)
        .map {
            // The flag is true only when the pair carries no error, so the second element is
            // always null in the true case.
            if (it.second != null) {
                return@map Pair(false, it.second)
            } else {
                return@map Pair(true, it.second)
            }
        }
        .onErrorReturn { Pair(false, onHandleError(it)) }
}

fun RxServiceFactory.getInstances(
    botInstanceStatusType: BotInstanceStatusType,
    objectType: MessengerMediaDataType,
    cursor: String = ""
): Observable<DataRepository.SingleResponse<InstanceResponse>> {
    val params = App.me.serverParams()
    // The page size is fixed at 20, and both enums are sent by their constant names.
    params["hits"] = "20"
    params["object_type"] = objectType.name
    params["status"] = botInstanceStatusType.name
    if (cursor.isNotEmpty()) {
        params["cursor"] = cursor
    }
    return apiClient.getInstances(params).flatMap(::convertObjectsStream)
        .map {
            DataRepository.SingleResponse<InstanceResponse>(
                it.first?.let { json -> Gson().fromJson(json.asJsonObject, InstanceResponse::class.java) },
                it.second
            )
        }
        .onErrorReturn { DataRepository.SingleResponse(null, onHandleError(it)) }
}

suspend fun RxServiceFactory.getInstanceDetail(
    instanceKey: String
): DataRepository.SingleResponse<MessengerBotInstanceModel> {
    // The detail sits under the "messenger_bot_instance" key; if that key is absent, data is null
    // while any error is still passed through.
    return onResponseHandel(
        apiClient.getInstanceDetail(
            "messenger_bots/instances/${instanceKey}",
            App.me.serverParams()
        )
    ).let {
        DataRepository.SingleResponse<MessengerBotInstanceModel>(
            it.first?.get("messenger_bot_instance")?.let { element ->
                Gson().fromJson(element.asJsonObject, MessengerBotInstanceModel::class.java)
            },
            it.second
        )
    }
}

fun RxServiceFactory.getProductById(itemId: String): Observable<DataRepository.SingleResponse<ProductModel>> {
    // The product is nested under the "item" key of the reply, not at its top level.
    return apiClient.getProductById("items/${itemId}", App.me.serverParams()).flatMap(::convertObjectsStream)
        .map {
            DataRepository.SingleResponse<ProductModel>(
                it.first?.get("item")?.let { element ->
                    Gson().fromJson(element.asJsonObject, ProductModel::class.java)
                },
                it.second
            )
        }
        .onErrorReturn { DataRepository.SingleResponse(null, onHandleError(it)) }
}

suspend fun RxServiceFactory.onEditInstance(
    instanceKey: String,
    status: InstanceStatusType?,
    sourceData: EditBotMediaSourceModel
): DataRepository.SingleResponse<MessengerBotInstanceModel> {
    // The edit body includes status only when it is non-null, because createInstancePostParams
    // omits the key otherwise.
    val response = onResponseHandel(
        apiClient.onEditInstance(
            "messenger_bots/instances/${instanceKey}",
            createInstancePostParams(sourceData, status),
            App.me.serverParams()
        )
    )
    // On an edit error this returns at once, without fetching the detail.
    response.second?.let {
        return DataRepository.SingleResponse(null, it)
    }
    // The edit reply's own body is discarded; data comes from a second request for the instance
    // detail, so a successful edit costs two round trips.
    return getInstanceDetail(instanceKey)
}

fun RxServiceFactory.onCreateMessengerBot(token: String): Observable<DataRepository.SingleResponse<MessengerBotResponse>> {
    return apiClient.onCreateMessengerBot(
        HashMap<String, Any>().apply {
            put("facebook_access_token", token)
        },
        App.me.serverParams()
    ).flatMap(::convertObjectsStream)
        .map {
            DataRepository.SingleResponse<MessengerBotResponse>(
                it.first?.let { json -> Gson().fromJson(json.asJsonObject, MessengerBotResponse::class.java) },
                it.second
            )
        }
        .onErrorReturn { DataRepository.SingleResponse(null, onHandleError(it)) }
}

fun RxServiceFactory.onReConnectMessengerBot(token: String): Observable<DataRepository.SingleResponse<MessengerBotResponse>> {
    // The body matches onCreateMessengerBot's; only the apiClient endpoint differs.
    return apiClient.onReConnectMessengerBot(
        HashMap<String, Any>().apply {
            put("facebook_access_token", token)
        },
        App.me.serverParams()
    ).flatMap(::convertObjectsStream)
        .map {
            DataRepository.SingleResponse<MessengerBotResponse>(
                it.first?.let { json -> Gson().fromJson(json.asJsonObject, MessengerBotResponse::class.java) },
                it.second
            )
        }
        .onErrorReturn { DataRepository.SingleResponse(null, onHandleError(it)) }
}

fun RxServiceFactory.onDisconnectMessengerBot(): Observable<Pair<Boolean, BTThrowable?>> {
    return apiClient.onDisconnectMessengerBot(App.me.serverParams())
        .flatMap(::convertObjectsStream)
        .map {
            // Same flag rule as onCreateInstances: true only when no error was returned.
            if (it.second != null) {
                return@map Pair(false, it.second)
            } else {
                return@map Pair(true, it.second)
            }
        }
        .onErrorReturn { Pair(false, onHandleError(it)) }
}

/**
 * Builds the three object arrays, which are aligned by index, plus the replies list and an
 * optional status, then wraps them all under "messenger_bot_instance".
 */
fun RxServiceFactory.createInstancePostParams(
    sourceData: EditBotMediaSourceModel,
    status: InstanceStatusType? = null
): HashMap<String, Any> {
    val params = HashMap<String, Any>()

    params["object_type"] = sourceData.getMediaSourceType()

    val descriptionsArray = ArrayList<Any>()
    val imageUrlsArray = ArrayList<Any>()
    val objectIdsArray = ArrayList<Any>()

    // Sources of any other type add nothing to all three arrays, which keeps them the same length.
    // For example, one post and one live video give descriptions [message, title], image URLs
    // [fullPicture, ""] and ids [postId, liveId].
    sourceData.editMediaSourceData.forEach {
        when (val source = it.source) {
            is MediaSourcePostModel -> {
                descriptionsArray.add(source.message)
                imageUrlsArray.add(source.fullPicture)
                objectIdsArray.add(source.id)
            }

            is MediaSourceLiveModel -> {
                // The live title is preferred, and an empty title falls back to the description.
                descriptionsArray.add(
                    if (source.title.isNotEmpty()) {
                        source.title
                    } else source.description
                )
                // The empty string fills the image slot so the arrays stay index-aligned.
                imageUrlsArray.add("")
                objectIdsArray.add(source.id)
            }
        }
    }

    params["object_descriptions"] = descriptionsArray
    params["object_image_urls"] = imageUrlsArray
    params["object_ids"] = objectIdsArray

    val replies = ArrayList<Any>()
    sourceData.botAutoReplyItem.forEach {
        val reply = HashMap<String, Any>()
        reply["keywords"] = it.keywords
        // Every reply carries a comment reply typed CommentTextReply, whatever the message reply
        // is.
        reply["comment_reply"] = HashMap<String, Any>().apply {
            put("reply_type", AutoMessageModelType.CommentTextReply.name)
            put("text", it.commentReply)
        }
        // message_reply is left out when the item has no message reply.
        it.messageReply?.let { message ->
            val messageParams = HashMap<String, Any>().apply {
                // Text replies send only text and reply_type; other types send the language and,
                // when a message block exists, its block fields.
                if (message.autoMessageType == AutoMessageModelType.MessageTextReply) {
                    put("text", message.messageText)
                } else {
                    put("lang", LanguageUtil.appLanguageType.identifier)
                    message.messageBlock?.let { messageBlock ->
                        put("view_details", messageBlock.viewProductDetail)
                        put("buy_now", messageBlock.buyNow)
                        // item_option_id is chosen as follows. With an addProduct that uses the
                        // default option, the default option id is sent. With a non-default
                        // addProduct, selectedItemOption's id is sent. With no addProduct,
                        // selectItemOptionId is sent. If addProduct is non-default and
                        // selectedItemOption is null, the inner let yields null, so the elvis
                        // branch also runs and falls back to selectItemOptionId.
                        if (messageBlock.buyNow) {
                            (messageBlock.addProduct?.let {
                                if (it.isDefaultItemOption()) {
                                    put("item_option_id", it.getItemDefaultOptionId())
                                    // Returning Unit makes the outer let non-null, so the elvis
                                    // fallback is skipped.
                                    Unit
                                } else {
                                    messageBlock.selectedItemOption?.let { selectedItemOption ->
                                        put("item_option_id", selectedItemOption.id)
                                        Unit
                                    }
                                }
                            } ?: run {
                                messageBlock.selectItemOptionId?.let { selectItemOptionId ->
                                    put("item_option_id", selectItemOptionId)
                                }
                            })
                        }
                        put("subtitle", messageBlock.blockContent)
                        // btitem_id from addProduct is written first, so a non-null productId on
                        // the next step overwrites it.
                        messageBlock.addProduct?.let { product ->
                            put("btitem_id", product.itemId)
                        }
                        messageBlock.productId?.let { itemId ->
                            put("btitem_id", itemId)
                        }
                        put("title", messageBlock.blockTitle)
                    }
                }
                // reply_type is set for both text and block replies after the other fields.
                put("reply_type", message.autoMessageType.name)
            }
            reply["message_reply"] = messageParams
        }

        replies.add(reply)
    }

    params["replies"] = replies

    // Status is present only on edits; creation passes null and the key is omitted.
    status?.let {
        params["status"] = it.name
    }

    // The server expects every field nested under this single top-level key.
    return HashMap<String, Any>().apply {
        put("messenger_bot_instance", params)
    }
}
