/*
 * Extracts the "account" object from an edit-store response, converts it to an Account, and
 * returns it with any throwable.
 */
package com.garmerel.boutir.manager.rx

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.garmerel.boutir.activity.store.models.Account
import com.garmerel.boutir.utils.BTThrowable
import io.reactivex.rxjava3.functions.Function

object OnEditStoreInfoMapper : Function<Pair<JsonObject?, BTThrowable?>, Pair<Account?, BTThrowable?>> {
    override fun apply(parameters: Pair<JsonObject?, BTThrowable?>): Pair<Account?, BTThrowable?> {
        var account: Account? = null

        parameters.first?.let {

            // The object is serialized back to a JSON string for Account.toAccount. A null body or
            // missing "account" leaves the account null.
            it.getAsJsonObject("account")?.let {
                account = Account.toAccount(Gson().toJson(it), true)
            }
        }

        return Pair(account, parameters.second)
    }
}
