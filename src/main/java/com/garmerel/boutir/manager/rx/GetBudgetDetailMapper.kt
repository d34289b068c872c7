/*
 * Reduces an API reply to its budget text, its remark text and its error, returned as a Triple.
 */
package com.garmerel.boutir.manager.rx

import com.google.gson.JsonObject
import com.garmerel.boutir.utils.BTThrowable
import io.reactivex.rxjava3.functions.Function

object GetBudgetDetailMapper : Function<Pair<JsonObject?, BTThrowable?>, Triple<String, String, BTThrowable?>> {
    override fun apply(t: Pair<JsonObject?, BTThrowable?>): Triple<String, String, BTThrowable?> {
        return t.run {
            return@run when {
                // An error takes priority: the body is ignored and both texts are empty.
                second != null -> Triple("", "", second)
                else -> {
                    // Absent keys or a null body fall back to empty strings, and second is always
                    // null on this branch.
                    Triple(
                        first?.get("budget_text")?.asString ?: "",
                        first?.get("remark_text")?.asString ?: "",
                        second,
                    )
                }
            }
        }
    }
}
