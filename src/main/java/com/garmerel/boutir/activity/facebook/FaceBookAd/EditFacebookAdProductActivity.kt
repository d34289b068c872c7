/*
 * Edits a Facebook ad product's name and description, starting from a CreateAdProductModel passed
 * in the intent and returning the edited values over LiveEventBus. Tapping a field opens
 * EditFacebookAdInfoActivity, which posts the new text back on ResultEditItemInfoKey; the observer
 * writes it into the view and recomputes whether anything differs from the model. That flag lives
 * in a BehaviorSubject that enables the toolbar's save text and decides whether back saves or
 * simply finishes. Saving requires both fields to be non-empty, then posts them under the caller's
 * key and finishes.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd

import android.os.Bundle
import android.util.Log
import com.jakewharton.rxbinding4.view.clicks
import com.jeremyliao.liveeventbus.LiveEventBus
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.CreateAdProductModel
import com.garmerel.boutir.utils.AppUtils
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.widget.NToolbar
import com.garmerel.boutir.widget.custom.InfoTwoLineTextView
import io.reactivex.rxjava3.kotlin.subscribeBy
import io.reactivex.rxjava3.subjects.BehaviorSubject
import org.jetbrains.anko.startActivity

class EditFacebookAdProductActivity : BasicActivity() {

    /**
     * Key the caller listens on; if the extra is absent, saving still finishes but posts nothing.
     */
    private val editProductResultKey by lazy { intent.getStringExtra("EditProductResultKey") }
    /**
     * Cast with no null check, so the activity needs this extra before initCommon reads it.
     */
    private val detailProductModel: CreateAdProductModel by lazy {
        (intent.getSerializableExtra("CreateAdProductModel") as CreateAdProductModel)
    }

    /**
     * Starts false so the save text begins disabled; confirmBack reads its current value
     * synchronously.
     */
    private val isNeedToSave = BehaviorSubject.createDefault(false)
    /**
     * Passed to the child editor as "EditResultKey", so its results arrive in the observer set up
     * in initCommon.
     */
    private val ResultEditItemInfoKey = "ResultEditItemInfoKey"

    override fun setLayout(): Int? {
        return R.layout.activity_edit_facebook_ad_product
    }

    override fun onBindView(savedInstanceState: Bundle?) {
        // Fields are filled from the model before listeners are attached.
        initCommon()
        initEvent()
    }

    override fun onBackPressed() {
        // Back and the toolbar's left icon share the same path.
        confirmBack()
    }

    private fun initCommon() {
        val toolbar = findViewById<NToolbar>(R.id.toolbar)
        toolbar.setTitle(getString(R.string.TXT_Facebook_Create_Detail_Ad_Edit_Product_Desc))

        findViewById<InfoTwoLineTextView>(R.id.itemNameView).setContentText(detailProductModel.adProductName)
        findViewById<InfoTwoLineTextView>(R.id.itemDescView).setContentText(detailProductModel.adProductDescription)

        // Observer is bound to this activity's lifecycle; the payload carries "ResultEditInfo" and
        // "ResultEditInfoType".
        LiveEventBus.get(ResultEditItemInfoKey, MutableMap::class.java).observe(this) {
            // A missing or non-string text becomes an empty string, which onSave later rejects.
            var resultEditInfo = ""
            (it["ResultEditInfo"] as? String)?.let {
                resultEditInfo = it
            }

            // A missing type falls back to editAdName, which the when below ignores.
            val resultEditInfoType = EditAdInfoType.valueOf(it["ResultEditInfoType"] as? String ?: EditAdInfoType.editAdName.identifier)

            when (resultEditInfoType) {
                EditAdInfoType.editItemName -> {
                    findViewById<InfoTwoLineTextView>(R.id.itemNameView).setContentText(resultEditInfo)
                    // This calls the method, not the subject: it recompares both views with the
                    // model, so editing a name back to its original text disables saving again.
                    isNeedToSave()
                }
                EditAdInfoType.editItemDesc -> {
                    findViewById<InfoTwoLineTextView>(R.id.itemDescView).setContentText(resultEditInfo)
                    isNeedToSave()
                }
                else -> {

                }
            }
        }
    }

    private fun initEvent() {
        // addTo hands each subscription to the base activity for disposal.
        findViewById<NToolbar>(R.id.toolbar).leftIconView.clicks().subscribe {
            confirmBack()
        }.addTo()

        findViewById<NToolbar>(R.id.toolbar).rightTextView.clicks().subscribe {
            onSave()
        }.addTo()

        // The save button is only active while the content differs from the original
        isNeedToSave.subscribeBy(onError = {
            val tag = EditFacebookAdProductActivity::class.java.simpleName
            val messages = "錯誤 -> $it"
            if (AppUtils.shared.isDebug()) Log.i(tag, messages)
        }, onNext = {
            findViewById<NToolbar>(R.id.toolbar).rightTextView.alpha =
                if (it) { 1.0F } else { 0.5F }
            findViewById<NToolbar>(R.id.toolbar).rightTextView.isEnabled = it
        }).addTo()

        findViewById<InfoTwoLineTextView>(R.id.itemNameView).setOnShakeProofClickListener {
            val itemName = findViewById<InfoTwoLineTextView>(R.id.itemNameView).getContentText()
            // The editor opens only when the view currently has non-null text.
            itemName?.let { toEditInfo(itemName, EditAdInfoType.editItemName) }
        }.addTo()

        findViewById<InfoTwoLineTextView>(R.id.itemDescView).setOnShakeProofClickListener {
            val itemDesc = findViewById<InfoTwoLineTextView>(R.id.itemDescView).getContentText()
            itemDesc?.let { toEditInfo(itemDesc, EditAdInfoType.editItemDesc) }
        }.addTo()
    }

    private fun toEditInfo(
        editText: String,
        editType: EditAdInfoType
    ) {
        // Name is capped at 40 characters and description at 100, sent as MaxInputCountKey.
        val maxInputCount = if (editType == EditAdInfoType.editItemName) 40 else 100
        startActivity<EditFacebookAdInfoActivity>(
            "EditInfo" to editText,
            "EditInfoType" to editType.identifier,
            "EditResultKey" to ResultEditItemInfoKey,
            "MaxInputCountKey" to maxInputCount
        )
    }

    /**
     * Either field differing from the model emits true; both matching emits false.
     */
    private fun isNeedToSave() {
        val isNameSame = findViewById<InfoTwoLineTextView>(R.id.itemNameView).getContentText() == detailProductModel.adProductName
        val isDescSame = findViewById<InfoTwoLineTextView>(R.id.itemDescView).getContentText() == detailProductModel.adProductDescription
        if (isNameSame && isDescSame) {
            isNeedToSave.onNext(false)
        } else {
            isNeedToSave.onNext(true)
        }
    }

    private fun confirmBack() {
        // Pending changes are saved, not discarded, on back; if validation fails, the dialog shows
        // and the activity stays open.
        if (isNeedToSave.value == true) {
            onSave()
        } else {
            finish()
        }
    }

    private fun onSave() {
        val finalItemName = findViewById<InfoTwoLineTextView>(R.id.itemNameView).getContentText()
        val finalItemDesc = findViewById<InfoTwoLineTextView>(R.id.itemDescView).getContentText()

        // An empty field stops the save with a dialog naming that field.
        if (finalItemName.isNullOrEmpty()) {
            showMessageDialog(getString(R.string.TXT_APP_Msg_input_field) + " : " + getString(R.string.TXT_ITEM_Item_title) + ")")
            return
        }

        if (finalItemDesc.isNullOrEmpty()) {
            showMessageDialog(getString(R.string.TXT_APP_Msg_input_field) + " : " + getString(R.string.TXT_Facebook_Create_Detail_Ad_Desc) + ")")
            return
        }

        this.editProductResultKey?.let {
            // The listener must read ResultProductName and ResultProductDesc from this map.
            val map = hashMapOf<String, Any>()
            map["ResultProductName"] = finalItemName
            map["ResultProductDesc"] = finalItemDesc
            LiveEventBus.get(it, MutableMap::class.java).post(map)
        }

        finish()
    }
}
