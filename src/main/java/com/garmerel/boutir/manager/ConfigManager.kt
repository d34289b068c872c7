/*
 * Holds the selected server environment, the feature flags and the FBE setting entry type.
 * Applying an environment writes the server and payment URLs into App's static fields and then
 * rebuilds APIClient. setup restores the stored environment, or prod when none is stored. It must
 * run before isProEnvironment is read, because environment is lateinit. The top-level values are
 * preference keys and app-wide constants. The extension functions answer feature questions by
 * searching featureFlag.
 */
package com.garmerel.boutir.manager

import com.garmerel.boutir.R
import com.garmerel.boutir.activity.facebook.FBE.FBESettingEnterPageType
import com.garmerel.boutir.app.App
import com.garmerel.boutir.model.FeatureFlagModel

class ConfigManager {
    companion object {
        var shared = ConfigManager()
    }

    /**
     * Assigned only through changeEnvironment; reading it before setup has run throws.
     */
    lateinit var environment : Environment
    /**
     * Until the server list is assigned, every feature check returns false.
     */
    var featureFlag: List<FeatureFlagModel> = emptyList()
    var settingFBEType: FBESettingEnterPageType? = null

    fun setup() {
        val res = PreferencesManager.shared.readStringData(PREF_ENV)
        if(res.isNotEmpty()) {
            // The stored text is the name that changeEnvironment saved, mapped back to an
            // Environment.
            val env = Environment.valueOf(res)
            changeEnvironment(env)
        }
        else {
            changeEnvironment(Environment.prod)
        }
    }

    fun changeEnvironment(newEnvironment: Environment) {
        environment = newEnvironment
        // Persisted so that the next setup restores this choice.
        PreferencesManager.shared.saveDefaultData(PREF_ENV, environment.name)

        LogManager.shared.info("changeEnvironment " + environment.name)
        // An environment without its own endpoint falls back to the production one
        when(environment) {
            is Environment.dev -> {
                App.SERVER = if(environment.endPoint.isEmpty()) Environment.prod.endPoint else environment.endPoint
                App.PAYPAL_AUTHORITY                = "dev-shop.example"
                App.GET_STRIPE_CONNECT_URL          = "https://dev-shop.example/apis/get_dev_stripe_connect_url"
                App.STRIPE_CONNECT_URL              = "https://dev-shop.example/apis/stripe_connect_dev"
            }
            is Environment.stage -> {
                App.SERVER = if(environment.endPoint.isEmpty()) Environment.prod.endPoint else environment.endPoint
                App.PAYPAL_AUTHORITY                = "stage-shop.example"
                App.GET_STRIPE_CONNECT_URL          = "https://stage-shop.example/apis/get_dev_stripe_connect_url"
                App.STRIPE_CONNECT_URL              = "https://stage-shop.example/apis/stripe_connect_dev"
            }
            is Environment.prod -> {
                App.SERVER = if(environment.endPoint.isEmpty()) Environment.prod.endPoint else environment.endPoint
                App.PAYPAL_AUTHORITY                = "www.shop.example"
                App.GET_STRIPE_CONNECT_URL          = "https://www.shop.example/apis/get_stripe_connect_url"
                App.STRIPE_CONNECT_URL              = "https://www.shop.example/apis/stripe_connect"
            }
            is Environment.customer -> {
                App.SERVER = if(environment.endPoint.isEmpty()) Environment.prod.endPoint else environment.endPoint
                App.PAYPAL_AUTHORITY                = "www.shop.example"
                App.GET_STRIPE_CONNECT_URL          = "https://www.shop.example/apis/get_stripe_connect_url"
                App.STRIPE_CONNECT_URL              = "https://www.shop.example/apis/stripe_connect"
            }
        }

        APIClient.shared.setup(App.SERVER + "/")
    }

    /**
     * Only prod counts. customer sets the same URLs yet returns false here.
     */
    val isProEnvironment: Boolean get() = environment == Environment.prod

    fun getThemeImagePicker() : Int {
        // Enterprise users get the Mabelle picker style, and all others get the default one.
        return if(App.me.isEnterpriseUser()) {
            R.style.ImagePickerTheme_Mabelle
        }else {
            R.style.ImagePickerTheme
        }
    }

    /**
     * The same channel URL applies in every environment.
     */
    val csChannelUrl : String
        get() = "https://m.me/shop-page"

}

// Keys of the stored preferences (PreferencesManager); Java reads them through ConfigManagerKt.
val ACCESS_TOKEN = "access_token"
val ACCOUNT_ID = "account_id"
val ACCOUNT_BRAND = "account_brand"
val ACCOUNT_IS_PRE_REG = "account_is_pre_registered"
val IS_USER_VERIFIED = "is_user_verified"
val USERNAME = "username"
val userEmail = "user_email"
val USER_PASSWORD = "user_password"
val USER_PHONE = "user_phone"
val FORGET_PW_EMAIL = "forget_password_email"
val OTP_TIME = "otp_time"
val DYNAMIC_LINK = "dynamic_link"
val PLAN_INFO = "plan_info"
val PREF_ENV = "pref_env"
val notificationToken = "notification_token"
val pendingToInbox = "pending_to_inbox"
val lastUpdateAlert = "last_update_alert"
val PIN_AND_MOVE_TIPS = "pin_and_move_tips_"

/** Deepest category level that can hold sub-categories (the root category is level 0). */
val maxLevel = 2

/** Rank given to the first pinned product: pinned products rank at or above it. */
val pinStr = "z"

/** Stripe publishable keys of the live and test accounts (set per deployment). */
val liveKey = ""
val testKey = ""

/** Items asked for per page of a list. */
val pageLoadSize: Int = 20

/**
 * Kept in memory only and never persisted, so it starts as false in each new process.
 */
private var enterPeopleWithHomePage = false

fun isEnterPeopleWithHomePage() = enterPeopleWithHomePage

fun setEnterPeopleWithHomePage(value: Boolean) {
    enterPeopleWithHomePage = value
}

/** A feature is on when the server's feature_flag list names it as enabled. */
private fun ConfigManager.isFeatureOn(name: String) = featureFlag.any { it.featureName == name && it.isEnabled }

/**
 * Each wrapper passes one fixed flag name. A name that is absent, or present but disabled, reads
 * as false. If the name appears more than once, one enabled entry is enough to make it true.
 */
fun ConfigManager.isEnablePromoCode() = isFeatureOn("promo_code")
fun ConfigManager.isEnablePromotionCard() = isFeatureOn("promotion_card")
fun ConfigManager.isEnableAnterajaNewPopupDialog() = isFeatureOn("anteraja_new_popup_dialog")
fun ConfigManager.isEnableEditOrderReceiverInfo() = isFeatureOn("edit_order_receiver_info")
fun ConfigManager.isEnableFBAdOtherService() = isFeatureOn("fb_ad_other_service")
fun ConfigManager.isEnableGMCVerifyPhoneInfo() = isFeatureOn("gmc_verify_phone_info")
fun ConfigManager.isEnableHKPostPickup() = isFeatureOn("hk_post_pickup")
fun ConfigManager.isEnableIDRStripeOption() = isFeatureOn("idr_stripe_option")
fun ConfigManager.isEnableReturnPolicyTemplate() = isFeatureOn("return_policy_template")
fun ConfigManager.isEnableSFAutomation() = isFeatureOn("sf_automation")
fun ConfigManager.isEnableSubscriptionCycleDetail() = isFeatureOn("subscription_cycle_detail")
fun ConfigManager.isEnableTopupMinimumAmount() = isFeatureOn("topup_minimum_amount")
fun ConfigManager.isMessengerBotEnabled() = isFeatureOn("messenger_bot")
/**
 * Property form of the same check, recomputed on every read.
 */
val ConfigManager.isEnableHKPostDelivery get() = isFeatureOn("hk_post_delivery")
val ConfigManager.isDisableSFColdChain get() = isFeatureOn("disable_sf_cold_chain")
val ConfigManager.isEnableNewCampaign get() = isFeatureOn("new_campaign")
val ConfigManager.isEnableAddonCampaign get() = isFeatureOn("addon_campaign")
