/*
 * Shows one Messenger bot instance as a list of cells and sends each cell's callbacks back to
 * MessengerBotDetailViewModel. The instance model comes from the intent and is passed to the view
 * model. Each emission of messengerBotDataSource is mapped, item by item, to a cell chosen by its
 * itemType. loadingStatus drives the loading indicator and dialogs, and it also opens the message
 * editor once the view model returns the reply to edit. Post selection runs in
 * FBPostLiveListActivity, which reports back through a LiveEventBus key. Saving starts from the
 * toolbar's right text or from the back-press dialog.
 */
package com.garmerel.boutir.activity.facebook.MessengerBot

import android.graphics.Color
import android.os.Bundle
import androidx.lifecycle.Observer
import com.jaychang.srv.kae.SimpleCell
import com.jeremyliao.liveeventbus.LiveEventBus
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.facebook.MessengerBot.cells.BotInstanceDetailHeaderCell
import com.garmerel.boutir.activity.facebook.MessengerBot.cells.FacebookBotReplyDetailCell
import com.garmerel.boutir.activity.facebook.MessengerBot.cells.FacebookBotReplyMediaSourceCell
import com.garmerel.boutir.activity.facebook.MessengerBot.models.MediaSourceAutoMessageModel
import com.garmerel.boutir.activity.facebook.MessengerBot.models.MessengerBotInstanceModel
import com.garmerel.boutir.activity.facebook.MessengerBot.models.type.BotStatusItemModel
import com.garmerel.boutir.activity.facebook.MessengerBot.models.type.InstanceStatusType
import com.garmerel.boutir.activity.facebook.MessengerBot.models.type.SetupBotReplyItemModel
import com.garmerel.boutir.activity.facebook.MessengerBot.models.type.SetupBotReplyItemType
import com.garmerel.boutir.activity.facebook.MessengerBot.viewModels.MessengerBotDetailViewModel
import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import com.garmerel.boutir.activity.promotion.Cells.OfferRequirementAddButtonCell
import com.garmerel.boutir.utils.BTThrowable
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.utils.showConfirmDialog
import com.garmerel.boutir.widget.NToolbar
import com.garmerel.boutir.widget.RefreshRecycleView
import org.jetbrains.anko.startActivity
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

class MessengerBotDetailActivity : EditMessengerBotBaseActivity() {

    private val instanceModel by lazy {
        // Read lazily on first access, which happens when the view model is first built. The
        // non-null cast throws if the extra is missing or has another type.
        intent.getSerializableExtra("instanceModel") as MessengerBotInstanceModel
    }
    private val messengerBotDetailViewModel: MessengerBotDetailViewModel by viewModel {
        // The instance model and baseContext become the constructor parameters Koin resolves for
        // the view model.
        parametersOf(instanceModel, baseContext)
    }

    override fun setLayout(): Int = R.layout.activity_messenger_bot_detail

    /**
     * initCommon runs before bindVM, so the list is set up before the first observed data replaces
     * its cells.
     */
    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        bindVM()
        initEvent()
    }

    override fun onDestroy() {
        // onDestroy also runs on configuration changes, so the view model's data is reset on those
        // as well, before the base class teardown.
        messengerBotDetailViewModel.resetData()
        super.onDestroy()
    }

    private fun initCommon() = with(this) {
        findViewById<RefreshRecycleView>(R.id.recyclerView).apply {
            // Pull-to-refresh is off, so the list changes only when the data source observer below
            // replaces its cells.
            onRefreshEnabled(false)
            isHiddenLoadingStatus()
        }
    }

    private fun bindVM() {
        with(messengerBotDetailViewModel) {
            // Every emission rebuilds the whole cell list, so cells keep no state of their own
            // between updates.
            messengerBotDataSource.observe(this@MessengerBotDetailActivity, Observer { item ->
                val cells = item.mapIndexed { index, itemModel ->
                    when (itemModel.itemType) {
                        SetupBotReplyItemType.Status -> createStatusCell(itemModel.statusModel)
                        SetupBotReplyItemType.MediaSource -> createMediaSourceCell(itemModel)
                        SetupBotReplyItemType.AutoReply -> {
                            // Gives the position among AutoReply items only. For [Status,
                            // MediaSource, A, B, AddAutoReply], B has index 3 and autoReplyIndex
                            // 1. indexOf compares with equals, so an item equal to an earlier one
                            // gets that earlier position.
                            val autoReplyIndex = item.filter { it.itemType == itemModel.itemType }.indexOf(itemModel)
                            createAutoReplyCell(index, itemModel, autoReplyIndex)
                        }
                        SetupBotReplyItemType.AddAutoReply -> createAddReplyCell()
                    }
                }

                findViewById<RefreshRecycleView>(R.id.recyclerView).setCells(cells.toMutableList(), true)
            })

            loadingStatus.observe(this@MessengerBotDetailActivity, Observer {
                when (it) {
                    is OutputProtocolType.SuccessResult -> {
                        hideLoading()
                        // return message reply & index
                        val data = it.data as Pair<*, *>
                        val messageReply = data.first
                        val index = data.second

                        // The nullable type check also accepts a null reply, so a null reply with
                        // an Int index still opens the editor.
                        if (messageReply is MediaSourceAutoMessageModel? && index is Int) {
                            toEditMessageReply(index, messageReply)
                        }
                    }
                    is OutputProtocolType.Success -> {
                        hideLoading()
                        showMessageDialog(R.string.TXT_ITEM_Added_Title)
                    }
                    is OutputProtocolType.Failure -> {
                        hideLoading()
                        // A BTThrowable's message is shown as it is. Any other throwable shows a
                        // dialog only when its message is not null.
                        if (it.throwable is BTThrowable) {
                            showMessageDialog(it.throwable.message)
                            return@Observer
                        }

                        it.throwable.message?.let { message ->
                            showMessageDialog(message)
                        }
                    }
                    is OutputProtocolType.Loading -> showLoading()
                    else -> hideLoading()
                }
            })
        }
    }

    override fun initEvent() {
        super.initEvent()
        with(findViewById<NToolbar>(R.id.toolbar)) {
            leftIconView.setOnShakeProofClickListener { onBackPressed() }.addTo()
            rightTextView.setOnShakeProofClickListener {
                messengerBotDetailViewModel.confirmSave()
            }.addTo()
        }

        // Posted after a post is picked on the page opened by openSelectPostPage. Only a true
        // value makes the view model reload the selected post.
        LiveEventBus.get("MessengerBotDetailSelectPostKey", Boolean::class.java).observe(this, Observer {
            if (it) {
                messengerBotDetailViewModel.updateSelectedPost()
            }
        })
    }

    private fun createStatusCell(statusItemModel: BotStatusItemModel): SimpleCell<*> {
        return BotInstanceDetailHeaderCell(statusItemModel).apply {
            // The switch maps to InstanceStatusType.active when checked and to inactive when
            // unchecked.
            onCheckChange = { isChecked ->
                val status = if (isChecked) InstanceStatusType.active else InstanceStatusType.inactive
                messengerBotDetailViewModel.setStatus(status)
            }
        }
    }

    override fun createMediaSourceCell(model: SetupBotReplyItemModel): SimpleCell<*> {
        return super.createMediaSourceCell(model).apply {
            this as FacebookBotReplyMediaSourceCell
            onCheckChange = {
                onChangeAnyKeywordStatus(it)
            }
            onChange = {
                openSelectPostPage()
            }
        }
    }

    override fun createAutoReplyCell(index: Int, model: SetupBotReplyItemModel, localIndex: Int): SimpleCell<*> {
        // The base cell gets localIndex + 1, a one-based position, and the remove confirmation
        // gets the same number. The view model calls use index, the position in the full item
        // list.
        return super.createAutoReplyCell(index, model, localIndex + 1).apply {
            this as FacebookBotReplyDetailCell
            onRemove = {
                onRemoveAutoReply(index, localIndex + 1) {
                    messengerBotDetailViewModel.confirmRemoveAutoReply(index)
                }
            }
            // The other keywords come from every auto reply except the one at localIndex. With
            // three replies, editing the second one (localIndex 1) collects the keywords of
            // replies 0 and 2.
            onKeywordClick = {
                val editKeywords = messengerBotDetailViewModel.getEditKeywords(index)
                val otherKeywordsList = messengerBotDetailViewModel.getAllAutoReplyItem()
                    .filterIndexed { otherIndex, _ ->
                        otherIndex != localIndex
                    }.flatMap { it.keywords }

                toEditKeyword(editKeywords, otherKeywordsList) {
                    messengerBotDetailViewModel.updateKeywords(index, it.toMutableList())
                }
            }
            onCommentClick = {
                toEditAutoCommentReply(index)
            }
            // This does not open an editor directly. The view model emits a SuccessResult carrying
            // the reply and index, and the loadingStatus observer then calls toEditMessageReply.
            onMessageClick = {
                messengerBotDetailViewModel.getEditMessageReply(index, localIndex)
            }
        }
    }

    override fun createAddReplyCell(): SimpleCell<*> {
        return super.createAddReplyCell().apply {
            this as OfferRequirementAddButtonCell
            backgroundColor = Color.TRANSPARENT
            // The new reply shows up only through the next data source emission, not by changing
            // this list here.
            buttonCallBack = {
                messengerBotDetailViewModel.addAutoReplyData()
            }
        }
    }

    private fun onChangeAnyKeywordStatus(isOn: Boolean) {
        // When the view model reports that the change would clear auto reply data, a confirm
        // dialog decides the value passed on. Otherwise the toggle value is applied at once.
        if (messengerBotDetailViewModel.hasClearAutoReplyData(isOn)) {
            openChangeAnyKeywordDialog {
                messengerBotDetailViewModel.onChangeAnyKeywordStatus(it)
            }
        } else {
            messengerBotDetailViewModel.onChangeAnyKeywordStatus(isOn)
        }
    }

    private fun toEditAutoCommentReply(index: Int) {
        // The character limit comes from the view model's repository, and the same limit is used
        // for the message editor below.
        val maxCharCount =
            messengerBotDetailViewModel.facebookMessengerCreateRepository.maxInputCount
        toEditAutoCommentReply(
            messengerBotDetailViewModel.getEditComment(index),
            maxCharCount
        ) {
            messengerBotDetailViewModel.updateComment(index, it)
        }
    }

    private fun toEditMessageReply(index: Int, messageReply: MediaSourceAutoMessageModel?) {
        val maxCharCount =
            messengerBotDetailViewModel.facebookMessengerCreateRepository.maxInputCount
        toEditMessageReply(maxCharCount, messageReply) {
            messengerBotDetailViewModel.updateMessageReply(index, it)
        }
    }

    private fun openSelectPostPage() {
        // The view model is told that the media source is being edited before the post list opens,
        // so the LiveEventBus result above applies to it.
        messengerBotDetailViewModel.confirmEditMediaSource()
        startActivity<FBPostLiveListActivity>()
    }

    override fun onBackPressed() {
        hideKB()
        // With unsaved changes, confirming saves and stays on this screen. Declining leaves
        // without saving.
        if (messengerBotDetailViewModel.isNeedToSave()) {
            showConfirmDialog(getString(R.string.TXT_STORE_Save_Before_Back)) { isConfirm ->
                if (isConfirm)
                    messengerBotDetailViewModel.confirmSave()
                else
                    super.onBackPressed()
            }
        } else super.onBackPressed()
    }
}
