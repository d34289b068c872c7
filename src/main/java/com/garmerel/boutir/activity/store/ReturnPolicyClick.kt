/*
 * Chooses which editor opens for the store's return policy. With the template config enabled, an
 * empty policy first shows a bottom sheet of ReturnPolicyType options, and the choice goes to
 * ReturnPolicyTypeSelected. An existing policy opens the template editor as Plain text. With the
 * config disabled, the store description editor is reused in return-policy mode. Every path that
 * launches an editor uses request code 3002.
 */
package com.garmerel.boutir.activity.store

import android.view.View
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.store.models.ReturnPolicyType
import com.garmerel.boutir.manager.ConfigManager
import com.garmerel.boutir.manager.isEnableReturnPolicyTemplate
import com.garmerel.boutir.widget.commonBottomSheet.ActionItemModel
import com.garmerel.boutir.widget.commonBottomSheet.CommonBottomSheet
import org.jetbrains.anko.internals.AnkoInternals

internal class ReturnPolicyClick(private val activity: StoreEditActivity) : (View) -> Unit {

    override fun invoke(it: View) {
        if (ConfigManager.shared.isEnableReturnPolicyTemplate()) {
            // Null and empty are treated alike: both show the type chooser instead of an editor.
            if (activity.storeReturnPolicy.isNullOrEmpty()) {

                // Sheet items follow ReturnPolicyType.list() order. ReturnPolicyTypeSelected turns
                // the chosen index back into a type with fromInt.
                val textList = ReturnPolicyType.list().map {
                    ActionItemModel(activity.getString(it.resId))
                }.toMutableList()

                CommonBottomSheet().create(
                    activity,
                    textList,
                    activity.getString(R.string.TXT_Store_Return_Policy_Dialog_Title),
                    true,
                    ReturnPolicyTypeSelected(activity)
                )
            } else {
                // An existing policy is always edited as Plain, and its current text is passed in.
                val intentArgs = arrayOf<Pair<String, String>>(
                    EditReturnPolicyTemplateActivity.EDIT_RETURN_POLICY_TYPE to ReturnPolicyType.Plain.name,
                    EditReturnPolicyTemplateActivity.EDIT_RETURN_POLICY_TEXT to (activity.storeReturnPolicy
                        ?: "")
                )

                val requestCode = 3002

                AnkoInternals.internalStartActivityForResult(
                    activity,
                    EditReturnPolicyTemplateActivity::class.java,
                    requestCode,
                    intentArgs
                )
            }

        } else {
            // Config disabled: EditStoreDescriptionActivity is flagged to edit the return policy
            // and receives the current text and a return-policy toolbar title.
            AnkoInternals.internalStartActivityForResult(
                activity,
                EditStoreDescriptionActivity::class.java,
                3002,
                arrayOf(
                    "EXTRA_EDIT_STORE_RETURN_POLICY" to true,
                    "EXTRA_STORE_DESCRIPTION" to (activity.storeReturnPolicy
                        ?: ""),
                    "EXTRA_TOOLBAR_TITLE" to activity.getString(R.string.TXT_STORE_Edit_Return_Policy),
                )
            )
        }
    }
}
