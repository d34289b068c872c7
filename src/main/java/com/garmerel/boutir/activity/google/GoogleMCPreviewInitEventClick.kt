/*
 * Click handler that opens one of two store pages in the browser. The first page is for an account
 * whose language is INA or whose currency equals IDR's name. The second is for every other
 * account, including when no account is present, because both null comparisons are false.
 */
package com.garmerel.boutir.activity.google

import android.view.View
import com.garmerel.boutir.app.App
import com.garmerel.boutir.model.CurrencyType
import com.garmerel.boutir.utils.AppLanguageType
import com.garmerel.boutir.utils.OpenUrlUtils

internal object GoogleMCPreviewInitEventClick : Function1<View, Unit> {
    override fun invoke(it: View) {
        if (App.me.account?.language == AppLanguageType.INA
            || App.me.account?.currency == CurrencyType.IDR.currencyName) {
            OpenUrlUtils.shared.openBrowser("https://link.store.example/JXVHPQyTljb")
        } else {
            OpenUrlUtils.shared.openBrowser("https://link.store.example/gfreelisting")
        }
    }
}
