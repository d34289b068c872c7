/*
 * Edits a single Messenger bot auto-reply, which is either a plain text message or a block with a
 * title, content, two switches and an optional product. The reply to edit and the character cap
 * come from intent extras, and the reply is handed to the view model. Every field edit is pushed
 * straight into the view model, and its messageDataSourceSubject in turn repaints the form through
 * bindVM. A product chosen elsewhere arrives on a LiveEventBus key. Confirming calls
 * onConfirmData, and a Success on statusSubject posts the result on another bus key and closes the
 * screen.
 */
package com.garmerel.boutir.activity.facebook.MessengerBot

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.InputFilter
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatRadioButton
import com.bumptech.glide.Glide
import com.jeremyliao.liveeventbus.LiveEventBus
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.facebook.MessengerBot.models.MediaSourceAutoMessageModel
import com.garmerel.boutir.activity.facebook.MessengerBot.models.type.AutoMessageBlockType
import com.garmerel.boutir.activity.facebook.MessengerBot.models.type.AutoMessageModelType
import com.garmerel.boutir.activity.facebook.MessengerBot.viewModels.EditMessengerBotMessageViewModel
import com.garmerel.boutir.activity.google.widgets.DropdownListWidget
import com.garmerel.boutir.activity.product.category.models.Resource
import com.garmerel.boutir.activity.product.models.ProductModel
import com.garmerel.boutir.utils.SimpleTextChangedListener
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.widget.NToolbar
import com.garmerel.boutir.widget.commonBottomSheet.ActionItemModel
import com.garmerel.boutir.widget.commonBottomSheet.CommonBottomSheet
import com.garmerel.boutir.widget.custom.InfoSwitchView
import com.garmerel.boutir.widget.theme.ThemeTextView
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

class EditMessengerBotMessageActivity : BasicActivity() {
    /**
     * Nullable cast, so a missing extra passes null on to setMediaSourceAutoMessageModel.
     */
    private val messageReply by lazy { intent.getSerializableExtra("messageReply") as MediaSourceAutoMessageModel? }
    /**
     * Falls back to -1 when the extra is absent; the same value is the denominator of both
     * counters and the cap in setMaxCount.
     */
    private val maxInputCount by lazy { intent.getIntExtra("maxDescInputCount", -1) }

    /**
     * Koin builds the view model with baseContext as its parameter.
     */
    private val editMessengerBotMessageViewModel by viewModel<EditMessengerBotMessageViewModel> {
        parametersOf(baseContext)
    }

    /**
     * True shows the text container and false the block container; the radio buttons and bindVM
     * set it, and updateSwitch applies it.
     */
    var isText = true

    override fun setLayout(): Int? = R.layout.activity_edit_messenger_bot_message

    @SuppressLint("CheckResult", "SetTextI18n", "SuspiciousIndentation")
    override fun onBindView(savedInstanceState: Bundle?) {
        findViewById<NToolbar>(R.id.toolbar).leftIconView.setOnShakeProofClickListener { onBackPressed() }.addTo()
        findViewById<NToolbar>(R.id.toolbar).rightTextView.setOnShakeProofClickListener {
            // Only starts the save; the outcome comes back through the statusSubject observer
            // below.
            editMessengerBotMessageViewModel.onConfirmData()
        }.addTo()

        // default
        findViewById<ThemeTextView>(R.id.addNewKeywordButton).text =
            "+ " + getString(R.string.TXT_Mutiple_Category_Add_Product_Title)
        findViewById<DropdownListWidget>(R.id.optionDropDownView).title = getString(R.string.TXT_PROMOTION_Please_Select)
        // Runs with isText still true, so text mode is the initial state and the view model is
        // told MessageTextReply before any data is bound.
        updateSwitch()

        // listener
        findViewById<AppCompatRadioButton>(R.id.textSwitchView).setOnClickListener {
            isText = true
            updateSwitch()
        }
        findViewById<AppCompatRadioButton>(R.id.blockSwitchView).setOnClickListener {
            isText = false
            updateSwitch()
        }

        findViewById<EditText>(R.id.textInputView)
            .addTextChangedListener(object : SimpleTextChangedListener() {
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // Counts characters of the new text, e.g. 12 typed with a cap of 200 shows "12
                    // / 200".
                    val count = s?.toString()?.count() ?: 0
                    findViewById<ThemeTextView>(R.id.inputCountLabel).text = "$count / $maxInputCount"

                    editMessengerBotMessageViewModel.onUpdateTextMessage(s.toString())
                }
            })
        findViewById<EditText>(R.id.blockTitleInputView)
            .addTextChangedListener(object : SimpleTextChangedListener() {
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // The title has no counter or length filter, unlike the text and content
                    // fields.
                    editMessengerBotMessageViewModel.onUpdateBlockTitle(s.toString())
                }
            })
        findViewById<EditText>(R.id.blockContentInputView)
            .addTextChangedListener(object : SimpleTextChangedListener() {
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    val count = s?.toString()?.count() ?: 0
                    findViewById<ThemeTextView>(R.id.contentCountLabel).text = "$count / $maxInputCount"

                    editMessengerBotMessageViewModel.onUpdateBlockContent(s.toString())
                }
            })
        // A click listener reads the state after the toggle; setting isChecked in bindVM does not
        // fire it, so repainting does not echo back to the view model.
        findViewById<InfoSwitchView>(R.id.viewProductDtailView).getSwitchView().setOnClickListener {
            val isChecked = findViewById<InfoSwitchView>(R.id.viewProductDtailView).getSwitchView().isChecked
            editMessengerBotMessageViewModel.onUpdateBlockViewProductDetail(isChecked)
        }
        findViewById<InfoSwitchView>(R.id.buyNowView).getSwitchView().setOnClickListener {
            val isChecked = findViewById<InfoSwitchView>(R.id.buyNowView).getSwitchView().isChecked
            editMessengerBotMessageViewModel.onUpdateBlockBuyNow(isChecked)
        }
        // Opens the product editor with no product, for adding one.
        findViewById<ThemeTextView>(R.id.addNewKeywordButton).setOnClickListener {
            toEditProductAction(null)
        }
        findViewById<TextView>(R.id.editButton).setOnClickListener {
            // Passes the product from originMessageReply so the editor starts from the current
            // choice.
            val product = editMessengerBotMessageViewModel.originMessageReply.messageBlock?.addProduct
            toEditProductAction(product)
        }

        // Seeds both counters, because the watchers only update them when the text changes.
        findViewById<ThemeTextView>(R.id.inputCountLabel).text = "${findViewById<EditText>(R.id.textInputView).text.count()} / $maxInputCount"
        findViewById<ThemeTextView>(R.id.contentCountLabel).text = "${findViewById<EditText>(R.id.blockContentInputView).text.count()} / $maxInputCount"

        // The observer is attached before the model is handed to the view model, and the filters
        // use the cap read from the extra.
        bindVM()
        setMaxCount()
        editMessengerBotMessageViewModel.setMediaSourceAutoMessageModel(messageReply)

        // Whatever product is posted on this key is applied to the block, scoped to this
        // activity's lifecycle.
        LiveEventBus.get("UpdateEditMessengerBotProductKey", ProductModel::class.java)
            .observe(this) { product ->
                editMessengerBotMessageViewModel.onUpdateProduct(product)
            }

        // Success publishes the saved model and finishes; Failure shows the throwable message only
        // when it is non-null; other states are ignored.
        editMessengerBotMessageViewModel.statusSubject.observe(this) { status ->
            when (status) {
                is Resource.Success -> {
                    LiveEventBus.get("UpdateEditMessengerBotMessageKey", MediaSourceAutoMessageModel::class.java)
                        .post(status.data)
                    finish()
                }
                is Resource.Failure -> {
                    status.throwable.message?.let { showMessageDialog(it) }
                }
                else -> {}
            }
        }
    }

    private fun bindVM() {
        // Walks every group and every reply in it, so the last reply of a given type wins when
        // several are present.
        editMessengerBotMessageViewModel.messageDataSourceSubject.observe(this) { dataSource ->
            dataSource.forEach { (_, value) ->
                value.forEach { autoMessageReplyModel ->
                    when (autoMessageReplyModel.autoMessageType) {
                        AutoMessageModelType.MessageTextReply -> {
                            // setText fires the text watchers, so the field's value is also
                            // written back to the view model and the counter refreshed.
                            findViewById<EditText>(R.id.textInputView).setText(autoMessageReplyModel.messageText)
                            isText = true
                            updateSwitch()
                        }
                        AutoMessageModelType.MessageBlockReply -> {
                            // Switches to block mode first, which also tells the view model the
                            // type before the fields are filled.
                            isText = false
                            updateSwitch()
                            findViewById<EditText>(R.id.textInputView).setText(autoMessageReplyModel.messageText)

                            val messageBlock = autoMessageReplyModel.messageBlock
                            findViewById<EditText>(R.id.blockTitleInputView).setText(messageBlock?.blockTitle)
                            findViewById<EditText>(R.id.blockContentInputView).setText(messageBlock?.blockContent)
                            // The !! means a block reply must carry a messageBlock, or this
                            // throws.
                            findViewById<InfoSwitchView>(R.id.viewProductDtailView).getSwitchView().isChecked = messageBlock!!.viewProductDetail
                            findViewById<InfoSwitchView>(R.id.buyNowView).getSwitchView().isChecked = messageBlock.buyNow

                            // An added product shows the product card and hides the add button;
                            // notProduct does the reverse.
                            if (autoMessageReplyModel.messageBlock?.messageBlockType == AutoMessageBlockType.addedProduct) {
                                // added
                                findViewById<LinearLayout>(R.id.productView).visibility = View.VISIBLE
                                findViewById<ThemeTextView>(R.id.addNewKeywordButton).visibility = View.GONE
                                messageBlock.addProduct?.let { p ->
                                    if (p.itemPhotos.isNotEmpty())
                                        Glide.with(baseContext).load(p.itemPhotos.first())
                                            .placeholder(R.drawable.logo_boutir_placeholder)
                                            .into(findViewById<ImageView>(R.id.productImageView))
                                    findViewById<TextView>(R.id.productNameView).text = p.itemTitle
                                    // Products with only the default option need no choice, so the
                                    // dropdown is reset to the prompt and hidden.
                                    if (p.isDefaultItemOption()) {
                                        findViewById<DropdownListWidget>(R.id.optionDropDownView).title =
                                            getString(R.string.TXT_PROMOTION_Please_Select)
                                        findViewById<DropdownListWidget>(R.id.optionDropDownView).visibility = View.GONE
                                    } else {
                                        findViewById<DropdownListWidget>(R.id.optionDropDownView).visibility = View.VISIBLE
                                        // Without a selected option the title keeps its "please
                                        // select" prompt.
                                        if (messageBlock.selectedItemOption != null) {
                                            findViewById<DropdownListWidget>(R.id.optionDropDownView).title = messageBlock.selectedItemOption?.itemOptionName()
                                        }
                                        // Registered again on each emission; the dropdown only
                                        // shows for products with real options.
                                        findViewById<DropdownListWidget>(R.id.optionDropDownView)
                                            .setOnShakeProofClickListener {
                                                onChangeItemOption()
                                            }.addTo()
                                    }
                                }
                            } else if (autoMessageReplyModel.messageBlock?.messageBlockType == AutoMessageBlockType.notProduct) {
                                // not add
                                findViewById<LinearLayout>(R.id.productView).visibility = View.GONE
                                findViewById<ThemeTextView>(R.id.addNewKeywordButton).visibility = View.VISIBLE
                            }
                        }
                        else -> { }
                    }
                }
            }
        }
    }

    // region button listener
    fun updateSwitch() {
        // Both buttons are set explicitly so exactly one stays checked.
        findViewById<AppCompatRadioButton>(R.id.textSwitchView).isChecked = isText
        findViewById<AppCompatRadioButton>(R.id.blockSwitchView).isChecked = !isText

        findViewById<LinearLayout>(R.id.textContainer).visibility = if (isText) View.VISIBLE else View.GONE
        findViewById<LinearLayout>(R.id.blockContainer).visibility = if (isText) View.GONE else View.VISIBLE
        // Keeps the view model's message type in step with the visible container.
        editMessengerBotMessageViewModel.onChangeMessageType(if (isText) AutoMessageModelType.MessageTextReply else AutoMessageModelType.MessageBlockReply)
    }
    private fun toEditProductAction(product: ProductModel?) {
        // Calls EditMsgAddProductActivity.newIntent with this activity, the product (null when
        // adding) and false.
        EditMsgAddProductActivity.newIntent(
            this,
            product,
            false
        )
    }
    fun onChangeItemOption() {
        // Takes the first block-type group and its first reply with an added product; first() and
        // !! throw if none exists, which the dropdown's visibility rule is meant to prevent.
        val autoMessageReplyModel = editMessengerBotMessageViewModel.messageDataSourceSubject.value!!
            .first { it.first.type == AutoMessageModelType.MessageBlockReply }
            .second.first { it.messageBlock?.messageBlockType == AutoMessageBlockType.addedProduct }
        autoMessageReplyModel.messageBlock?.let { messageBlock ->
            messageBlock.addProduct?.let { product ->

                val selectedItemOption = messageBlock.selectedItemOption

                // One row per item option, checked when its id matches the current selection, with
                // the option kept in obj for the callback.
                val itemList = product.itemOptions.map {
                    ActionItemModel(
                        it.itemOptionName(),
                        null,
                        R.color.COLOR_Main_Blue_Text,
                        it.id == selectedItemOption?.id
                    ).apply { obj = it }
                }.toMutableList()

                CommonBottomSheet().create(this@EditMessengerBotMessageActivity, itemList) { idx ->
                    if (idx < itemList.size) {
                        val item = itemList[idx]
                        editMessengerBotMessageViewModel.onUpdateItemOption(item.obj)
                    }
                }
            }
        }
    }
    // endregion

    private fun setMaxCount() {
        // One LengthFilter shared by both counted fields; assigning it replaces any filters the
        // fields already had.
        val filterArray = arrayOfNulls<InputFilter>(1)
        filterArray[0] = InputFilter.LengthFilter(maxInputCount)

        findViewById<EditText>(R.id.textInputView).filters = filterArray
        findViewById<EditText>(R.id.blockContentInputView).filters = filterArray
    }
}
