/*
 * Serializable sign-in result: email and server auth code, empty by default.
 */
package com.garmerel.boutir.manager

import java.io.Serializable

data class GoogleOauthUserData(
    var email: String = "",
    var serverAuthCode: String = ""
): Serializable
