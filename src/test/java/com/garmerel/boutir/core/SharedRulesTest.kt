/*
 * Pins shared formatting and decision rules through small direct calls, without driving any
 * screen. Each test sets the global state it needs itself (App.me.account,
 * LanguageUtil.appLanguageType, ConfigManager.shared.featureFlag) before calling the helper under
 * test. The language test restores English at its end.
 */
package com.garmerel.boutir.core

import com.garmerel.boutir.R
import com.garmerel.boutir.activity.store.models.Account
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.ConfigManager
import com.garmerel.boutir.manager.isEnablePromoCode
import com.garmerel.boutir.manager.isEnableNewCampaign
import com.garmerel.boutir.manager.isMessengerBotEnabled
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.model.FeatureFlagModel
import com.garmerel.boutir.testing.AppTest
import com.garmerel.boutir.utils.AppLanguageType
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.LanguageUtil
import com.garmerel.boutir.utils.getFormattedPrice
import com.garmerel.boutir.utils.formatterDate
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import retrofit2.Response
import java.util.Calendar

/** The rules the screens share: prices, dates, feature flags, brands, the server's meta.code. */
class SharedRulesTest : AppTest() {

    @Test
    fun pricesFollowTheStoreCurrencyAndDatesTheAppLanguage() {
        // HKD keeps two decimals with thousands separators: 1234.5 gives 1,234.50.
        App.me.account = Account().apply { currency = "HKD" }
        assertEquals("1,234.50", getFormattedPrice(1234.5))
        // KRW has no decimals, so 1234.6 rounds up to 1,235.
        App.me.account = Account().apply { currency = "KRW" }
        assertEquals("1,235", getFormattedPrice(1234.6))
        // Text that is not a number formats as 0.
        assertEquals("0", getFormattedPrice("abc"))

        // Only the date is fixed; the time of day is the current one, which formatterDate does not
        // show.
        val date = Calendar.getInstance().apply { set(2024, Calendar.MARCH, 5) }.time
        LanguageUtil.appLanguageType = AppLanguageType.En
        assertEquals("Mar 05, 2024", date.formatterDate)
        // Traditional Chinese gives the year-month-day form with its own markers.
        LanguageUtil.appLanguageType = AppLanguageType.ZhHant
        assertEquals("2024年03月05日", date.formatterDate)
        // Restores English so that this global setting does not affect later tests.
        LanguageUtil.appLanguageType = AppLanguageType.En
    }

    @Test
    fun aFeatureIsOnOnlyWhenTheServerListsItAsEnabled() {
        // Replaces the whole flag list.
        ConfigManager.shared.featureFlag = listOf(
            FeatureFlagModel(isEnabled = true, featureName = "promo_code"),
            FeatureFlagModel(isEnabled = false, featureName = "messenger_bot"))
        assertTrue(ConfigManager.shared.isEnablePromoCode())
        assertFalse(ConfigManager.shared.isMessengerBotEnabled())
        // A feature absent from the list counts as off, the same as one listed as disabled.
        assertFalse(ConfigManager.shared.isEnableNewCampaign)
    }

    @Test
    fun onlyEnterpriseAccountsGetTheirBrandsTheme() {
        // A brand with a non-empty groups list makes the account enterprise and selects the
        // brand's base style.
        App.me.account = Account().apply { brand = "mabelle"; groups = arrayListOf("hk") }
        assertTrue(App.me.isEnterpriseUser())
        assertEquals(R.style.AppTheme_Base_Mabelle, ColorUtils.shared.getThemeBaseStyle())

        // The same brand with no groups falls back to the standard base style.
        App.me.account = Account().apply { brand = "mabelle"; groups = arrayListOf() }
        assertFalse(App.me.isEnterpriseUser())
        assertEquals(R.style.AppTheme_Base, ColorUtils.shared.getThemeBaseStyle())
    }

    @Test
    fun theServersMetaCodeDecidesSuccess() {
        val json = "application/json".toMediaType()
        // The reply is a pair of body and error; an HTTP success with meta.code 200 fills the body
        // and leaves the error null.
        val ok = RxServiceFactory.shared.onResponseHandel(Response.success("""{"meta":{"code":200},"a":1}""".toResponseBody(json)))
        assertEquals(1, ok.first!!.get("a").asInt)
        assertNull(ok.second)

        // HTTP 200 alone is not enough: meta.code 401 gives no body and an error whose message is
        // the server's text followed by the code in brackets.
        val refused = RxServiceFactory.shared.onResponseHandel(
            Response.success("""{"meta":{"code":401,"error_message":"Please log in again"}}""".toResponseBody(json)))
        assertNull(refused.first)
        assertEquals(401, refused.second!!.errorCode)
        assertEquals("Please log in again [401]", refused.second!!.message)
    }
}
