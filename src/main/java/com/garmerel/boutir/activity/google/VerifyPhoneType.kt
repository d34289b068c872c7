/*
 * Maps each phone verification method to its string identifier.
 */
package com.garmerel.boutir.activity.google

enum class VerifyPhoneType(val identifier: String) {

    TextMessage("SMS"), // SMS
    VoiceCall("PHONE_CALL") // PHONE_CALL
}
