/*
 * Binds one MediaSourceReplyModel into the reply details row, which has a keyword row, a comment
 * reply row and a message reply row. Each row passes taps to an optional callback that the owner
 * assigns. showTopRows hides or shows the header container, the remove button and the keyword row
 * together. When it is false, the remove listener is not attached. The message reply text is built
 * from a localized template filled through inject with a message type and content. Blocks that
 * enable product detail or buy now also get an action list.
 */
package com.garmerel.boutir.activity.facebook.MessengerBot.cells

import android.content.Context
import android.view.View
import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.facebook.MessengerBot.models.AutoMessageBlockModel
import com.garmerel.boutir.activity.facebook.MessengerBot.models.MediaSourceReplyModel
import com.garmerel.boutir.activity.facebook.MessengerBot.models.type.AutoMessageModelType
import com.garmerel.boutir.utils.inject
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.cell_setup_bot_reply_details.view.*

class FacebookBotReplyDetailCell(
    data: MediaSourceReplyModel,
    private val showTopRows: Boolean = true,
    val headerText: String = ""
) : SimpleCell<MediaSourceReplyModel>(data) {

    // Each callback is read when the tap happens, so the owner can assign it after binding.
    // Leaving it null makes the tap do nothing.
    var onRemove: (() -> Unit)? = null
    var onKeywordClick: (() -> Unit)? = null
    var onCommentClick: (() -> Unit)? = null
    var onMessageClick: (() -> Unit)? = null

    override fun getLayoutRes(): Int {
        return R.layout.cell_setup_bot_reply_details
    }

    override fun onBindViewHolder(viewHolder: SimpleViewHolder, position: Int, context: Context, payload: Any?) {
        (viewHolder as LayoutContainer).containerView!!.headerContainerView.visibility = if (showTopRows) View.VISIBLE else View.GONE
        (viewHolder as LayoutContainer).containerView!!.headerText.text = headerText
        (viewHolder as LayoutContainer).containerView!!.removeBtnView.visibility = if (showTopRows) View.VISIBLE else View.GONE
        (viewHolder as LayoutContainer).containerView!!.keywordView.visibility = if (showTopRows) View.VISIBLE else View.GONE

        if (showTopRows) {
            viewHolder.containerView!!.removeBtnView.setOnShakeProofClickListener { onRemove?.invoke() }
        }
        viewHolder.containerView!!.keywordView.setRightIconRes(R.drawable.ic_btn_edit)
        viewHolder.containerView!!.keywordView.setContent(item.getKeyword())
        viewHolder.containerView!!.keywordView.setOnShakeProofClickListener { onKeywordClick?.invoke() }
        viewHolder.containerView!!.commentReplyView.setContent(item.commentReply)
        viewHolder.containerView!!.commentReplyView.setOnShakeProofClickListener { onCommentClick?.invoke() }
        // When messageReply is null, the row is set to an empty string in the else branch, so it
        // shows no reply text.
        if (item.messageReply != null) {
            var messageReplyOutput: String = ""
            // Only the text reply type uses the stored message text. Every other type goes down
            // the block path.
            if (item.messageReply!!.autoMessageType == AutoMessageModelType.MessageTextReply) {
                messageReplyOutput = context.getString(R.string.TXT_HomePage_FB_Messenger_Bot_Set_Up_Reply_Message_Type_Content).inject(hashMapOf(
                        "messageType"   to context.getString(R.string.TXT_HomePage_FB_Messenger_Bot_Set_Up_Message_Type_Text),
                        "content"       to item.messageReply!!.messageText)
                )
            } else {
                val block: AutoMessageBlockModel? = item.messageReply!!.messageBlock
                // The title and body are joined by a newline, so title "Sale" and content "20%
                // off" give "Sale\n20% off". A missing block leaves the content empty.
                var blockOutput: String =
                    if (block != null) block.blockTitle + "\n" + block.blockContent else ""

                if (block != null) {
                    // A comma is added only between entries. With both flags set this gives
                    // "<detail title>, <buy now title>", and with one flag it gives just that
                    // title.
                    val actionString = StringBuilder()
                    if (block.viewProductDetail) {
                        actionString.append(context.getString(R.string.TXT_HomePage_FB_Messenger_Bot_Set_Up_Block_View_Product_Detail_Title))
                    }
                    if (block.buyNow) {
                        if (actionString.isNotEmpty()) {
                            actionString.append(", ")
                        }
                        actionString.append(context.getString(R.string.TXT_HomePage_FB_Messenger_Bot_Set_Up_Block_Buy_Now_Title))
                    }

                    //添加 Action 的內容展示
                    if (actionString.isNotEmpty()) {
                        // This template takes a third "action" key. It is used only when at least
                        // one action flag is set.
                        messageReplyOutput = context.getString(R.string.TXT_HomePage_FB_Messenger_Bot_Set_Up_Reply_Message_Type_Content_Action).inject(hashMapOf(
                                "messageType"   to context.getString(R.string.TXT_HomePage_FB_Messenger_Bot_Set_Up_Message_Type_Block),
                                "content"       to blockOutput,
                                "action"        to actionString.toString())
                        )
                    } else {
                        messageReplyOutput = context.getString(R.string.TXT_HomePage_FB_Messenger_Bot_Set_Up_Reply_Message_Type_Content).inject(hashMapOf(
                                "messageType"   to context.getString(R.string.TXT_HomePage_FB_Messenger_Bot_Set_Up_Message_Type_Block),
                                "content"       to blockOutput)
                        )
                    }
                } else {
                    // With no block, the block type label is still shown, but with empty content.
                    messageReplyOutput = context.getString(R.string.TXT_HomePage_FB_Messenger_Bot_Set_Up_Reply_Message_Type_Content).inject(hashMapOf(
                            "messageType"   to context.getString(R.string.TXT_HomePage_FB_Messenger_Bot_Set_Up_Message_Type_Block),
                            "content"       to blockOutput)
                    )
                }
            }

            viewHolder.containerView!!.messageReplyView.setContent(messageReplyOutput)
        } else {
            viewHolder.containerView!!.messageReplyView.setContent("")
        }
        // The listener is attached in both branches, so an empty message row can still be tapped.
        viewHolder.containerView!!.messageReplyView.setOnShakeProofClickListener { onMessageClick?.invoke() }
    }


}
