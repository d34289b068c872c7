/*
 * Runs when the remove dialog closes. It logs out of Facebook, resets the selected page to an
 * empty model and clears the link field.
 */
package com.garmerel.boutir.activity.store

import com.garmerel.boutir.R
import com.garmerel.boutir.model.FacebookPageModel
import com.garmerel.boutir.widget.custom.InfoIconEditTextView

internal class FacebookRemoveConfirm(private val activity: StoreEditActivity) : (Boolean) -> Unit {

    override fun invoke(confirmed: Boolean) {
        activity.facebookManager.logout()
        activity.currentSelectedFBPage = FacebookPageModel()

        val linkFbView = activity.findViewById<InfoIconEditTextView>(R.id.linkFbView)
        linkFbView.setContent("")
    }

}
