/*
 * Handles actions from the EasyParcel settings dialog. Only Done does anything: it opens a browser
 * page chosen by the app language, and every other action type is ignored.
 */
package com.garmerel.boutir.activity.store.deliveryPayment

import com.garmerel.boutir.activity.store.deliveryPayment.dialog.SettingEasyParcelActionType
import com.garmerel.boutir.utils.AppLanguageType
import com.garmerel.boutir.utils.LanguageUtil
import com.garmerel.boutir.utils.OpenUrlUtils

internal object EasyParcelActionHandler : (SettingEasyParcelActionType) -> Unit {

    override fun invoke(actionType: SettingEasyParcelActionType) {
        when (actionType) {
            SettingEasyParcelActionType.Done -> {
                // Traditional Chinese (ZhHant) gets its own page, and every other language falls
                // back to the second link.
                when (LanguageUtil.appLanguageType) {
                    AppLanguageType.ZhHant -> {
                        OpenUrlUtils.shared.openBrowser("https://link.example/hO8F6eSNkT")
                    }
                    else -> {
                        OpenUrlUtils.shared.openBrowser("https://link.example/4sUJZXLNkT")
                    }
                }
            }
            else -> {}
        }
    }
}
