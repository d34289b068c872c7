/*
 * Edits one ad or item text field described by intent extras and returns it over LiveEventBus. The
 * save button follows a BehaviorSubject that is true only while the text differs from the
 * passed-in value, and the same flag decides whether back asks before leaving. Saving checks the
 * text is not empty, posts the text and the field type to the channel named by the result key,
 * then closes the page.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd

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
import kotlinx.android.synthetic.main.activity_edit_facebook_ad_info.*

class EditFacebookAdInfoActivity : BasicActivity() {
    private val editResultKey by lazy { intent.getStringExtra("EditResultKey") }
    private val editInfo by lazy { intent.getStringExtra("EditInfo") }
    private val editInfoTitle by lazy { intent.getStringExtra("EditInfoTitle") }
    private val editType by lazy {
        // valueOf matches the constant name, which equals each identifier here; a missing extra
        // falls back to editAdName, while an unknown string makes valueOf throw
        // IllegalArgumentException.
        EditAdInfoType.valueOf(intent.getStringExtra("EditInfoType") ?: EditAdInfoType.editAdName.identifier)
    }
    // -1 means no limit: the counter stays hidden and no length filter is set.
    private val maxInputCount by lazy { intent.getIntExtra("MaxInputCountKey", -1) }
    private val placeHolder by lazy { intent.getStringExtra("InputPlaceHolderKey") }
    // Starts false, so save is disabled and back closes without asking until the text changes.
    private val isNeedToSave: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(false)
    private var navBarTitle: String = ""

    override fun setLayout(): Int? {
        return R.layout.activity_edit_facebook_ad_info
    }

    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }

    override fun onBackPressed() {
        confirmBack()
    }

    private fun initCommon() {
        navBarTitle = when (editType) {
            EditAdInfoType.editAdName -> {
                getString(R.string.TXT_Facebook_Create_Detail_Ad_Edit_Title)
            }
            EditAdInfoType.editAdDesc -> {
                getString(R.string.TXT_Facebook_Create_Detail_Ad_Edit_Desc)
            }
            EditAdInfoType.editItemName -> {
                getString(R.string.TXT_Facebook_Create_Detail_Ad_Edit_Product_Title)
            }
            EditAdInfoType.editItemDesc -> {
                getString(R.string.TXT_Facebook_Create_Detail_Ad_Edit_Product_Desc)
            }
        }
        // A non-empty title extra replaces the title chosen from the edit type.
        editInfoTitle?.takeIf { it.isNotEmpty() }?.also {
            navBarTitle = it
        }

        toolbar.setTitle(navBarTitle)
        editTextView.hint = placeHolder
        editTextView.setText(editInfo)
        editTextView.requestFocus()
        if (maxInputCount == -1) {
            inputCount.visibility = View.GONE
        } else {
            inputCount.visibility = View.VISIBLE
            // The filter is set after the initial text, so it limits later edits and does not
            // shorten the passed-in value.
            setMaxCount()
            editTextView.addTextChangedListener(object : SimpleTextChangedListener() {
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    val currentLength = s?.toString()?.length ?: 0
                    inputCount.text = "$currentLength / $maxInputCount"
                }
            })
            // The listener is added after setText, so the first count is written here, e.g.
            // "Hello" with a limit of 30 shows "5 / 30".
            inputCount.text = "${editTextView.text.length} / ${maxInputCount}"
        }
    }

    private fun initEvent() {
        /// 返回
        toolbar.leftIconView.clicks().subscribe {
            confirmBack()
        }.addTo()

        /// 保存
        toolbar.rightTextView.clicks().subscribe {
            onSave()
        }.addTo()

        isNeedToSave.subscribeBy(
            onError = {
                if (AppUtils.shared.isDebug()) {
                    Log.i(EditFacebookAdInfoActivity::class.java.simpleName, "錯誤 -> $it")
                }
            },
            onNext = {
                toolbar.rightTextView.alpha = if (it) 1f else 0.5f
                toolbar.rightTextView.isEnabled = it
            }
        ).addTo()

        // textChanges emits the current text on subscribe, so the flag is set at once from the
        // initial text and then again on each edit.
        editTextView.textChanges().map { it.toString() }.subscribeBy(
            onError = {
                if (AppUtils.shared.isDebug()) {
                    Log.i(EditFacebookAdInfoActivity::class.java.simpleName, "錯誤 -> $it")
                }
            },
            onNext = {
                isNeedToSave.onNext(it != editInfo)
            }
        ).addTo()
    }

    private fun verificationData(): Boolean {
        // On empty text the dialog names the field using the final toolbar title.
        val needToVarification = if (editTextView.text.isNullOrEmpty()) {
            showMessageDialog("${getString(R.string.TXT_APP_Msg_input_field)} : $navBarTitle")
            false
        } else {
            true
        }
        return needToVarification
    }

    private fun setMaxCount() {
        editTextView.filters = arrayOf(InputFilter.LengthFilter(maxInputCount))
    }

    private fun confirmBack() {
        // Only a confirm in the dialog calls onSave, which can still keep the page open if the
        // text is empty.
        if (isNeedToSave.value == true) {
            val showMessage = getString(R.string.TXT_STORE_Save_Before_Back)
            showConfirmDialog(showMessage, true) { isConfirm ->
                if (isConfirm) {
                    onSave()
                }
            }
        } else {
            finish()
        }
    }

    private fun onSave() {
        // Failed validation keeps the page open; without a result key the page closes and nothing
        // is posted.
        if (verificationData()) {
            editResultKey?.also { resultKey ->
                val result = hashMapOf(
                    "ResultEditInfo" to editTextView.text.toString(),
                    "ResultEditInfoType" to editType.identifier
                )
                // Receivers read "ResultEditInfo" for the text and "ResultEditInfoType" for the
                // identifier.
                LiveEventBus.get(resultKey, Map::class.java).post(result)
            }
            finish()
        }
    }
}
