/*
 * Contact channel values (phone numbers, IDs and QR code URLs) are read via Gson from snake_case
 * keys, and each is an empty string when unset.
 */
package com.garmerel.boutir.activity.store.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class MessengerWidgetModel(
    @SerializedName("line_qrcode_url")
    var lineUrl: String = "",
    @SerializedName("phone")
    var phone: String = "",
    @SerializedName("wechat_qrcode_url")
    var wechatUrl: String = "",
    @SerializedName("line_id")
    var line: String = "",
    @SerializedName("facebook_id")
    var facebook: String = "",
    @SerializedName("wechat_id")
    var wechat: String = "",
    @SerializedName("whatsapp_phone")
    var whatsapp: String = "",
    @SerializedName("telegram_id")
    var telegram: String = "",
    @SerializedName("signal_phone")
    var signal: String = ""
) : Serializable {

    /**
     * True when at least one of the nine channel strings is non-empty, and recomputed on every
     * read. For example, only telegram set gives true, and all empty gives false.
     */
    val isEnabled: Boolean
        get() = lineUrl.isNotEmpty() || phone.isNotEmpty() || wechat.isNotEmpty() || wechatUrl.isNotEmpty() ||
                whatsapp.isNotEmpty() || facebook.isNotEmpty() || line.isNotEmpty() || telegram.isNotEmpty() || signal.isNotEmpty()
}
