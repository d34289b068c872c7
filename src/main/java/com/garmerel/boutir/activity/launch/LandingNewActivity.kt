/*
 * Runs the app's landing screen. On creation it themes the screen and checks the OS version. It
 * then either resumes a signed-in session by fetching store details, or leaves the sign-up,
 * Facebook and login controls for the user. Store-detail and Facebook sign-in results both go
 * through onUpdateAccountInfo and then route to store setup, the unpublished-store screen or
 * HomeActivity, and HomeActivity finishes this activity. Facebook login runs in two stages:
 * FacebookManager yields a token, which callServiceLogin exchanges with the backend. Every Rx
 * subscription is passed to addTo, and a hidden logo gesture switches the backend environment
 * shown in debugTextView.
 */
package com.garmerel.boutir.activity.launch

import android.content.DialogInterface
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import com.facebook.CallbackManager
import com.facebook.login.LoginManager
import com.jakewharton.rxbinding4.view.clicks
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.HomeActivity
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.store.StoreUnpublishedNewActivity
import com.garmerel.boutir.activity.store.models.onUpdateAccountInfo
import com.garmerel.boutir.app.App
import com.garmerel.boutir.data.PrefManager
import com.garmerel.boutir.manager.BranchIOManager
import com.garmerel.boutir.manager.ConfigManager
import com.garmerel.boutir.manager.Environment
import com.garmerel.boutir.manager.FacebookManager
import com.garmerel.boutir.manager.FinishActivityManager
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.facebookSignIn
import com.garmerel.boutir.manager.rx.getStoreDetail
import com.garmerel.boutir.utils.AppUtils
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.LanguageUtil
import com.garmerel.boutir.utils.OpenUrlUtils
import com.garmerel.boutir.utils.Toolbox
import com.garmerel.boutir.utils.getImageDrawable
import com.garmerel.boutir.utils.getQueryThemePrimaryColor
import com.garmerel.boutir.utils.setBackgroundStrokeColor
import com.garmerel.boutir.utils.setHidden
import com.garmerel.boutir.widget.RichTextView.RichTextView
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.kotlin.subscribeBy
import io.reactivex.rxjava3.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_landing.*
import org.jetbrains.anko.startActivity
import java.util.Locale

class LandingNewActivity : BasicActivity() {
    /**
     * Counts logo taps. It is reset to zero on reaching 8, so another eight taps are needed to
     * reopen the environment dialog.
     */
    private var debugModeCounter = 0
    private val PRIVACY_POLICY = "http://www.shop.example/privacy"
    private val TOS = "http://www.shop.example/terms"
    override fun setLayout(): Int? = R.layout.activity_landing

    override fun onBindView(savedInstanceState: Bundle?) {
        // When the launcher starts this activity but it is not the root of its task, this extra
        // instance finishes at once and skips all setup.
        if (!isTaskRoot && intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intent.action.equals(
                Intent.ACTION_MAIN
            )
        ) {
            finish()
            return
        }
        initCommon()
        initEvent()
    }

    /**
     * Created on the first Facebook login. onActivityResult checks isInitialized, so results that
     * arrive before then are ignored.
     */
    private lateinit var facebookManager: FacebookManager
    override fun onStart() {
        super.onStart()
        // Starts a Branch session with the launching intent on every onStart.
        BranchIOManager.shared.sessionBuilder(this, this.intent)
    }

    override fun onResume() {
        super.onResume()
        // A non-empty account brand selects the Mabelle primary colour, otherwise the normal one.
        // initCommon applies the same rule to the loginButton stroke.
        if(PrefManager.getAccountBrand()!="") {
            AppUtils.shared.setStatusBarColor(this, R.color.COLOR_Theme_Mabelle_Primary)
        }else{
            AppUtils.shared.setStatusBarColor(this, R.color.COLOR_Theme_Normal_Primary)
        }
        // Runs on every resume, so once both account and subscription are held in memory the user
        // goes straight home. On an unsupported OS a dialog appears instead, and its action exits
        // the app.
        if (App.me.account != null && App.me.currentSubscription != null) {
            if (AppUtils.shared.isMiniSDKVersion()) {
                goToHomePage()
            } else {
                showMessageDialog(R.string.TXT_App_OS_Mini_Version_Check_Hint, false) {
                    FinishActivityManager.shared.onExitApp()
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwards activity results to the Facebook callback only once loginWithFb has created the
        // manager.
        if (::facebookManager.isInitialized) {
            facebookManager.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun initCommon() {
        if (LanguageUtil.isChinese()) {
            // Chinese locales swap in the Chinese logo, and other locales keep the layout's image.
            findViewById<ImageView>(R.id.app_logo).setImageResource(R.drawable.logo_boutir_ch)
        }

        val privacy = this.getString(R.string.TXT_MEMBER_Privacy_policy)
        val tos = this.getString(R.string.TXT_MEMBER_Terms)

        // Finds the first occurrence of each localized label inside the terms hint, bolds it and
        // makes it open the matching page in a browser. activateLink is given termsView, which
        // then receives the styled text.
        val richTerms = RichTextView(this, this.getString(R.string.TXT_MEMBER_Terms_hint))
            .matchFirst(privacy)
            .bold()
            .clickable({ OpenUrlUtils.shared.openBrowser(PRIVACY_POLICY) })
            .matchFirst(tos)
            .bold()
            .clickable({ OpenUrlUtils.shared.openBrowser(TOS) })
            .activateLink(termsView)
        termsView.text = richTerms
        background.setBackgroundColor(getQueryThemePrimaryColor())
        if(PrefManager.getAccountBrand()!="") {
            loginButton.setBackgroundStrokeColor(R.color.COLOR_Theme_Mabelle_Primary)
        }else{
            loginButton.setBackgroundStrokeColor(R.color.COLOR_Theme_Normal_Primary)
        }
        // OS Check
        if (!AppUtils.shared.isMiniSDKVersion()) {
            showMessageDialog(R.string.TXT_App_OS_Mini_Version_Check_Hint, false) {
                FinishActivityManager.shared.onExitApp()
            }
            return
        }

        // A logged-in user sees no controls while store details load. loadStoreDetails then either
        // navigates away or calls showControls. A pre-registered account that is not verified is
        // sent to code verification first.
        if (App.me.isLogined()) {
            controlLayout.setHidden(true)
            greenHouse.setHidden(true)
            loadStoreDetails()
        } else {
            if (PrefManager.isAccountPreReged() && PrefManager.isUserVerified()==false) {
                startActivity<VerificationCodeActivity>()
            }
        }
        displayUI()
    }

    private fun initEvent() {
        // Tapping the logo 8 times opens the environment switcher
        addTo(app_logo.clicks().subscribe {
            debugModeCounter++
            if (debugModeCounter == 8) {
                debugModeCounter = 0
                showChangeEnvDialog()
            }
        })
        signUpWithEmailView.setOnClickListener { goRegistration() }
        connectWithFbView.setOnClickListener { loginWithFb() }
        loginButton.setOnClickListener { startActivity<LoginNewActivity>() }
    }

    private fun showChangeEnvDialog() {
        val environmentArray =
            arrayListOf<CharSequence>("DEV", "STAGE", "PROD")
        // CUSTOMER is added only in debug builds and only as a fourth entry, so indexes 0 to 2
        // always stay DEV, STAGE and PROD.
        if (AppUtils.shared.isDebug()) {
            environmentArray.add("CUSTOMER")
        }
        val environmentItems = environmentArray.toTypedArray()
        val changeEnvDialog = AlertDialog.Builder(this).setCancelable(false)
            .setItems(environmentItems) { dialog, which ->
                when (environmentItems[which]) {
                    "CUSTOMER" -> {
                        showCustomerEndPointDialog()
                    }
                    else -> {
                        // Other choices are matched by position. For example, tapping STAGE gives
                        // which = 1 and selects Environment.stage, and displayUI then refreshes
                        // the badge. The CUSTOMER path sets the badge itself.
                        when (which) {
                            0 -> {
                                ConfigManager.shared.changeEnvironment(Environment.dev)
                            }
                            1 -> {
                                ConfigManager.shared.changeEnvironment(Environment.stage)
                            }
                            2 -> {
                                ConfigManager.shared.changeEnvironment(Environment.prod)
                            }
                        }
                        displayUI()
                    }
                }
            }
            .create()
        changeEnvDialog.show()
    }

    private fun displayUI() {
        // Shows a DEV or STAGE badge and hides it for PROD. Any other environment, such as
        // customer, leaves the badge as it was.
        if (ConfigManager.shared.environment == Environment.dev) {
            debugTextView.text = "DEV"
            debugTextView.visibility = View.VISIBLE
        }
        if (ConfigManager.shared.environment == Environment.stage) {
            debugTextView.text = "STAGE"
            debugTextView.visibility = View.VISIBLE
        }
        if (ConfigManager.shared.environment == Environment.prod) {
            debugTextView.visibility = View.GONE
        }
    }

    /**
     * Asks for an endpoint. On OK, the trimmed text is stored on Environment.customer before
     * changeEnvironment runs, so the endpoint is in place when the switch happens. Cancel leaves
     * the current environment unchanged.
     */
    private fun showCustomerEndPointDialog() {
        val builder = android.app.AlertDialog.Builder(this)
        builder.setTitle("Input EndPoint")
        builder.setMessage("Please input customer endPoint")
        // Set up the input
        val input = EditText(this)
        input.setTextColor(Color.BLACK)
        input.requestFocus()
        // Tints the input's background with the theme primary colour.
        input.backgroundTintList =
            ColorStateList.valueOf(ColorUtils.shared.queryThemePrimaryColor(this))

        builder.setView(input)
        // Set up the buttons
        builder.setPositiveButton(getString(R.string.TXT_APP_Ok),
            DialogInterface.OnClickListener { dialog, _ ->
                dialog.dismiss()
                hideKB()
                debugTextView.text = "customer".toUpperCase(Locale.ROOT)
                debugTextView.visibility = android.view.View.VISIBLE
                Environment.customer.endPoint = input.text.toString().trim()
                ConfigManager.shared.changeEnvironment(Environment.customer)
            })
        builder.setCancelable(false)
        builder.setNegativeButton(getString(R.string.TXT_APP_Cancel),
            DialogInterface.OnClickListener { dialog, _ ->
                hideKB()
                dialog.dismiss()
            })

        builder.show()
    }

    /**
     * Fetches store detail on an IO thread and handles it on the main thread. A thrown error or a
     * service error reveals the controls. When account info arrives, its store flags pick the next
     * screen. Setup and unpublished screens open on top while the controls are revealed beneath
     * them; a ready store goes home, which finishes this activity.
     */
    private fun loadStoreDetails() {
        addTo(RxServiceFactory.shared.getStoreDetail()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    val message = "加載Store Detail 失敗 -> $it"
                    if (AppUtils.shared.isDebug()) {
                        Log.d(LandingNewActivity::class.java.simpleName, message)
                    }
                    showControls()
                }
            ) { (accountInfo, _, serviceError) ->
                if (serviceError != null) {
                    val message = "加載Store Detail 失敗 -> $serviceError"
                    if (AppUtils.shared.isDebug()) {
                        Log.d(LandingNewActivity::class.java.simpleName, message)
                    }
                    showControls()
                }

                accountInfo?.let {
                    // A language in the account is applied through LanguageUtil before the account
                    // is stored and any screen opens.
                    it.language?.let { language ->
                        LanguageUtil.switchLanguage(Toolbox.appContext.applicationContext, language)
                    }
                    onUpdateAccountInfo(accountInfo)
                    // A null flag matches neither branch. Setup needs false and unpublished needs
                    // true, so an account with null flags goes home.
                    if (accountInfo?.isStoreInfoAvailable == false) {
                        startActivity<StoreSetupNewActivity>()
                        showControls()
                    } else if (accountInfo?.isStoreUnpublished == true) {
                        startActivity<StoreUnpublishedNewActivity>()
                        showControls()
                    } else {
                        goToHomePage()
                    }
                }
            })
    }

    /**
     * Exchanges a Facebook token for an account. A new account goes to sign-up with the token. An
     * existing one follows the same setup, unpublished or home routing as loadStoreDetails, but
     * never reveals the controls.
     */
    private fun callServiceLogin(fbToken: String) {
        addTo(RxServiceFactory.shared.facebookSignIn(fbToken)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { showLoading() }
            .subscribeBy(onError = {
                val message = "FB login error -> $it"
                if (AppUtils.shared.isDebug()) {
                    Log.d(LandingNewActivity::class.java.simpleName, message)
                }
                hideLoading()
                showMessageDialog(R.string.TXT_APP_Error_Server)
            }) { (accountInfo, isNewAccount, error) ->
                if (error != null) {
                    hideLoading()

                    error.message?.let { showMessageDialog(it) }
                    // Stops a failed sign-in from reaching onUpdateAccountInfo and the routing
                    // below.
                    return@subscribeBy
                }

                onUpdateAccountInfo(accountInfo)
                if (isNewAccount) {
                    goRegistration(fbToken)
                } else {
                    if (accountInfo?.isStoreInfoAvailable == false) {
                        startActivity<StoreSetupNewActivity>()
                    } else {
                        if (accountInfo?.isStoreUnpublished == true) {
                            startActivity<StoreUnpublishedNewActivity>()
                        } else {
                            goToHomePage()
                        }
                    }
                }
                // Loading is hidden only after navigation has started. On the home path,
                // goToHomePage has already called finish.
                hideLoading()
            })
    }

    private fun loginWithFb() {
        // The manager is created once and reused by later taps, so onActivityResult reaches the
        // same callback manager that login registered with.
        if (!::facebookManager.isInitialized) {
            facebookManager =
                FacebookManager(
                    this,
                    LoginManager.getInstance(),
                    CallbackManager.Factory.create()
                )
        }

        // Shows loading while the Facebook dialog runs. On success the token goes to
        // callServiceLogin, which shows loading again for the backend call.
        addTo(facebookManager
            .login()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { showLoading() }
            .doOnTerminate(this::hideLoading)
            .subscribeBy(
                onError = {
                    hideLoading()
                    showMessageDialog(R.string.TXT_APP_Error_Server)
                },
                onSuccess = { callServiceLogin(it.token) }
            ))
    }

    /**
     * Used when no session can be resumed. It logs out, restores the theme colours and the default
     * logo, replacing any Chinese logo, and reveals the controls that initCommon hid.
     */
    private fun showControls() {
        App.me.logout()
        AppUtils.shared.setStatusBarColor(this, ColorUtils.shared.getThemePrimaryColorIds())
        background.setBackgroundColor(getQueryThemePrimaryColor())
        app_logo.setImageDrawable(getImageDrawable(R.drawable.logo_boutir))
        controlLayout.setHidden(false)
        greenHouse.setHidden(false)
    }

    /**
     * With a token, the sign-up screen receives it under EXTRA_FB_TOKEN. The email button calls
     * this without one.
     */
    private fun goRegistration(fbToken: String? = null) {
        if (fbToken != null) {
            startActivity<SignUpNewActivity>("EXTRA_FB_TOKEN" to fbToken)
        } else {
            startActivity<SignUpNewActivity>()
        }
    }

    /**
     * Forwards deep-link flags from the launching intent to HomeActivity. The three tab flags are
     * exclusive and are checked in the order toInbox, ToOrderListTab, ToFacebookAdPerformance, so
     * if toInbox and ToOrderListTab are both true only toInbox is passed. fromNotification is
     * forwarded on its own together with schedule_id.
     */
    private fun goToHomePage() {
        val intent = Intent(this, HomeActivity::class.java)
        val bundle: Bundle? = this.intent.extras
        var scheduleId = ""
        if (bundle != null) {
            scheduleId = bundle.getString("schedule_id", "")
        }
        if (bundle != null) {
            if (bundle.getBoolean("toInbox", false)) {
                intent.putExtra("toInbox", true)
            } else if (bundle.getBoolean("ToOrderListTab", false)) {
                intent.putExtra("ToOrderListTab", true)
            } else if (bundle.getBoolean("ToFacebookAdPerformance", false)) {
                intent.putExtra("ToFacebookAdPerformance", true)
            }
            if (bundle.getBoolean("fromNotification", false)) {
                intent.putExtra("fromNotification", true)
                intent.putExtra("schedule_id", scheduleId)
            }
        }
        startActivity(intent)
        // Finishing removes the landing screen, so going back from home does not return here.
        finish()
    }
}
