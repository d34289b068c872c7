/*
 * Opens one of two fixed links in a browser, chosen from the signed-in account's language and
 * currency.
 */
package com.garmerel.boutir.activity.store

import com.garmerel.boutir.app.App
import com.garmerel.boutir.utils.AppLanguageType
import com.garmerel.boutir.utils.OpenUrlUtils
import io.branch.referral.util.CurrencyType

internal object HomePageFragmentFireworkAction : () -> Unit {

    override fun invoke() {
        // Indonesian-language or IDR accounts get the tips page instead
        val url = if (App.me.account?.language == AppLanguageType.INA || App.me.account?.currency == CurrencyType.IDR.name) 
            "https://link.shop.example/tips1"
        else
            "https://link.shop.example/firework"
        // With no account, both safe-call comparisons are false, so the firework link is opened.
        OpenUrlUtils.shared.openBrowser(url)
    }
}
