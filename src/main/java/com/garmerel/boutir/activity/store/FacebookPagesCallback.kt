/*
 * Handles choices from the Facebook pages bottom sheet on the store edit screen. Picking a page
 * toggles it as the selected page and mirrors its display name into the link field. Asking to
 * remove a page shows a confirm dialog handled by FacebookRemoveConfirm.
 */
package com.garmerel.boutir.activity.store

import com.garmerel.boutir.R
import com.garmerel.boutir.activity.store.widget.FacebookPagesBottomSheet
import com.garmerel.boutir.model.FacebookPageModel
import com.garmerel.boutir.widget.custom.InfoIconEditTextView

class FacebookPagesCallback(private val activity: StoreEditActivity) : FacebookPagesBottomSheet.FacebookPagesBottomSheetCallBack {


    override fun onSelectedPage(pageModel: FacebookPageModel) {
        // Picking the page that is already selected deselects it: the selection resets to an empty
        // model and the field is cleared. currentSelectedFBPage must be non-null here, or the !!
        // throws.
        if (pageModel.pageId == activity.currentSelectedFBPage!!.pageId) {
            activity.currentSelectedFBPage = FacebookPageModel()

            val linkFbView = activity.findViewById<InfoIconEditTextView>(R.id.linkFbView)
            linkFbView.setContent("")
        } else {
            activity.currentSelectedFBPage = pageModel
            val linkFbView = activity.findViewById<InfoIconEditTextView>(R.id.linkFbView)
            linkFbView.setContent(activity.currentSelectedFBPage!!.displayName)
        }
    }

    override fun onRemovePage() {
        activity.showMessageDialog(
            R.string.TXT_Confirm,
            R.string.TXT_APP_Cancel,
            R.string.TXT_Store_Facebook_Page_Remove_Desc,
            R.string.TXT_Store_Facebook_Page_Remove_Title,
            FacebookRemoveConfirm(activity)
        )
    }
}
