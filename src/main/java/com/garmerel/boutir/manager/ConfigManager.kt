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
     * Reading this before setup or changeEnvironment throws.
     */
    lateinit var environment : Environment
    var featureFlag: List<FeatureFlagModel> = emptyList()
    var settingFBEType: FBESettingEnterPageType? = null

    /**
     * An empty stored value, as on first run, falls back to prod.
     */
    fun setup() {
        val res = PreferencesManager.shared.readStringData(PREF_ENV)
        if(res.isNotEmpty()) {
            val env = Environment.valueOf(res)
            changeEnvironment(env)
        }
        else {
            changeEnvironment(Environment.prod)
        }
    }

    /**
     * The choice is saved first, so the next setup restores it.
     */
    fun changeEnvironment(newEnvironment: Environment) {
        environment = newEnvironment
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

        // Must run after the when block, because it reads App.SERVER. A trailing slash is added to
        // the endpoint for the client's base URL.
        APIClient.shared.setup(App.SERVER + "/")
    }

    /**
     * Only prod counts, so customer gives false even though it shares production URLs.
     */
    val isProEnvironment: Boolean get() = environment == Environment.prod

    /**
     * Enterprise users get their own picker style.
     */
    fun getThemeImagePicker() : Int {
        return if(App.me.isEnterpriseUser) {
            R.style.ImagePickerTheme_Mabelle
        }else {
            R.style.ImagePickerTheme
        }
    }

    val csChannelUrl : String
        get() = "https://m.me/shop-page"

}
