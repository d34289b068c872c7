/*
 * Derives the Facebook ad setup state from the signed-in account's FBE token fields and from the
 * latest ad-account info held in App.me.rxAdAccountInfo. Each property is recomputed on every
 * read, so its answer follows whatever App.me holds at that moment.
 */
package com.garmerel.boutir.manager

import com.garmerel.boutir.activity.facebook.ManagerAdAc.models.AdAccountInfoResponse
import com.garmerel.boutir.app.App
import com.garmerel.boutir.model.OptionalModel

class AdManager {

    companion object {
        /**
         * One instance, created on first use and shared by all callers.
         */
        val shared by lazy { AdManager() }
    }

    val hasError: Boolean
        get() = App.me.account?.isFBETokenExpired ?: false

    /**
     * A stored token with any version other than "2", including a null version, counts as needing
     * an upgrade.
     */
    val needUpgrade: Boolean
        get() = App.me.account?.fbeToken != null && App.me.account?.fbeVersion != "2"

    /**
     * Needs fbeTokenExpired to be exactly the text "0"; any other value, or null, gives false.
     */
    val hasBeenSet: Boolean
        get() = App.me.account?.fbeToken != null && App.me.account?.fbeVersion == "2" && App.me.account?.fbeTokenExpired == "0"

    val isNeverSet: Boolean
        get() = App.me.account?.fbeToken == null || App.me.account?.fbeToken?.isEmpty() == true

    /**
     * toBoolean is true only for the text "true" in any letter case, so other expiry values read
     * as not disconnected.
     */
    val isDisconnectFB: Boolean
        get() = App.me.account?.fbeToken != null && App.me.account?.fbeToken?.isNotEmpty() == true && App.me.account?.fbeTokenExpired?.toBoolean() ?: false

    /**
     * The cast assumes rxAdAccountInfo holds an OptionalModel. A missing ad account, a
     * needsReauthorize of true, or hasError each block ad creation.
     */
    val isCreateFBAd: Boolean
        get() = (App.me.rxAdAccountInfo.value as OptionalModel<AdAccountInfoResponse>).value?.adAccount != null && !((App.me.rxAdAccountInfo.value as OptionalModel<AdAccountInfoResponse>).value?.adAccount?.needsReauthorize ?: false) && !hasError

    val hasFBAdAccount: Boolean
        get() = (App.me.rxAdAccountInfo.value as OptionalModel<AdAccountInfoResponse>).value?.adAccount != null

    val isNeedsReauthorize: Boolean
        get() = (App.me.rxAdAccountInfo.value as OptionalModel<AdAccountInfoResponse>).value?.adAccount?.needsReauthorize ?: false
}
