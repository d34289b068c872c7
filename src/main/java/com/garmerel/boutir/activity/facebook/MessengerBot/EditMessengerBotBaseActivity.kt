package com.garmerel.boutir.activity.facebook.MessengerBot

import android.view.View
import androidx.lifecycle.Observer
import com.afollestad.materialdialogs.MaterialDialog
import com.jaychang.srv.kae.SimpleCell
import com.jeremyliao.liveeventbus.LiveEventBus
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.facebook.FaceBookAd.EditFacebookAdInfoActivity
import com.garmerel.boutir.activity.facebook.MessengerBot.cells.FacebookBotReplyDetailCell
import com.garmerel.boutir.activity.facebook.MessengerBot.cells.FacebookBotReplyMediaSourceCell
import com.garmerel.boutir.activity.facebook.MessengerBot.models.MediaSourceAutoMessageModel
import com.garmerel.boutir.activity.facebook.MessengerBot.models.type.SetupBotReplyItemModel
import com.garmerel.boutir.activity.promotion.Cells.OfferRequirementAddButtonCell
import com.garmerel.boutir.activity.promotion.Models.OfferRequirementCellModel
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.inject
import com.garmerel.boutir.widget.dialog.CommonTipAlertView
import com.garmerel.boutir.widget.dialog.CustomerActionButton
import org.jetbrains.anko.startActivity

/**
 * Base screen for editing a Messenger bot. Each to... method stores its completion in a field and
 * then opens an editor screen. The edited value comes back through a LiveEventBus observer
 * registered in initEvent, which hands it to that stored completion.
 */
abstract class EditMessengerBotBaseActivity: BasicActivity() {
    /**
     * Each callback field holds only the latest completion, so a second call to the same to...
     * method replaces the first one before its result arrives. A null field means the incoming
     * event is ignored.
     */
    private var editKeywordCallback: ((List<String>) -> Unit)? = null
    private var editCommentCallback: ((String) -> Unit)? = null
    private var editMessageCallback: ((MediaSourceAutoMessageModel) -> Unit)? = null

    /**
     * The observers are bound to this activity's lifecycle. Subclasses have to call this, or no
     * edit result ever reaches the stored callbacks.
     */
    protected open fun initEvent() {
        LiveEventBus.get("UpdateEditMessengerBotKeywordKey", List::class.java).observe(this, Observer {
            // The event is typed only as List, so every element is checked before the unchecked
            // cast. A list holding any non-String element is dropped. An empty list passes the
            // check and is delivered as an empty keyword list.
            if (it.all { it is String }) {
                (it as List<String>).let {
                    editKeywordCallback?.invoke(it)
                }
            }
        })

        LiveEventBus.get("UpdateEditMessengerBotCommentKey", Map::class.java).observe(this, Observer {
            // A missing "ResultEditInfo" entry, or one that is not a String, ends the observer
            // without calling the callback.
            val result = (it["ResultEditInfo"] as? String)?: return@Observer
            editCommentCallback?.invoke(result)
        })

        LiveEventBus.get("UpdateEditMessengerBotMessageKey", MediaSourceAutoMessageModel::class.java).observe(this, Observer {
            editMessageCallback?.invoke(it)
        })
    }

    /**
     * Back presses and outside touches are turned off through the constructor flags, so the choice
     * is made with the buttons. Each button dismisses the dialog first and then reports false for
     * cancel or true for confirm.
     */
    fun openChangeAnyKeywordDialog(completion: (allowAnyKeyword: Boolean) -> Unit) {
        CommonTipAlertView(context = this, isCancelable = false, isCanceledOnTouchOutside = false).apply {
            iconImageView.visibility = View.VISIBLE
            iconImageView.setImageResource(R.drawable.warning_icon)
            titleView.text = getString(R.string.TXT_Facebook_Messenger_Bot_Open_Any_Keyword_Dialog_Title)
            descView.text = getString(R.string.TXT_Facebook_Messenger_Bot_Open_Any_Keyword_Dialog_Desc)

            val cancelButton = CustomerActionButton(context = this@EditMessengerBotBaseActivity).apply {
                titleView.text = getString(R.string.TXT_APP_Cancel)
                actionType = CustomerActionButton.CustomerActionType.destructive
                setOnClickListener {
                    dismiss()
                    completion.invoke(false)
                }
            }
            val confirmButton = CustomerActionButton(context = this@EditMessengerBotBaseActivity).apply {
                titleView.text = getString(R.string.TXT_Confirm)
                setOnClickListener {
                    dismiss()
                    completion.invoke(true)
                }
            }

            // The buttons are passed in this order, with confirm first and cancel second.
            addActionButton(actionButtons = arrayOf(confirmButton, cancelButton))
        }.also {
            it.show()
        }
    }

    fun toEditKeyword(editKeywords: List<String>, allKeywords: List<String>, completion: (newKeywords: List<String>) -> Unit) {
        // The completion is stored before the editor starts. It runs later, when the keyword event
        // is posted.
        editKeywordCallback = completion
        startActivity<EditMessengerBotKeywordActivity>(
            Pair("editKeywords", editKeywords),
            Pair("allKeywords", allKeywords)
        )
    }

    fun toEditAutoCommentReply(editComment: String, maxInputCount: Int, completion: (newComment: String) -> Unit) {
        editCommentCallback = completion

        val title = getString(R.string.TXT_HomePage_FB_Messenger_Bot_Set_Up_Reply_Auto_Comment_Title)
        // EditResultKey names the same event key that initEvent observes for comments. That is how
        // the edited text gets back to editCommentCallback.
        startActivity<EditFacebookAdInfoActivity>(
            Pair("EditInfoTitle", title),
            Pair("EditInfo", editComment),
            Pair("MaxInputCountKey", maxInputCount),
            Pair("EditResultKey", "UpdateEditMessengerBotCommentKey")
        )
    }

    fun toEditMessageReply(maxInputCount: Int, messageReply: MediaSourceAutoMessageModel?, completion: (MediaSourceAutoMessageModel) -> Unit) {
        editMessageCallback = completion

        // The message is only passed on when there is one to edit
        val params = HashMap<String, Any?>()
        params["maxDescInputCount"] = maxInputCount
        if (messageReply != null) {
            params["messageReply"] = messageReply
        }
        // The map entries become Pair varargs for the anko startActivity extras. The order of the
        // extras does not matter.
        startActivity<EditMessengerBotMessageActivity>(*params.toList().toTypedArray())
    }

    /**
     * Only index is passed to completion. localIndex is used only for the number shown in the
     * confirmation text, for example "2" when localIndex is 2. Choosing cancel dismisses the
     * dialog without calling completion.
     */
    fun onRemoveAutoReply(index: Int, localIndex: Int, completion: (index: Int) -> Unit) {
        MaterialDialog.Builder(this)
            .positiveText(R.string.TXT_APP_Remove)
            .positiveColor(ColorUtils.shared.getColor(this, R.color.COLOR_Action_Red))
            .onPositive { dialog, _ ->
                dialog.dismiss()
                completion.invoke(index)
            }
            .negativeText(R.string.TXT_APP_Cancel)
            .negativeColor(ColorUtils.shared.getColor(this, R.color.COLOR_Disable_Grey))
            .onNegative { dialog, _ ->
                dialog.dismiss()
            }
            .content(
                getString(R.string.TXT_Facebook_Messenger_Bot_Auto_Reply_Confirm_Remove_Title).inject(mapOf(Pair("index", localIndex.toString())))
            )
            .contentColor(ColorUtils.shared.getColor(this, R.color.COLOR_Text_Blue))
            .show()
    }

    protected open fun createMediaSourceCell(model: SetupBotReplyItemModel): SimpleCell<*> {
        // When no media source is selected yet, isSelectedAll is set to true.
        val forceFocus = model.selectedMediaSources.isEmpty()
        return FacebookBotReplyMediaSourceCell(data = model, isSelectedAll = forceFocus, isAllKeywords = model.isAnyKeywordsAutoReply)
    }

    protected open fun createAutoReplyCell(index: Int, model: SetupBotReplyItemModel, count: Int): SimpleCell<*> {
        // The "count" placeholder in the section title is filled with count, for example count 3
        // becomes "3".
        val title = getString(R.string.TXT_Facebook_Messenger_Bot_Auto_Reply_Section_Title).inject(mapOf(Pair("count", count.toString())))
        // Replies for any keyword hide the top rows of the detail cell.
        return FacebookBotReplyDetailCell(data = model.autoReplyItem, showTopRows = !model.isAnyKeywordsAutoReply, headerText = title)
    }

    protected open fun createAddReplyCell(): SimpleCell<*> {
        // The add-reply row reuses the promotion add-button cell as a button-type row with the
        // add-reply title.
        return OfferRequirementAddButtonCell(data = OfferRequirementCellModel(
            type = OfferRequirementCellModel.CellType.button,
            title = getString(R.string.TXT_Facebook_Messenger_Bot_Auto_Reply_Add_Title)
        ))
    }
}
