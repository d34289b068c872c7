package com.garmerel.boutir.activity.product

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.manager.onUpdateProductFAB
import kotlinx.android.synthetic.main.activity_edit_product_fab.*

/**
 * Edits one FAB text of a product. Started by EditProductNewActivity and ProductFABListNewActivity
 * with the product id, the FAB to edit (none for a new one) and the key it is saved under
 * ("fab1".."fab5"). A saved product gets the FAB on the server at once; a new product only hands
 * it back. The result carries the text in EXTRA_PRODUCT_FAB.
 */
class EditProductFABActivity : BasicActivity() {

    companion object {
        const val EXTRA_PRODUCT_ID = "EXTRA_PRODUCT_ID"
        const val EXTRA_PRODUCT_FAB = "EXTRA_PRODUCT_FAB"
        const val EXTRA_PRODUCT_FAB_KEY = "EXTRA_PRODUCT_FAB_KEY"
    }

    private var itemId = ""
    private var fabKey = "fab1"

    override fun setLayout(): Int = R.layout.activity_edit_product_fab

    override fun onBindView(savedInstanceState: Bundle?) {
        itemId = intent.getStringExtra(EXTRA_PRODUCT_ID).orEmpty()
        intent.getStringExtra(EXTRA_PRODUCT_FAB_KEY)?.let { fabKey = it }
        fabEditText.setText(intent.getStringExtra(EXTRA_PRODUCT_FAB).orEmpty())

        toolbar.leftIconView.setOnClickListener { finish() }
        toolbar.rightTextView.text = getString(R.string.TXT_APP_Save)
        toolbar.rightTextView.setOnClickListener { save() }
    }

    private fun save() {
        val fab = fabEditText.text.toString().trim()
        // An empty FAB is not kept: the screen closes without a result.
        if (fab.isEmpty()) {
            finish()
            return
        }
        if (itemId.isEmpty()) {
            finishWithFab(fab)
            return
        }
        showLoading()
        DataRepository.shared.onUpdateProductFAB(itemId, fab, fabKey) { response ->
            hideLoading()
            val throwable = response.throwable
            if (throwable != null) {
                showMessageDialog(throwable.message.orEmpty())
            } else {
                finishWithFab(fab)
            }
        }
    }

    private fun finishWithFab(fab: String) {
        setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_PRODUCT_FAB, fab))
        finish()
    }
}
