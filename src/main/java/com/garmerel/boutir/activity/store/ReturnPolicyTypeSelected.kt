/*
 * Receives the index chosen in the return policy sheet and converts it with
 * ReturnPolicyType.fromInt. It then opens the template editor for that type with empty text, under
 * request code 3002, the same code ReturnPolicyClick uses for existing policies.
 */
package com.garmerel.boutir.activity.store

import com.garmerel.boutir.activity.store.models.ReturnPolicyType
import org.jetbrains.anko.internals.AnkoInternals

internal class ReturnPolicyTypeSelected(private val activity: StoreEditActivity) : (Int) -> Unit {

    override fun invoke(index: Int) {
        val type = ReturnPolicyType.fromInt(index)

        val intentArgs = arrayOf<Pair<String, String>>(
            EditReturnPolicyTemplateActivity.EDIT_RETURN_POLICY_TYPE to type.name,
            EditReturnPolicyTemplateActivity.EDIT_RETURN_POLICY_TEXT to ""
        )

        val requestCode = 3002

        AnkoInternals.internalStartActivityForResult(
            activity,
            EditReturnPolicyTemplateActivity::class.java,
            requestCode,
            intentArgs
        )

    }

}
