/*
 * Sends the new currency and exchange rate as multipart parts, then gets the account through
 * getStoreDetail.
 */
package com.garmerel.boutir.manager

import com.garmerel.boutir.activity.store.models.Account
import com.garmerel.boutir.app.App
import com.garmerel.boutir.utils.BTThrowable
import okhttp3.RequestBody

fun DataRepository.updateCurrency(currency: String, exchangeRate: String, completion: (Account?, BTThrowable?) -> Unit) {
    val mapParams = HashMap<String, RequestBody>()
    APIClient.shared.addMultiPart(mapParams, "currency", currency)
    APIClient.shared.addMultiPart(mapParams, "exchange_rate", exchangeRate)

    val call = APIClient.shared.main.updateCurrency(
            mapParams,
            App.me.serverParams()
    )

    call(call) { it, err ->
        if (err != null) {
            completion(null, err)
            return@call
        }

        // The response body is not read on success; the caller's Account comes from this follow-up
        // request.
        getStoreDetail(completion = completion)
    }
}
