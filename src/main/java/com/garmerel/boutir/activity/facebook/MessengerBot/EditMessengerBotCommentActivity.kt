/*
 * Lets the user edit one piece of text passed in through intent extras and sends the result back
 * over LiveEventBus under a key the caller supplies. A length limit and live counter are optional.
 * Each text change is compared with the starting text and pushed into a BehaviorSubject. That flag
 * enables the save button and decides whether going back asks for confirmation. onSave checks that
 * the text is not empty, posts a map to the bus and finishes.
 */
package com.garmerel.boutir.activity.facebook.MessengerBot

import android.os.Bundle
import android.text.InputFilter
import android.util.Log
import android.view.View
import com.jakewharton.rxbinding4.view.clicks
import com.jakewharton.rxbinding4.widget.textChanges
import com.jeremyliao.liveeventbus.LiveEventBus
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.utils.AppUtils
import com.garmerel.boutir.utils.SimpleTextChangedListener
import com.garmerel.boutir.utils.showConfirmDialog
import io.reactivex.rxjava3.kotlin.subscribeBy
import io.reactivex.rxjava3.subjects.BehaviorSubject
import kotlinx.android.synthetic.main.activity_edit_messenger_bot_comment.*
import java.util.HashMap

class EditMessengerBotCommentActivity : BasicActivity() {

    private val editResultKey: String? by lazy {
        intent.getStringExtra("EditResultKey")
    }

    private val editInfo: String? by lazy {
        intent.getStringExtra("EditInfo")
    }

    private val editTitle: String? by lazy {
        intent.getStringExtra("editTitle")
    }

    /**
     * -1 is the value when the extra is absent and means no limit: the counter is hidden and no
     * length filter is installed.
     */
    private val maxInputCount: Int by lazy {
        intent.getIntExtra("MaxInputCountKey", -1)
    }

    /**
     * Starts false, so saving is disabled until the text differs from editInfo; confirmBack reads
     * it synchronously through value.
     */
    private val isNeedToSave = BehaviorSubject.createDefault(false)

    override fun setLayout(): Int = R.layout.activity_edit_messenger_bot_comment

    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }

    override fun onBackPressed() {
        confirmBack()
    }

    private fun initCommon() {
        toolbar.title = editTitle
        editTextView.setText(editInfo)
        editTextView.requestFocus()
        if (maxInputCount == -1) {
            inputCount.visibility = View.GONE
        } else {
            inputCount.visibility = View.VISIBLE
            // LengthFilter cuts off input past the limit, so with a limit of 50, pasting 60
            // characters keeps only the first 50.
            setMaxCount()

            editTextView.addTextChangedListener(object : SimpleTextChangedListener() {
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    val inputViewString = s?.toString()
                    val length = inputViewString?.length ?: 0
                    inputCount.text = "$length / $maxInputCount"
                }
            })

            // The listener fires only on later edits, so the counter is set once here; for "abc"
            // with a limit of 20 it shows "3 / 20".
            inputCount.text = "${editTextView.text.length} / $maxInputCount"
        }
    }

    private fun initEvent() {
        toolbar.leftIconView.clicks().subscribe { confirmBack() }.addTo()

        //Save
        toolbar.rightTextView.clicks().subscribe { onSave() }.addTo()

        isNeedToSave.subscribeBy(
            onError = {
                if (AppUtils.shared.isDebug()) {
                    Log.i(EditMessengerBotCommentActivity::class.java.simpleName, "\u932f\u8aa4 -> $it")
                }
            },
            onNext = {
                toolbar.rightTextView.alpha = if(it) 1f else 0.5f
                toolbar.rightTextView.isEnabled = it
            }
        ).addTo()

        // textChanges emits the current text as soon as it is subscribed, so the save flag is
        // computed right away and not only after the first edit.
        editTextView.textChanges()
            .map { it.toString() }
            .subscribeBy(
                onError = {
                    if (AppUtils.shared.isDebug()) {
                        Log.i(EditMessengerBotCommentActivity::class.java.simpleName, "\u932f\u8aa4 -> $it")
                    }
                },
                onNext = {
                    isNeedToSave.onNext(it != editInfo)
                },
            ).addTo()
    }

    private fun verificationData(): Boolean {
        // Empty text blocks the save, and the message names the field using the toolbar title.
        if (editTextView.text.isNullOrEmpty()) {
            showMessageDialog(
                getString(R.string.TXT_APP_Msg_input_field) + " : " + toolbar.title
            )
            return false
        } else {
            return true
        }
    }

    private fun setMaxCount() {

        editTextView.filters = arrayOf(InputFilter.LengthFilter(maxInputCount))
    }

    private fun confirmBack() {
        if (isNeedToSave.value == true) {
            // onSave runs only on a positive answer; the negative branch does nothing here.
            showConfirmDialog(getString(R.string.TXT_STORE_Save_Before_Back), true) {
                if (it) {
                    onSave()
                }
            }
        }else{
            finish()
        }
    }

    private fun onSave() {
        if (verificationData()) {
            // With no result key nothing is posted, but the activity still finishes.
            editResultKey?.let { key ->
                val map = HashMap<String, String>()
                map["ResultEditInfo"] = editTextView.text.toString()
                // Listeners must subscribe on the same key with the Map type and read the text
                // under "ResultEditInfo".
                LiveEventBus.get(key, Map::class.java).post(map)
            }
            finish()
        }
    }

}
