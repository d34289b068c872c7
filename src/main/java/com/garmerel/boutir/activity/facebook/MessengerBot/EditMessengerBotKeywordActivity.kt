/*
 * Edits a list of Messenger bot keywords. The screen reads the keywords being edited and the full
 * keyword list from the launching intent, and passes both to a Koin-injected view model. It
 * rebuilds the recycler view each time the view model's keyword list changes, showing each entry
 * as either an add button or a removable keyword cell. The Done button and the save prompt on back
 * both call confirmKeyword. The view model's loading status then either shows an error dialog, or
 * broadcasts the saved keywords on a LiveEventBus channel and closes the screen.
 */
package com.garmerel.boutir.activity.facebook.MessengerBot

import android.graphics.Color
import android.os.Bundle
import androidx.lifecycle.Observer
import com.jeremyliao.liveeventbus.LiveEventBus
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.facebook.MessengerBot.cells.AddKeywordViewCell
import com.garmerel.boutir.activity.facebook.MessengerBot.viewModels.EditMessengerBotKeywordViewModel
import com.garmerel.boutir.activity.facebook.MessengerBot.viewModels.KeywordSectionType
import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import com.garmerel.boutir.activity.promotion.Cells.OfferRequirementAddButtonCell
import com.garmerel.boutir.activity.promotion.Models.OfferRequirementCellModel
import com.garmerel.boutir.utils.BTThrowable
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.utils.showConfirmDialog
import com.garmerel.boutir.widget.RichTextView.RichTextView
import kotlinx.android.synthetic.main.activity_edit_messenger_bot_keyword.*
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

class EditMessengerBotKeywordActivity : BasicActivity() {
    /**
     * Starting keywords; a missing extra gives an empty list, which isNeedToSave then compares
     * against.
     */
    private val editKeywords: List<String> by lazy {
        intent.getStringArrayListExtra("editKeywords") ?: arrayListOf()
    }
    /**
     * Only forwarded to the view model; this screen does not read it otherwise.
     */
    private val allKeywords: List<String> by lazy {
        intent.getStringArrayListExtra("allKeywords") ?: arrayListOf()
    }

    override fun setLayout(): Int {
        return R.layout.activity_edit_messenger_bot_keyword
    }

    /**
     * Confirming the dialog does not close the screen here: closing happens only when
     * loadingStatus later reports a success carrying a list. Declining leaves without saving.
     */
    override fun onBackPressed() {
        hideKB()

        if(isNeedToSave()) {
            showConfirmDialog(getString(R.string.TXT_STORE_Save_Before_Back)) { isConfirm ->
                if (isConfirm) {
                    viewModel.confirmKeyword()
                } else {
                    super.onBackPressed()
                }
            }
        } else {
            super.onBackPressed()
        }
    }

    /**
     * initCommon sets up the views. bindVM starts the observers and is the first place the lazy
     * view model is created. initEvent then wires the clicks.
     */
    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        bindVM()
        initEvent()
    }

    /**
     * The two lists are passed in this order as the view model's parameters. The lazy delegate
     * runs on first access, which is in bindVM, after the intent is available.
     */
    private val viewModel: EditMessengerBotKeywordViewModel by viewModel{
        parametersOf(
            editKeywords,
            allKeywords,
        )
    }

    private fun initCommon() {
        toolbar.setTitle(getString(R.string.TXT_Facebook_Messenger_Bot_Auto_Reply_Keyword_Title))

        toolbar.rightTextView.text = getString(R.string.TXT_APP_Done)

        // The list is static, so pull-to-refresh is off and the loading footer is hidden.
        recyclerView.onRefreshEnabled(false)
        recyclerView.isHiddenLoadingStatus()

        val normalText = getString(R.string.TXT_Facebook_Messenger_Bot_keyword_Count_Hint)
        // Bolds the first match of "10" inside the localized hint text.
        val hint = RichTextView(this, normalText)
            .matchFirst("10")
            .bold()

        limitHintView.setText(hint)
    }

    private fun bindVM() {
        viewModel.apply {
            // Each emission replaces every cell (isClean = true), so cells hold no state between
            // updates.
            keywordDataSource.observe(this@EditMessengerBotKeywordActivity, Observer { keywords ->
                this@EditMessengerBotKeywordActivity.recyclerView.setCells(
                    keywords.mapIndexed { index, keywordItemModel ->
                        when(keywordItemModel.type) {
                            KeywordSectionType.Add -> {
                                val model = OfferRequirementCellModel(
                                    OfferRequirementCellModel.CellType.button,
                                    getString(R.string.TXT_HomePage_FB_Messenger_Bot_Set_Up_Reply_Add_Keyword),
                                )
                                val buttonCell = OfferRequirementAddButtonCell(model).apply {
                                    // Only the colours depend on canAdd. The buttonCallBack below
                                    // is set in both cases.
                                    if (keywordItemModel.canAdd) {
                                        setButtonFillColor(
                                            color = ColorUtils.shared.getColor(
                                                this@EditMessengerBotKeywordActivity,
                                                R.color.COLOR_Theme_Green,
                                            ),
                                            textColor = Color.WHITE
                                        )
                                    } else {
                                        setButtonFillColor(
                                            color = ColorUtils.shared.getColor(
                                                this@EditMessengerBotKeywordActivity,
                                                R.color.COLOR_Disable_Grey,
                                            ),
                                            textColor = ColorUtils.shared.getColor(
                                                this@EditMessengerBotKeywordActivity,
                                                R.color.COLOR_Text_Gray,
                                            )
                                        )
                                    }

                                    backgroundColor = ColorUtils.shared.getColor(
                                            this@EditMessengerBotKeywordActivity,
                                            R.color.white,
                                        )

                                    buttonCallBack = {
                                        addNewKeyword()
                                    }
                                }

                                buttonCell
                            }
                            KeywordSectionType.Keyword -> {
                                val cell = AddKeywordViewCell(keywordItemModel)
                                // The index is the cell's position in the whole emitted list, Add
                                // entries included, not its rank among keywords alone.
                                cell.onRemove = {
                                    viewModel.removeKeyword(index)
                                }

                                cell
                            }
                        }
                    }.toMutableList(),
                    isClean = true
                )
            })

            loadingStatus.observe(this@EditMessengerBotKeywordActivity, Observer {
                when(it){
                    is OutputProtocolType.Failure -> {
                        if(it.throwable is BTThrowable) {
                            // A messageId of -100 selects the keyword error hint, and any other
                            // BTThrowable id shows the duplicate message. A failure whose
                            // throwable is not a BTThrowable shows no dialog.
                            val tempMessageId = if(it.throwable.messageId == -100) {
                                R.string.TXT_HomePage_FB_Messenger_Bot_Set_Up_Reply_Keyword_Error_Hint
                            } else {
                                R.string.TXT_Facebook_Messenger_Bot_keyword_Duplicated_Checking
                            }

                            showMessageDialog(getString(tempMessageId))
                        }
                    }
                    is OutputProtocolType.SuccessResult -> {
                        (it.data as? List<String>)?.let { keywords ->
                            LiveEventBus.get("UpdateEditMessengerBotKeywordKey", List::class.java).post(keywords)

                            finish()
                        }
                    }
                    else -> {}
                }
            })
        }
    }

    private fun initEvent() {
        // Routed through onBackPressed so the toolbar back icon gets the same save prompt as the
        // system back.
        toolbar.leftIconView.setOnShakeProofClickListener {
            onBackPressed()
        }.addTo()

        toolbar.rightTextView.setOnShakeProofClickListener {
            viewModel.confirmKeyword()
        }.addTo()
    }

    /**
     * Returns false when the view model has no value yet. Otherwise it compares the keyword texts
     * in order, ignoring Add entries. The size check is a shortcut. List equality is
     * order-sensitive, so ["a","b"] against ["b","a"] counts as a change and returns true.
     */
    private fun isNeedToSave() : Boolean {
        val latestKeywords = viewModel.keywordDataSource.value?.filter {
            it.type == KeywordSectionType.Keyword
        }?.map {
            it.keyword
        } ?: return false

        return if(editKeywords.size != latestKeywords.size) {
            true
        } else {
            editKeywords != latestKeywords
        }
    }
}
