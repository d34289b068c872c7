/*
 * Holds one editable auto-reply model and shows it to the UI as two form sections, one for a text
 * reply and one for a block reply, through messageDataSourceSubject. The caller first passes a
 * model to setMediaSourceAutoMessageModel, which builds both sections. The on-update setters then
 * change originMessageReply in place. Only the product and item-option updates rebuild the block
 * section from the list already posted. onConfirmData checks the model against the rules for its
 * reply type and posts either a Failure carrying a localized hint or a Success carrying the model
 * to statusSubject. onChangeSectionItems both builds section rows and changes the model it is
 * given, so every caller that uses it also changes originMessageReply.
 */
package com.garmerel.boutir.activity.facebook.MessengerBot.viewModels

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BaseViewModel
import com.garmerel.boutir.activity.facebook.MessengerBot.models.AutoMessageBlockModel
import com.garmerel.boutir.activity.facebook.MessengerBot.models.EditAutoMessageReplyHeaderModel
import com.garmerel.boutir.activity.facebook.MessengerBot.models.MediaSourceAutoMessageModel
import com.garmerel.boutir.activity.facebook.MessengerBot.models.type.AutoMessageBlockType
import com.garmerel.boutir.activity.facebook.MessengerBot.models.type.AutoMessageModelType
import com.garmerel.boutir.activity.product.category.models.Resource
import com.garmerel.boutir.activity.product.models.ProductModel
import com.garmerel.boutir.model.ItemOption

/**
 * The context is used only to resolve the string resources shown in failure messages.
 */
class EditMessengerBotMessageViewModel(val context: Context) : BaseViewModel() {
    /**
     * Each entry pairs a section header with that section's rows. createFormCellData always posts
     * exactly two entries, text first and block second, and the section that does not match the
     * current type gets an empty row list.
     */
    val messageDataSourceSubject =
        MutableLiveData<List<Pair<EditAutoMessageReplyHeaderModel, List<MediaSourceAutoMessageModel>>>>()
    /**
     * This single model is changed by every setter and checked by onConfirmData. It stays a fresh
     * default until setMediaSourceAutoMessageModel receives a non-null model.
     */
    var originMessageReply = MediaSourceAutoMessageModel()
    /**
     * Receives one Resource for each onConfirmData call that returns.
     */
    val statusSubject = MutableLiveData<Resource<MediaSourceAutoMessageModel>>()

    fun setMediaSourceAutoMessageModel(messageReply: MediaSourceAutoMessageModel?) {
        // A null argument keeps the current model, which may still be the default one, and the
        // sections are rebuilt anyway, so the UI always gets data.
        messageReply?.let {
            originMessageReply = it
        }
        createFormCellData(originMessageReply)
    }

    /**
     * Only the section that matches the current type gets rows. For example, a block-type model
     * gives an empty text section and a block section with two rows.
     */
    private fun createFormCellData(messageReply: MediaSourceAutoMessageModel) {
        var messageText = mutableListOf<MediaSourceAutoMessageModel>()
        var messageBlock = mutableListOf<MediaSourceAutoMessageModel>()
        // Every type other than MessageTextReply takes the block branch, and onChangeSectionItems
        // then sets the model's type to MessageBlockReply.
        if (messageReply.autoMessageType == AutoMessageModelType.MessageTextReply) {
            messageText = onChangeSectionItems(
                messageReply,
                AutoMessageModelType.MessageTextReply
            )
        } else {
            messageBlock = onChangeSectionItems(
                messageReply,
                AutoMessageModelType.MessageBlockReply
            )
        }
        // The header flags are read after onChangeSectionItems has set the type. Any non-text
        // model therefore marks the block header true and the text header false.
        val firstSection = Pair(
            EditAutoMessageReplyHeaderModel(
                type = AutoMessageModelType.MessageTextReply,
                messageReply.autoMessageType == AutoMessageModelType.MessageTextReply
            ), messageText
        )
        val secondSection = Pair(
            EditAutoMessageReplyHeaderModel(
                type = AutoMessageModelType.MessageBlockReply,
                messageReply.autoMessageType == AutoMessageModelType.MessageBlockReply
            ), messageBlock
        )
        // postValue hands the value to the main thread later, so messageDataSourceSubject.value
        // read straight after this call may still hold the previous list.
        messageDataSourceSubject.postValue(
            listOf(firstSection, secondSection)
        )
    }

    fun onConfirmData() {
        // A text reply needs only non-empty text. A block reply is checked in this order: title,
        // content, at least one action, product, then option. The first failing check posts its
        // hint and returns. Any other type skips every check and succeeds.
        if (originMessageReply.autoMessageType == AutoMessageModelType.MessageTextReply) {
            if (originMessageReply.messageText.isEmpty()) {
                statusSubject.postValue(
                    Resource.Failure(
                        Throwable(
                            context.getString(
                                R.string.TXT_HomePage_FB_Messenger_Bot_Set_Up_Text_Check_Hint
                            )
                        )
                    )
                )
                return
            }
        } else if (originMessageReply.autoMessageType == AutoMessageModelType.MessageBlockReply) {
            // A missing block is created here so the checks below have something to test. The new
            // block stays on the model even when a check fails.
            if (originMessageReply.messageBlock == null) originMessageReply.messageBlock =
                AutoMessageBlockModel()
            originMessageReply.messageBlock!!.let { messageBlock ->
                if (messageBlock.blockTitle.isEmpty()) {
                    statusSubject.postValue(
                        Resource.Failure(
                            Throwable(
                                context.getString(
                                    R.string.TXT_HomePage_FB_Messenger_Bot_Set_Up_Block_Title_Check_Hint
                                )
                            )
                        )
                    )
                    return
                } else if (messageBlock.blockContent.isEmpty()) {
                    statusSubject.postValue(
                        Resource.Failure(
                            Throwable(
                                context.getString(
                                    R.string.TXT_HomePage_FB_Messenger_Bot_Set_Up_Block_Content_Check_Hint
                                )
                            )
                        )
                    )
                    return
                } else if (!messageBlock.viewProductDetail && !messageBlock.buyNow) {
                    statusSubject.postValue(
                        Resource.Failure(
                            Throwable(
                                context.getString(
                                    R.string.TXT_HomePage_FB_Messenger_Bot_Set_Up_Check_Action_Hint
                                )
                            )
                        )
                    )
                    return
                } else {
                    if (messageBlock.viewProductDetail || messageBlock.buyNow) {
                        val addProduct = messageBlock.addProduct
                        // Either enabled action needs a product. The product is set only through
                        // onUpdateProduct.
                        if (addProduct == null) {
                            statusSubject.postValue(
                                Resource.Failure(
                                    Throwable(
                                        context.getString(
                                            R.string.TXT_HomePage_FB_Messenger_Bot_Set_Up_Block_Product_Check_Hint
                                        )
                                    )
                                )
                            )
                            return
                        } else if (addProduct.isDefaultItemOption().not() && messageBlock.buyNow && messageBlock.selectedItemOption == null) {
                            statusSubject.postValue(
                                Resource.Failure(
                                    Throwable(
                                        context.getString(
                                            R.string.TXT_HomePage_FB_Messenger_Bot_Set_Up_Product_Option_Check_Hint
                                        )
                                    )
                                )
                            )
                            return
                        }
                    }
                }
            }
        }
        // This line is reached only when every check for the reply type passes, or when the type
        // is neither text nor block.
        statusSubject.postValue(Resource.Success(originMessageReply))
    }

    fun onChangeMessageType(autoMessageType: AutoMessageModelType) {
        // Only the type is changed. The sections are not rebuilt, and nothing is posted to
        // messageDataSourceSubject.
        originMessageReply.autoMessageType = autoMessageType
    }

    fun onUpdateTextMessage(message: String) {
        // Stores the text without republishing the sections; onConfirmData reads it later.
        originMessageReply.messageText = message
    }

    fun onUpdateBlockTitle(title: String) {
        // When no block exists yet, a new one is created so the title can be stored before any
        // other block field is set.
        originMessageReply.messageBlock.let {
            if (it != null) {
                it.blockTitle = title
                originMessageReply.messageBlock = it
            } else {
                val newBlock = AutoMessageBlockModel()
                newBlock.blockTitle = title
                originMessageReply.messageBlock = newBlock
            }
        }
    }

    fun onUpdateBlockContent(content: String) {
        // Like the title setter, this creates a block when none exists, so the content is never
        // dropped.
        originMessageReply.messageBlock.let {
            if (it != null) {
                it.blockContent = content
                originMessageReply.messageBlock = it
            } else {
                val newBlock = AutoMessageBlockModel()
                newBlock.blockContent = content
                originMessageReply.messageBlock = newBlock
            }
        }
    }

    fun onUpdateBlockViewProductDetail(isView: Boolean) {
        // Creates a block when none exists, so the flag is kept for the action check in
        // onConfirmData.
        originMessageReply.messageBlock.let {
            if (it != null) {
                it.viewProductDetail = isView
                originMessageReply.messageBlock = it
            } else {
                val newBlock = AutoMessageBlockModel()
                newBlock.viewProductDetail = isView
                originMessageReply.messageBlock = newBlock
            }
        }
    }

    fun onUpdateBlockBuyNow(isBuyNow: Boolean) {
        // Creates a block when none exists; this flag also controls whether onConfirmData requires
        // an item option.
        originMessageReply.messageBlock.let {
            if (it != null) {
                it.buyNow = isBuyNow
                originMessageReply.messageBlock = it
            } else {
                val newBlock = AutoMessageBlockModel()
                newBlock.buyNow = isBuyNow
                originMessageReply.messageBlock = newBlock
            }
        }
    }

    /**
     * Stores the product and its id and marks the block as addedProduct. It then rebuilds the
     * block section so a product row replaces the notProduct placeholder.
     */
    fun onUpdateProduct(productItem: ProductModel) {
        originMessageReply.messageBlock.let {
            if (it != null) {
                it.addProduct = productItem
                it.productId = productItem.itemId
                it.messageBlockType = AutoMessageBlockType.addedProduct
                originMessageReply.messageBlock = it
            } else {
                val newBlock = AutoMessageBlockModel()
                newBlock.addProduct = productItem
                newBlock.productId = productItem.itemId
                newBlock.messageBlockType = AutoMessageBlockType.addedProduct
                originMessageReply.messageBlock = newBlock
            }
        }
        // Works on a copy of the posted list. If nothing has been posted yet, or no block section
        // is found, sectionIndex stays -1 and nothing is republished.
        val currentDataSource = messageDataSourceSubject.value?.toMutableList()
        val sectionIndex =
            currentDataSource?.indexOfFirst { it.first.type == AutoMessageModelType.MessageBlockReply }
                ?: -1
        if (sectionIndex > -1) {
            val currentSectionSource = currentDataSource?.getOrNull(sectionIndex)
            currentSectionSource?.let {
                val section =
                    it.first to onChangeSectionItems(
                        originMessageReply,
                        AutoMessageModelType.MessageBlockReply
                    )
                // Only the block entry is replaced, and its existing header is kept. The text
                // entry stays as it was.
                currentDataSource?.set(index = sectionIndex, section)
                messageDataSourceSubject.postValue(currentDataSource)
            }
        }
    }

    /**
     * Values that are not an ItemOption leave the block unchanged. When no block exists, the
     * option is not stored, unlike the other setters, which create one. The block section is
     * rebuilt in every case.
     */
    fun onUpdateItemOption(itemOption: Any?) {
        if (itemOption is ItemOption) {
            originMessageReply.messageBlock.let {
                if (it != null) {
                    it.selectedItemOption = itemOption
                }
            }
            originMessageReply.messageBlock.let {
                if (it != null) {
                    it.selectItemOptionId = itemOption.id
                }
            }
        }
        // The same rebuild as in onUpdateProduct, so the product row can show the selected option.
        val currentDataSource = messageDataSourceSubject.value?.toMutableList()
        val sectionIndex =
            currentDataSource?.indexOfFirst { it.first.type == AutoMessageModelType.MessageBlockReply }
                ?: -1
        if (sectionIndex > -1) {
            val currentSectionSource = currentDataSource?.getOrNull(sectionIndex)
            currentSectionSource?.let {
                val section =
                    it.first to onChangeSectionItems(
                        originMessageReply,
                        AutoMessageModelType.MessageBlockReply
                    )
                currentDataSource?.set(index = sectionIndex, section)
                messageDataSourceSubject.postValue(currentDataSource)
            }
        }
    }

    /**
     * Also changes the model it is given: it sets the model's type to currentActionType, and for
     * the block type it makes sure a block exists. A text type yields one row, the model itself.
     * The block type always yields two rows: the model as a content row, then a product row.
     */
    fun onChangeSectionItems(mapItemModel: MediaSourceAutoMessageModel, currentActionType: AutoMessageModelType): MutableList<MediaSourceAutoMessageModel> {
        val mediaModelList = mutableListOf<MediaSourceAutoMessageModel>()
        mapItemModel.autoMessageType = currentActionType
        if (currentActionType == AutoMessageModelType.MessageTextReply) {
            mediaModelList += mapItemModel
        } else {
            if (mapItemModel.messageBlock != null) {
                val messageBlock = mapItemModel.messageBlock!!
                messageBlock.messageBlockType = AutoMessageBlockType.content
                mapItemModel.messageBlock = messageBlock
                mediaModelList += mapItemModel

                val blockModel = mapItemModel.messageBlock
                if (blockModel?.addProduct != null) {
                    // The product row reuses the model's block object rather than a copy. Setting
                    // the type here after the first row was added means both rows' blocks read
                    // addedProduct.
                    messageBlock.messageBlockType = AutoMessageBlockType.addedProduct
                    val productBlockModel = MediaSourceAutoMessageModel().apply {
                        autoMessageType = AutoMessageModelType.MessageBlockReply
                        messageText = ""
                        this.messageBlock = messageBlock
                    }
                    mediaModelList += productBlockModel
                } else {
                    // The placeholder row gets its own new block and a fresh model, so nothing in
                    // it is attached to originMessageReply.
                    val productBlockModel = MediaSourceAutoMessageModel().apply {
                        autoMessageType = currentActionType
                        this.messageBlock = AutoMessageBlockModel().apply {
                            messageBlockType = AutoMessageBlockType.notProduct
                        }
                    }
                    mediaModelList += productBlockModel
                }
            } else {
                // With no block, the model is given a new content block here. After any block-type
                // call, the model therefore always has a block.
                val emptyBlockModelWithNotProduct = AutoMessageBlockModel().apply {
                    messageBlockType = AutoMessageBlockType.content
                }
                mapItemModel.messageBlock = emptyBlockModelWithNotProduct
                mediaModelList += mapItemModel

                val productBlockModel = MediaSourceAutoMessageModel().apply {
                    autoMessageType = currentActionType
                    messageBlock = AutoMessageBlockModel().apply {
                        messageBlockType = AutoMessageBlockType.notProduct
                    }
                }
                mediaModelList += productBlockModel
            }
        }
        return mediaModelList
    }
}
