/*
 * A dialog button handler that closes the dialog and then opens the 3DS tutorial in the browser.
 * It picks one link when LanguageUtil reports Chinese, and a second link for any other language.
 */
package com.garmerel.boutir.activity.store.deliveryPayment

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.garmerel.boutir.utils.LanguageUtil
import com.garmerel.boutir.utils.OpenUrlUtils

object ThreeDsTutorCallback : MaterialDialog.SingleButtonCallback {
    override fun onClick(dialog: MaterialDialog, which: DialogAction) {
        dialog.dismiss()
        when {
            LanguageUtil.isChinese() -> OpenUrlUtils.shared.openBrowser("https://links.storefront.example/3DS-tutor")
            else -> OpenUrlUtils.shared.openBrowser("https://links.storefront.example/3DS-en")
        }
    }
}
