/*
 * Builds the bot reply setup screen from three view-model streams. The data source becomes
 * recycler cells, a boolean flag enables or dims the create button, and a status resource drives
 * the loading indicator, error dialogs and the success dialog. Cell callbacks write edits back
 * into the view model, which emits a new item list, and each emission rebuilds every cell. Tapping
 * the create button calls onCreateBot, and its result comes back only through statusSubject.
 */
package com.garmerel.boutir.activity.facebook.MessengerBot

import android.graphics.Color
import android.os.Bundle
import android.view.View
import com.jaychang.srv.kae.SimpleCell
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.facebook.MessengerBot.cells.FacebookBotReplyDetailCell
import com.garmerel.boutir.activity.facebook.MessengerBot.cells.FacebookBotReplyMediaSourceCell
import com.garmerel.boutir.activity.facebook.MessengerBot.models.type.SetupBotReplyItemModel
import com.garmerel.boutir.activity.facebook.MessengerBot.models.type.SetupBotReplyItemType
import com.garmerel.boutir.activity.facebook.MessengerBot.viewModels.MessengerBotSetUpReplyViewModel
import com.garmerel.boutir.activity.product.category.models.Resource
import com.garmerel.boutir.activity.promotion.Cells.OfferRequirementAddButtonCell
import com.garmerel.boutir.manager.FinishActivityManager
import com.garmerel.boutir.manager.LogManager
import com.garmerel.boutir.utils.BTThrowable
import com.garmerel.boutir.utils.inject
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.widget.dialog.CommonTipAlertView
import com.garmerel.boutir.widget.dialog.CustomerActionButton
import kotlinx.android.synthetic.main.activity_messenger_bot_setup_reply.*
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Overrides the base activity's cell factories so that each cell's callbacks are routed to this
 * screen's view model.
 */
class MessengerBotSetUpReplyActivity : EditMessengerBotBaseActivity() {

    /**
     * Koin supplies the view model, so the reply list survives while the activity is rebuilt.
     */
    private val messengerBotSetUpReplyViewModel: MessengerBotSetUpReplyViewModel by viewModel()

    override fun setLayout(): Int? = R.layout.activity_messenger_bot_setup_reply

    /**
     * The list must be prepared before bindVM starts observing, because the first emission may set
     * cells at once.
     */
    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        bindVM()
        initEvent()
    }

    private fun initCommon() {
        recyclerView.onRefreshEnabled(false)
        recyclerView.isHiddenLoadingStatus()
    }

    private fun bindVM() {
        messengerBotSetUpReplyViewModel.messengerBotDataSource.observe(this) {
            // Each model becomes one cell, and types with no case map to null and are dropped.
            // index is the position in the whole list, while localIndex counts only AutoReply
            // items. For [MediaSource, AutoReply, AutoReply, AddAutoReply], the second AutoReply
            // gets index 2 and localIndex 1. indexOf matches by equality, so two equal AutoReply
            // models both get the first one's localIndex.
            val classifySetupItems = it.mapIndexed { index, setupBotReplyItemModel ->
                when (setupBotReplyItemModel.itemType) {
                    SetupBotReplyItemType.MediaSource -> createMediaSourceCell(setupBotReplyItemModel)
                    SetupBotReplyItemType.AutoReply -> {
                        val autoReplyTypeFilter = it.filter { model -> model.itemType == setupBotReplyItemModel.itemType }
                        val localIndex = autoReplyTypeFilter.indexOf(setupBotReplyItemModel)
                        createAutoReplyCell(index, setupBotReplyItemModel, localIndex)
                    }
                    SetupBotReplyItemType.AddAutoReply -> createAddReplyCell()
                    else -> null
                }
            }
                .filterNotNull().toMutableList()
            recyclerView.setCells(classifySetupItems, true)
        }
        messengerBotSetUpReplyViewModel.updateCreateStatusSubject.observe(this) {
            // When creation is allowed the button is enabled at full opacity, and otherwise it is
            // disabled and drawn at a quarter opacity.
            if (it) {
                setUpReplyButton.alpha = 1f
                setUpReplyButton.isEnabled = true
            } else {
                setUpReplyButton.isEnabled = false
                setUpReplyButton.alpha = 0.25f
            }
        }
        messengerBotSetUpReplyViewModel.statusSubject.observe(this) {
            when (it) {
                is Resource.Success -> {
                    hideLoading()
                    // A success whose data is false or null only hides the loading indicator and
                    // opens no dialog.
                    if (it.data == true) {
                        openSuccessDialog()
                    }
                }
                is Resource.Failure -> {
                    hideLoading()
                    // Failures that are not BTThrowable show their raw message, and nothing
                    // appears when that message is null.
                    when (val throwable = (it.throwable as? BTThrowable)) {
                        null -> {
                            val toastString = it.throwable.message
                            if (toastString != null) {
                                showMessageDialog(toastString)
                            }
                        }
                        else -> {
                            // Known message ids choose a localized hint, and any other id yields
                            // an empty string.
                            val errorContent = when (throwable.messageId) {
                                201 -> getString(R.string.TXT_Facebook_Messenger_Bot_Keyword_Empty_Checking_Hint)
                                202 -> getString(R.string.TXT_Facebook_Messenger_Bot_Comment_Empty_Checking_Hint)
                                203 -> getString(R.string.TXT_Facebook_Messenger_Bot_Message_Empty_Checking_Hint)
                                100 -> getString(R.string.TXT_HomePage_FB_Messenger_Bot_Create_Check_Reply_Hint)
                                else -> ""
                            }
                            // The throwable's message is passed to inject under the key index, so
                            // the hint can name the reply that failed the check.
                            showMessageDialog(errorContent.inject(mapOf("index" to throwable.message)))
                        }
                    }
                }
                is Resource.Loading -> {
                    showLoading()
                }
                else -> {
                    hideLoading()
                }
            }
        }
    }

    override fun initEvent() {
        super.initEvent()
        toolbar.leftIconView.setOnShakeProofClickListener {
            onBackPressed()
        }.addTo()
        setUpReplyButton.setOnShakeProofClickListener {
            messengerBotSetUpReplyViewModel.onCreateBot()
        }
    }

    override fun createMediaSourceCell(model: SetupBotReplyItemModel): SimpleCell<*> {
        // The cast requires the base factory to return a FacebookBotReplyMediaSourceCell for media
        // source items.
        val cell = super.createMediaSourceCell(model) as FacebookBotReplyMediaSourceCell
        cell.apply {
            // The media source edit is confirmed in the view model before the activity finishes.
            onChange = {
                messengerBotSetUpReplyViewModel.confirmEditMediaSource()
                finish()
            }
            onCheckChange = {
                onChangeAnyKeywordStatus(it)
            }
        }
        return cell as SimpleCell<*>
    }

    override fun createAutoReplyCell(index: Int, model: SetupBotReplyItemModel, localIndex: Int): SimpleCell<*> {
        // The base cell receives a one-based position, so the first auto reply (localIndex 0) is
        // passed 1. The same shift is applied when removing.
        val cell = super.createAutoReplyCell(index, model, localIndex + 1) as FacebookBotReplyDetailCell
        cell.apply {
            onRemove = {
                onRemoveAutoReply(index, localIndex + 1) {
                    messengerBotSetUpReplyViewModel.confirmRemoveAutoReply(it)
                }
            }
            onKeywordClick = {
                toEditKeyword(messengerBotSetUpReplyViewModel.getEditKeywords(index), messengerBotSetUpReplyViewModel.getAllAutoReplyItem().filterIndexed { idx, _ -> idx != localIndex }.flatMap { it.keywords }) {

                    // Updates are addressed by the full-list index, not by localIndex.
                    messengerBotSetUpReplyViewModel.updateKeywords(index, it.toMutableList())
                    LogManager.shared.info("$localClassName: 編輯或查看keywords完成")
                }
            }
            onCommentClick = {
                toEditAutoCommentReply(
                    messengerBotSetUpReplyViewModel.getEditComment(index),
                    messengerBotSetUpReplyViewModel.facebookMessengerCreateRepository.maxInputCount
                ) {
                    messengerBotSetUpReplyViewModel.updateComment(index, it)
                    LogManager.shared.info("$localClassName: 編輯資料完成")
                }
            }
            onMessageClick = {
                toEditMessageReply(
                    messengerBotSetUpReplyViewModel.facebookMessengerCreateRepository.maxInputCount,
                    messengerBotSetUpReplyViewModel.getEditMessageReply(index, localIndex)
                ) {
                    messengerBotSetUpReplyViewModel.updateMessageReply(index, it)
                    LogManager.shared.info("$localClassName: 編輯或查看EditMessengerBotMessageController完成")
                }
            }
        }
        return cell as SimpleCell<*>
    }

    override fun createAddReplyCell(): SimpleCell<*> {
        val cell = super.createAddReplyCell() as OfferRequirementAddButtonCell
        cell.apply {
            // The add button draws no background of its own, and each tap appends a blank
            // auto-reply entry through the view model.
            backgroundColor = Color.TRANSPARENT
            buttonCallBack = {
                messengerBotSetUpReplyViewModel.addAutoReplyData()
            }
        }
        return cell as SimpleCell<*>
    }

    private fun onChangeAnyKeywordStatus(isAnyKeyword: Boolean) {
        // 是否清除所有以儲存自動回覆
        if (messengerBotSetUpReplyViewModel.hasClearAutoReplyData(isAnyKeyword)) {
            openChangeAnyKeywordDialog {
                messengerBotSetUpReplyViewModel.onChangeAnyKeywordStatus(it)
            }
        }
        else {
            messengerBotSetUpReplyViewModel.onChangeAnyKeywordStatus(isAnyKeyword)
        }
    }

    private fun openSuccessDialog() {
        val dialog = CommonTipAlertView(this)
        dialog.iconImageView.visibility = View.VISIBLE
        dialog.iconImageView.setImageResource(R.drawable.icon_setting_success)
        dialog.descView.text = getString(R.string.TXT_HomePage_FB_Messenger_Bot_Create_Successfully)
        val actionButton = CustomerActionButton(this)
        actionButton.setOnClickListener {
            dialog.dismiss()
            // The dialog is dismissed before FinishActivityManager is asked to finish activities
            // relative to MessengerBotMenuActivity.
            FinishActivityManager.shared.finishTargetAfterActivity(MessengerBotMenuActivity::class.java)
        }
        actionButton.titleView.text = getString(R.string.TXT_APP_Done)
        dialog.addActionButtons(actionButton)
        dialog.show()
    }
}
