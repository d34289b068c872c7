/*
 * Application class that boots dependency injection, preferences, configuration, Firebase,
 * analytics, deep-link setup and activity lifecycle hooks in onCreate, then acts as the
 * process-wide holder of session state reachable through App.me. Session data (account,
 * subscription, picked photos, sign-up cache) lives in plain fields, while view-models observe
 * five BehaviorSubjects that start empty and are refilled by the refresh methods. Each refresh
 * method runs its request on the io scheduler, delivers on the main thread and adds its
 * subscription to compositeDisposable, which logout clears to cancel pending work. onCreate must
 * have run before any other member is used, because compositeDisposable, mFirebaseAnalytics and me
 * are lateinit and the analytics tracker is built from me.
 */
package com.garmerel.boutir.app

import android.app.Activity
import android.content.ComponentCallbacks2
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import com.google.android.gms.analytics.GoogleAnalytics
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.analytics.Tracker
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.jeremyliao.liveeventbus.LiveEventBus
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.credit.models.RxAccountCreditModel
import com.garmerel.boutir.activity.facebook.ManagerAdAc.models.AdAccountInfoResponse
import com.garmerel.boutir.activity.google.models.GoogleAdAccountResponse
import com.garmerel.boutir.activity.product.models.InstagramInfoModel
import com.garmerel.boutir.activity.store.models.Account
import com.garmerel.boutir.activity.store.models.MessengerBotResponse
import com.garmerel.boutir.activity.store.models.onUpdateAccountInfo
import com.garmerel.boutir.di.dataModule
import com.garmerel.boutir.di.presentationModule
import com.garmerel.boutir.manager.ACCESS_TOKEN
import com.garmerel.boutir.manager.ACCOUNT_BRAND
import com.garmerel.boutir.manager.BranchIOManager
import com.garmerel.boutir.manager.ConfigManager
import com.garmerel.boutir.manager.DebugManager
import com.garmerel.boutir.manager.LogManager
import com.garmerel.boutir.manager.PreferencesManager
import com.garmerel.boutir.manager.notificationToken
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.getAccountCredit
import com.garmerel.boutir.manager.rx.getFBMessengerSettingInfo
import com.garmerel.boutir.manager.rx.getFacebookAdInfo
import com.garmerel.boutir.manager.rx.getGoogleAdInfo
import com.garmerel.boutir.manager.rx.getStoreDetail
import com.garmerel.boutir.manager.rx.rxGetInstagramInfo
import com.garmerel.boutir.model.OptionalModel
import com.garmerel.boutir.model.SignupInfo
import com.garmerel.boutir.model.SubscriptionRecord
import com.garmerel.boutir.util.ActivityUtil
import com.garmerel.boutir.util.CommonUtils
import com.garmerel.boutir.utils.AppLanguageType
import com.garmerel.boutir.utils.AppUtils
import com.garmerel.boutir.utils.FileUtils
import com.garmerel.boutir.utils.ImageUtils
import com.garmerel.boutir.utils.LanguageUtil
import com.garmerel.boutir.utils.OpenUrlUtils
import com.garmerel.boutir.utils.PREF_LANG
import com.garmerel.boutir.utils.Toolbox
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.kotlin.plusAssign
import io.reactivex.rxjava3.kotlin.subscribeBy
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.BehaviorSubject
import java.util.HashMap
import java.util.concurrent.TimeUnit
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.context.startKoin

/**
 * Only one instance exists per process; other code reaches it through the companion's me field.
 */
class App : BaseApp() {

    /**
     * Created in onCreate; holds every subscription started by the refresh methods, and clear() in
     * logout disposes them while leaving the container usable for later calls.
     */
    lateinit var compositeDisposable: CompositeDisposable

    private lateinit var mFirebaseAnalytics: FirebaseAnalytics

    /**
     * Plain field with no observer: assigning it does not publish to rxAccount, so code that wants
     * observers notified must call rxAccount.onNext itself, as updateInstagramInfo does.
     */
    var account: Account? = null

    var currentSubscription: SubscriptionRecord? = null

    var imageUri: Uri? = null

    /**
     * The app folder is created on first access rather than at startup.
     */
    val appFileDir by lazy {
        FileUtils.initAppFileFolder(this)
    }

    /**
     * All view-model can subscribe to this source and get the latest status.
     */
    val rxAccount: BehaviorSubject<OptionalModel<Account?>> by lazy {
        BehaviorSubject.createDefault(OptionalModel(null))
    }

    /**
     * Like every subject here, starts with OptionalModel(null) so a new subscriber immediately
     * receives an "empty" state; the wrapper is needed because RxJava 3 rejects null items.
     */
    val rxAccountCreditModel: BehaviorSubject<OptionalModel<RxAccountCreditModel?>> by lazy {
        BehaviorSubject.createDefault(OptionalModel(null))
    }

    val rxAdAccountInfo: BehaviorSubject<OptionalModel<AdAccountInfoResponse?>> by lazy {
        BehaviorSubject.createDefault(OptionalModel(null))
    }

    val rxGoogleAdAccountInfo: BehaviorSubject<OptionalModel<GoogleAdAccountResponse?>> by lazy {
        BehaviorSubject.createDefault(OptionalModel(null))
    }

    /**
     * Filled only by getFacebookMessengerBotInfo.
     */
    val rxMessengerBotSubject: BehaviorSubject<OptionalModel<MessengerBotResponse?>> by lazy {
        BehaviorSubject.createDefault(OptionalModel(null))
    }

    /**
     * Emptied by both logout and cleanSignUpData.
     */
    var photoList = ArrayList<Pair<String, String>>()

    val kPageSize = "40"

    // For pre sign up cache
    var signupInfo: SignupInfo? = null

    /**
     * Built on first use from R.xml.global_tracker; it reads App.me, so it must not be touched
     * before onCreate assigns me.
     */
    private val tracker:Tracker by lazy{
        GoogleAnalytics.getInstance(me).newTracker(R.xml.global_tracker)
    }

    override fun onCreate() {
        super.onCreate()
        // Koin is started first so its modules are loaded before the managers below are set up.
        startKoin {
            androidLogger()
            // use the Android context given there
            androidContext(this@App)
            // module list
            koin.loadModules(listOf(dataModule, presentationModule))
            koin.createRootScope()
        }

        // Any access to App.me before this assignment throws UninitializedPropertyAccessException.
        me = this

        compositeDisposable = CompositeDisposable()

        //---- Here init some manager which is depend on context
        PreferencesManager.shared.initPreferencesManager(this)

        Toolbox.appContext = this

        ConfigManager.shared.setup()
        FirebaseApp.initializeApp(this)
        //------

        //---init Activity Util
        ActivityUtil.setCallback(object : ActivityUtil.Callback {
            override fun onActivityCreated(mActivity: Activity?, mSavedInstanceState: Bundle?) {
                val language = PreferencesManager.shared.readStringData(PREF_LANG)
                if (language.isNotEmpty() && mActivity != null) {
                    LanguageUtil.switchLanguage(mActivity, language)
                }
            }

            override fun onAppBringToBackground() {
                LogManager.shared.info("onAppBringToBackground")
            }

            override fun onAppBringToForeground() {
                // Enterprise accounts send one event per group, e.g. groups ["a","b"] give actions
                // "Launch_a" and "Launch_b"; other accounts send a single "Launch"; no account
                // means no event.
                account?.let { accountModel ->
                    if (isEnterpriseUser()) {
                        accountModel.groups?.let { groups ->
                            groups.forEach { group ->
                                trackingEventGA("Launch", "Launch_$group")
                            }
                        }
                    } else {
                        trackingEventGA("Launch", "Launch")
                    }
                }
            }

            override fun onActivityDestroyed(mActivity: Activity?) {

            }
        })
        // One handler is registered both for activity lifecycle events and for component callbacks
        // (memory and configuration events).
        val lifecycleHandler = ActivityUtil.ApplicationLifecycleHandler()
        registerActivityLifecycleCallbacks(lifecycleHandler)
        registerComponentCallbacks(lifecycleHandler)
        //----------

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(applicationContext)

        BranchIOManager.shared.initialization(this.applicationContext)

        // Lifecycle-bound observers receive posts only while active, and the bus is set to clear
        // events automatically.
        LiveEventBus.config()
            .lifecycleObserverAlwaysActive(false)
            .autoClear(true)
    }

    /**
     * Wraps the base context with the saved locale before super, so application resources resolve
     * in the chosen language; a null base is passed through unchanged.
     */
    override fun attachBaseContext(base: Context?) {
        var context = base
        if (base != null) {
            context = LanguageUtil.initLocalLanguage(base)
        }
        super.attachBaseContext(context)
    }

    /**
     * TRIM_MEMORY_UI_HIDDEN (UI no longer visible) triggers a full image-memory cleanup; every
     * level, that one included, is then also passed to ImageUtils.onTrimMemory.
     */
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        //在應用程式清除資料
        if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            ImageUtils.oncleanMemroy(this)
        }
        ImageUtils.onTrimMemory(this, level)
    }

    override fun onLowMemory() {
        super.onLowMemory()
        //在高负载的情况下，终止后台运行的进程来恢复系统资源。
        ImageUtils.oncleanMemroy(this)
    }

    /**
     * Returns applicationContext as is; its locale comes from the wrapping done in
     * attachBaseContext.
     */
    val contextWithLocale: Context
        get() = applicationContext

    /**
     * Logged-in means only that a non-empty access token is stored; expiry is not checked.
     */
    fun isLogined(): Boolean {
        val token = PreferencesManager.shared.readStringData(ACCESS_TOKEN)
        return token.isNotEmpty()
    }

    /**
     * Exact match against the stored brand string; a missing or empty brand yields false, as in
     * the two checks below.
     */
    fun isMaBelleBrand(): Boolean {
        return when (PreferencesManager.shared.readStringData(ACCOUNT_BRAND)) {
            "mabelle" -> true
            "mabellehkjc" -> true
            else -> false
        }
    }

    fun isMadiaBrand(): Boolean {
        return when (PreferencesManager.shared.readStringData(ACCOUNT_BRAND)) {
            "madia" -> true
            else -> false
        }
    }

    fun isCNCBrand(): Boolean {
        return when (PreferencesManager.shared.readStringData(ACCOUNT_BRAND)) {
            "cncmyr" -> true
            else -> false
        }
    }

    /**
     * False when no account is loaded.
     */
    fun isEnterpriseUser(): Boolean {
        return account?.isEnterpriseUser ?: false
    }

    /**
     * Deletes every stored preference (the access token included, so isLogined turns false),
     * disposes pending requests so late responses cannot republish data, and resets four subjects
     * so observers see the signed-out state; rxMessengerBotSubject and signupInfo are left as they
     * are.
     */
    fun logout() {
        PreferencesManager.shared.deleteAllData()

        account = null
        currentSubscription = null
        imageUri = null
        photoList.clear()
        compositeDisposable.clear()

        rxAccountCreditModel.onNext(OptionalModel(null))
        rxAdAccountInfo.onNext(OptionalModel(null))
        rxGoogleAdAccountInfo.onNext(OptionalModel(null))
        rxAccount.onNext(OptionalModel(null))
    }

    /**
     * Same in-memory reset as logout, but keeps stored preferences and lets running subscriptions
     * continue.
     */
    fun cleanSignUpData() {
        account = null
        currentSubscription = null
        imageUri = null
        photoList.clear()

        rxAccountCreditModel.onNext(OptionalModel(null))
        rxAdAccountInfo.onNext(OptionalModel(null))
        rxGoogleAdAccountInfo.onNext(OptionalModel(null))
        rxAccount.onNext(OptionalModel(null))
    }

    /**
     * Returns a new map on each call, so callers may add to it; access_token and device_token are
     * included only when stored non-empty, so a logged-out device without a push token gets seven
     * keys.
     */
    fun serverParams(): HashMap<String, String> {
        val paras = HashMap<String, String>()
        paras["sw_version"] = versionCode
        paras["os_version"] = Build.VERSION.RELEASE
        paras["device_model"] = deviceName
        paras["os"] = "android"
        paras["api_version"] = "2"
        paras["lang"] = LanguageUtil.appLanguageType.identifier
        paras["device_code"] = deviceId

        val accessToken = PreferencesManager.shared.readStringData(ACCESS_TOKEN)
        if (accessToken.isNotEmpty()) {
            paras["access_token"] = accessToken
        }

        val device_token = PreferencesManager.shared.readStringData(notificationToken)
        if (device_token.isNotEmpty()) {
            paras["device_token"] = device_token
        }

        return paras
    }

    /**
     * Each supported language type maps to its own label; any other type, English included, falls
     * back to the English label.
     */
    fun displayAppLanguage(): String {
        val id = LanguageUtil.appLanguageType
        return when (id) {
            AppLanguageType.ZhHant -> contextWithLocale.getString(R.string.TXT_APP_Lang_hant)
            AppLanguageType.ZhHans -> contextWithLocale.getString(R.string.TXT_APP_Lang_hans)
            AppLanguageType.Ko -> contextWithLocale.getString(R.string.TXT_APP_Lang_ko)
            AppLanguageType.Ms -> contextWithLocale.getString(R.string.TXT_APP_Lang_ms)
            AppLanguageType.Thai -> contextWithLocale.getString(R.string.TXT_APP_Lang_Thai)
            AppLanguageType.INA -> contextWithLocale.getString(R.string.TXT_APP_Lang_Indonesia)
            else -> contextWithLocale.getString(R.string.TXT_APP_Lang_en)
        }
    }

    /**
     * SHOW_IMPLICIT lets the system decline to show the keyboard.
     */
    fun showKeyboardFor(editText: EditText) {
        (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(
            editText,
            InputMethodManager.SHOW_IMPLICIT
        )
    }

    /**
     * Uses the field's window token, so the field must be attached to a window for the call to
     * take effect.
     */
    fun hiddenKeyboardFor(editText: EditText) {
        (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(
            editText.windowToken,
            0
        )
    }

    /**
     * Opens one of two help pages depending on whether the app language is Chinese.
     */
    fun goToHowGetGaPage() {
        if (LanguageUtil.isChinese()) {
            OpenUrlUtils.shared.openBrowser("http://goo.gl/yrRZW0")
        } else {
            OpenUrlUtils.shared.openBrowser("http://goo.gl/DzCIJF")
        }
    }

    /**
     * Stores under the account id followed by "instagram_username", e.g. id "42" gives key
     * "42instagram_username"; nothing is saved when no account is loaded.
     */
    fun saveInstagramUserName(username: String) {
        account?.let {
            PreferencesManager.shared.saveDefaultData(it.accountId + "instagram_username", username)
        }
    }

    /**
     * Derived from account.instagramId, not from the value saved by saveInstagramUserName; an
     * empty id is passed on when no account is loaded.
     */
    fun getInstagramUserName(): String {
        val instagramId = account?.instagramId ?: ""
        return CommonUtils.extractSocialId(instagramId)
    }

    /**
     * Label is "accountId,storeUsername" plus ",label" when given, e.g. "12,shop,promo", or
     * ",promo" with no account; it is cut to 100 characters and sent both to Google Analytics and
     * to Firebase, where the action becomes the event name; any exception is logged, not thrown.
     */
    fun trackingEventGA(category: String, action: String, label: String? = null) {
        var labelData = getGaLabelData()
        if (label != null) {
            labelData += ",$label"
        }

        if (labelData.length > 100) {
            labelData = labelData.substring(0, 100)
        }

        try {
            val mEventBuilder = HitBuilders.EventBuilder()
            mEventBuilder.setCategory(category)
            mEventBuilder.setAction(action)
            mEventBuilder.setLabel(labelData)
            tracker.send(mEventBuilder.build())

            //firebase
            val mBundle = Bundle()
            mBundle.putString("category", category)
            mBundle.putString("label", labelData)
            mFirebaseAnalytics.logEvent(action, mBundle)
        } catch (e: Exception) {
            DebugManager.getInstance().error(
                DebugManager.TAG_APP, "trackingEventGA", e
            )
        }
    }

    /**
     * Empty map when no account is loaded.
     */
    fun getTrackingParams(): HashMap<String, String> {
        val mParams = HashMap<String, String>()
        account?.let { accountInfo ->
            mParams["userId"] = accountInfo.accountId
            mParams["storeName"] = accountInfo.storeUsername
        }
        return mParams
    }

    /**
     * Empty string when no account is loaded.
     */
    private fun getGaLabelData(): String {
        account?.let { accountInfo ->
            return accountInfo.accountId + "," + accountInfo.storeUsername
        }
        return ""
    }

    /**
     * Waits three seconds before fetching credit; an error is only logged, in debug builds.
     */
    fun onUpdateAccountCredit(){
        if (AppUtils.shared.isDebug()) {
            Log.d(App::class.java.simpleName, "準備執行同步Credit")
        }

        compositeDisposable += Observable.timer(3, TimeUnit.SECONDS)
            .flatMap {
                RxServiceFactory.shared.getAccountCredit(HashMap<String, String>())
            }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    val errorMessage = "同步Credit異常 -> $it"
                    if (AppUtils.shared.isDebug()) {
                        Log.i(App::class.java.simpleName, errorMessage)
                    }
                },
                onNext = { response ->
                    response.throwable?.let {
                        val errorMessage = "同步Credit異常 -> $it"
                        if (AppUtils.shared.isDebug()) {
                            Log.i(App::class.java.simpleName, errorMessage)
                        }
                    }
                    response.result?.let { accountCreditResponse ->
                        var mCache = rxAccountCreditModel.value?.value
                        if (mCache == null) {
                            mCache = RxAccountCreditModel(accountCreditResponse.credit)
                            rxAccountCreditModel.onNext(OptionalModel(mCache))
                        } else {
                            val cacheAmount = mCache.creditModel?.amount
                            val cacheReservedAmount = mCache.creditModel?.reservedAmount
                            //判斷當前記錄中是否為最新的Credit Model
                            if (cacheAmount != accountCreditResponse.credit.amount || cacheReservedAmount != accountCreditResponse.credit.reservedAmount) {
                                mCache.creditModel = accountCreditResponse.credit
                                rxAccountCreditModel.onNext(OptionalModel(mCache))
                            }
                        }
                    }
                }
            )
    }

    /**
     * Enterprise accounts skip the ad sync entirely.
     */
    fun onUpdateAdInfo(){
        //判断当前user是否为enterptise login,如果是,则不同步Add information
        if (isEnterpriseUser()) {
            return
        }

        // Both requests run concurrently and each result is routed by runtime type to its own
        // subject; with merge, an error from either source ends the whole stream and disposes the
        // other, while failures carried in response.throwable are only logged.
        compositeDisposable += Observable.merge(
            RxServiceFactory.shared.getFacebookAdInfo(),
            RxServiceFactory.shared.getGoogleAdInfo()
        ).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    val errorMessage = "同步Ad Account 錯誤 -> $it"
                    if (AppUtils.shared.isDebug()) {
                        Log.i(App::class.java.simpleName, errorMessage)
                    }
                }, onNext = { response ->
                    when (response.result) {
                        is AdAccountInfoResponse -> rxAdAccountInfo.onNext(
                            OptionalModel(
                                response.result
                            )
                        )
                        is GoogleAdAccountResponse -> rxGoogleAdAccountInfo.onNext(
                            OptionalModel(
                                response.result
                            )
                        )
                    }
                    response.throwable?.let {
                        val errorMessage = "同步Ad Account 錯誤 -> $it"
                        if (AppUtils.shared.isDebug()) {
                            Log.i(App::class.java.simpleName, errorMessage)
                        }
                    }
                }
            )
    }

    /**
     * A non-null third element marks failure and is ignored, as are stream errors; on success the
     * account is updated and, if a key was given, true is posted on that LiveEventBus channel.
     */
    fun updateProfile(isFilterStatisticsData: Boolean = false, refreshHomePageSectionKey: String?=null) {
        compositeDisposable += RxServiceFactory.shared.getStoreDetail(isFilterStatisticsData)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                }, onNext = { triple ->
                    triple.third?.let {
                    } ?: run {
                        onUpdateAccountInfo(account = triple.first)
                        refreshHomePageSectionKey?.let {
                            LiveEventBus.get(it, Boolean::class.javaPrimitiveType!!).post(true)
                        }
                    }
                }
            )
    }

    /**
     * get info for facebook page & messenger bot
     */
    fun getFacebookMessengerBotInfo() {
        // Publishes response.result even when it is null, which puts the subject back to its empty
        // state.
        compositeDisposable += RxServiceFactory.shared.getFBMessengerSettingInfo()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {

                }, onNext = { response ->
                    rxMessengerBotSubject.onNext(OptionalModel(response.result))
                }
            )
    }

    /**
     * get instagram account info
     */
    fun updateInstagramInfo(loadingStatus: ((Boolean) -> Unit)? = null): Observable<Boolean> {
        var instagramInfoModel: InstagramInfoModel? = account?.instagramInfoModel
        if (instagramInfoModel != null &&
            instagramInfoModel.username.isNotEmpty() &&
            !instagramInfoModel.tokenExpired
        ) {
            return Observable.just(true)
        } else {
            return RxServiceFactory.shared.rxGetInstagramInfo()
                .doOnSubscribe {
                    loadingStatus?.invoke(true)
                }
                .map { response ->
                    instagramInfoModel = response.result
                    account?.apply {
                        this.instagramInfoModel = instagramInfoModel
                        this.instagramId = instagramInfoModel?.username
                        rxAccount.onNext(OptionalModel(this))
                    }
                    loadingStatus?.invoke(false)
                    return@map instagramInfoModel?.let {
                        it.username.isNotEmpty() && !it.tokenExpired
                    } ?: run {
                        false
                    }
                }
                .onErrorReturn {
                    loadingStatus?.invoke(false)

                    val errorMessage = "GetInstagramInfo error -> ${it}"
                    if (AppUtils.shared.isDebug()) {
                        Log.i(App::class.java.simpleName, errorMessage)
                    }

                    return@onErrorReturn false
                }
        }
    }

    /**
     * Static holders; the four URL fields start null and stay null until assigned.
     */
    companion object {
        lateinit var me: App

        var SERVER: String? = null
        var PAYPAL_AUTHORITY: String? = null

        var GET_STRIPE_CONNECT_URL: String? = null
        var STRIPE_CONNECT_URL: String? = null

    }
}
