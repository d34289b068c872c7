/*
 * Lets the user edit up to five product keywords in separate fields and returns them joined with
 * ", " as the activity result. init reads the intent extras, registers the five fields in
 * keywordViews and splits any saved string into them. initEvent wires the toolbar arrow, the save
 * button and the clear buttons. With a product id, save sends the keywords through DataRepository
 * before finishing; without one, it returns them directly and posts a sticky ProductsUpdated
 * event. Leaving asks to save first whenever the first field holds non-blank text.
 */
package com.garmerel.boutir.activity.product

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import android.widget.EditText

import androidx.core.content.ContextCompat

import com.jakewharton.rxbinding4.appcompat.navigationClicks
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.app.App
import com.garmerel.boutir.app.EventConstant
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.manager.onUpdateProductKeywords
import com.garmerel.boutir.utils.AppUtils
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.setFilterColor
import com.garmerel.boutir.utils.setOnShakeProofClickListener

import io.reactivex.rxjava3.kotlin.subscribeBy

import kotlinx.android.synthetic.main.activity_edit_product_keywords.*

import org.greenrobot.eventbus.EventBus

class EditProductKeywordsActivity : BasicActivity() {

    companion object {
        const val EXTRA_PRODUCT_KEYWORDS = "EXTRA_PRODUCT_KEYWORDS"
        const val EXTRA_PRODUCT_ID = "EXTRA_PRODUCT_ID"
    }

    /**
     * When null or empty, save returns the keywords to the caller instead of sending them to the
     * repository.
     */
    private var itemId: String? = null
    /**
     * Stays "" when the extra is absent, which leaves every field empty.
     */
    private var savedKeywords = ""
    /**
     * Order matters: index i receives the i-th piece of the split saved string.
     */
    private val keywordViews = mutableListOf<EditText>()

    override fun setLayout(): Int? {
        return R.layout.activity_edit_product_keywords
    }

    override fun onBindView(savedInstanceState: Bundle?) {
        init()
        initEvent()
    }

    override fun onBackPressed() {
        confirmBack()
    }

    private fun save() {
        // length() counts whitespace, so a lone space passes this check even though confirmBack
        // treats it as blank.
        if (keyword1.length() == 0) {
            showMessageDialog(R.string.TXT_ITEM_Item_seo_keyword_alert)
        } else if (!itemId.isNullOrEmpty()) {
            saveProductKeywords()
        } else {
            val data = Intent()
            data.putExtra(EXTRA_PRODUCT_KEYWORDS, getKeywords())
            setResult(Activity.RESULT_OK, data)
            // Posted as sticky so a subscriber that registers later still receives it.
            EventBus.getDefault().postSticky(EventConstant.ProductsUpdated())
            finish()
        }
    }

    private fun confirmBack() {
        val input = keyword1.text?.toString() ?: ""
        // On confirm the callback runs save; declining does nothing, so the screen stays open.
        if (input.trim().isNotEmpty()) {
            showConfirmDialog(
                getString(R.string.TXT_STORE_Save_Before_Back),
                "",
                isReversal = true
            ) {
                if (it) save()
            }
        } else {
            // A blank first field exits without asking, even if fields 2 to 5 hold text.
            super.onBackPressed()
        }
    }

    private fun init() {
        needBackButton = true

        itemId = intent.getStringExtra(EXTRA_PRODUCT_ID)
        intent.getStringExtra(EXTRA_PRODUCT_KEYWORDS)?.also {
            savedKeywords = it
        }

        keywordViews.add(keyword1)
        keywordViews.add(keyword2)
        keywordViews.add(keyword3)
        keywordViews.add(keyword4)
        keywordViews.add(keyword5)

        keywordViews.forEachIndexed { index, editText ->
            editText.hint = "${getString(R.string.TXT_ITEM_Item_keyword)} ${index + 1}"
        }

        keyword1.requestFocus()
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)

        // Skipped when empty, because splitting "" would yield one empty piece for field 1.
        if (savedKeywords.isNotEmpty()) {
            setKeywords()
        }

        if (App.me.isEnterpriseUser()) {
            initForEnterpriseUser()
        }
    }


    private fun initForEnterpriseUser() {
        background.setBackgroundColor(ColorUtils.shared.queryThemeLightColor(this))
        hint.setTextColor(ColorUtils.shared.queryThemeHeaderTextColor(this))

        val icon = ContextCompat.getDrawable(this, R.drawable.btn_close_green)
        icon?.setFilterColor(this)

        // setPadding takes pixels, so this inset varies with screen density.
        keyword2Clear.setPadding(12, 12, 12, 12)
        keyword2Clear.setImageDrawable(icon)

        keyword3Clear.setPadding(12, 12, 12, 12)
        keyword3Clear.setImageDrawable(icon)

        keyword4Clear.setPadding(12, 12, 12, 12)
        keyword4Clear.setImageDrawable(icon)

        keyword5Clear.setPadding(12, 12, 12, 12)
        keyword5Clear.setImageDrawable(icon)
    }

    private fun initEvent() {

        // The toolbar arrow goes through the same confirmation as the hardware back key; stream
        // errors are logged only in debug builds.
        newToolbar.navigationClicks()
            .subscribeBy(
                onError = {
                    if (AppUtils.shared.isDebug())
                        Log.i(EditProductKeywordsActivity::class.java.simpleName, "監聽返回按鈕事件異常 -> $it")
                },
                onNext = { _ -> confirmBack() }
            )

        rightItem.setOnShakeProofClickListener {
            save()
        }.addTo()

        // Only fields 2 to 5 have clear buttons; field 1 is the required one.
        keyword2Clear.setOnShakeProofClickListener {
            keyword2.setText("")
        }.addTo()

        keyword3Clear.setOnShakeProofClickListener {
            keyword3.setText("")
        }.addTo()

        keyword4Clear.setOnShakeProofClickListener {
            keyword4.setText("")
        }.addTo()

        keyword5Clear.setOnShakeProofClickListener {
            keyword5.setText("")
        }.addTo()
    }

    private fun saveProductKeywords() {
        showLoading()

        val params = HashMap<String, String?>()
        params["item_id"] = itemId
        params["meta_keywords"] = getKeywords()

        DataRepository.shared.onUpdateProductKeywords(
            itemId = itemId!!,
            keywords = getKeywords()
        ) { (_, throwable) ->
            hideLoading()
            // On failure the message is shown and the activity stays open with the input kept.
            if (throwable != null) {
                showMessageDialog(throwable.message)
            } else {
                val data = Intent()
                data.putExtra(EXTRA_PRODUCT_KEYWORDS, getKeywords())
                setResult(Activity.RESULT_OK, data)
                finish()
            }
        }
    }

    /**
     * Empty fields are skipped, so positions shift: fields "a", "", "c" give "a, c", which
     * setKeywords later loads into fields 1 and 2.
     */
    private fun getKeywords(): String {
        var result = ""
        if (keyword1.length() > 0) {
            result += keyword1.text.toString()
        }
        if (keyword2.length() > 0) {
            result += ", ${keyword2.text.toString()}"
        }
        if (keyword3.length() > 0) {
            result += ", ${keyword3.text.toString()}"
        }
        if (keyword4.length() > 0) {
            result += ", ${keyword4.text.toString()}"
        }
        if (keyword5.length() > 0) {
            result += ", ${keyword5.text.toString()}"
        }
        return result
    }

    private fun setKeywords() {
        // Splits on ", ", so a keyword that itself contains ", " comes back as two fields; pieces
        // past the fifth are dropped.
        savedKeywords.split(", ").forEachIndexed { index, s ->
            if (index < 5) {
                keywordViews[index].setText(s)
            }
        }
    }
}
