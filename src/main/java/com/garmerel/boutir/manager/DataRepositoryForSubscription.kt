/*
 * Sends subscription changes to the server as multipart form posts, all through the same
 * onSubScriptionPlan endpoint with the shared server params, differing only in the "action" field.
 * Subscribing reports a transaction id back, while terminating a plan or cancelling a termination
 * reports only an error or null.
 */
package com.garmerel.boutir.manager

import com.garmerel.boutir.app.App
import com.garmerel.boutir.utils.BTThrowable
import okhttp3.RequestBody
import java.util.HashMap

fun DataRepository.onSubscriptionPlan(planName: String, action: String="subscribe", completion: (String?, BTThrowable?) -> Unit) {


    val params = HashMap<String, RequestBody>()
    APIClient.shared.addMultiPart(params, "action", action)
    APIClient.shared.addMultiPart(params, "plan", planName)

    call(APIClient.shared.main.onSubScriptionPlan(params, App.me.serverParams()), { data, error ->
        if (error != null) {
            completion(null, error)
        } else {
            // If the response has no tx_id field, the caller gets null for both the id and the
            // error.
            val tx_id = data?.get("tx_id")?.asString
            completion(tx_id, error)
        }
    })
}

fun DataRepository.terminatePlan(completion: (BTThrowable?) -> Unit) {
    val params = HashMap<String, RequestBody>()

    APIClient.shared.addMultiPart(params, "action", "terminate")

    call(APIClient.shared.main.onSubScriptionPlan(params, App.me.serverParams()), { data, error ->
        completion(error)
    })
}

fun DataRepository.cancelTerminatedPlan(completion: (BTThrowable?) -> Unit) {
    val params = HashMap<String, RequestBody>()

    APIClient.shared.addMultiPart(params, "action", "cancel")

    call(APIClient.shared.main.onSubScriptionPlan(params, App.me.serverParams()), { data, error ->
        completion(error)
    })
}
