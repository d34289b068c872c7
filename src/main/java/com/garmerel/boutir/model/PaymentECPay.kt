/*
 * Pulls the nested "ecpay" object out of a payment JSON document and reads it into merchant ID and
 * hash key/IV fields.
 */
package com.garmerel.boutir.model

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class PaymentECPay {
    var merchant_id: String? = null
    var hash_key: String? = null
    var hash_iv: String? = null

    companion object {
        fun toEcPay(json: String): PaymentECPay {
            val jsonMap: HashMap<*, *> = Gson().fromJson(json, object : TypeToken<HashMap<String, Any>>() {}.type)
            // Turns the untyped "ecpay" map entry back into JSON so Gson can bind it to
            // PaymentECPay by matching field names.
            val jsonObject = Gson().toJson(jsonMap["ecpay"])

            return Gson().fromJson(jsonObject, PaymentECPay::class.java)
        }
    }
}
