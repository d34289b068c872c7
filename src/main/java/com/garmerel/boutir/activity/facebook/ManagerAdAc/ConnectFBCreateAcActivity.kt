/*
 * Links a Facebook login to the user's ad setup on this screen. The connect button asks the view
 * model for scopes. The view model sends them back through callFBSDKSubject, and FacebookManager
 * logs in with them. A successful login then takes one of two paths, picked by enterPageType: it
 * reconnects FBE or loads business accounts. The view model's loadingStatus drives the spinner for
 * these requests. initCommon must run before initEvent and before any activity result arrives,
 * because both use the lateinit facebookManager.
 */
package com.garmerel.boutir.activity.facebook.ManagerAdAc

import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.Observer
import com.afollestad.materialdialogs.MaterialDialog
import com.facebook.CallbackManager
import com.facebook.login.LoginManager
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.facebook.FBE.FBESettingEnterPageType
import com.garmerel.boutir.activity.facebook.FaceBookAd.CreateFBAdTypeMenuActivity
import com.garmerel.boutir.activity.facebook.FaceBookAd.FacebookAdPerformanceActivity
import com.garmerel.boutir.activity.facebook.ManagerAdAc.viewModels.ConnectFBCreateAcViewModel
import com.garmerel.boutir.activity.facebook.Onboarding.AdOnBoardingActivity
import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import com.garmerel.boutir.activity.promotion.PromotionNewActivityV2
import com.garmerel.boutir.manager.FacebookManager
import com.garmerel.boutir.manager.FinishActivityManager
import com.garmerel.boutir.manager.PreferencesManager
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.widget.theme.ThemeBackgroundTextView
import com.garmerel.boutir.widget.theme.ThemeTextView
import io.reactivex.rxjava3.kotlin.subscribeBy
import org.jetbrains.anko.startActivity
import org.koin.androidx.viewmodel.ext.android.viewModel

class ConnectFBCreateAcActivity : BasicActivity() {
    private val connectFBCreateAdViewModel: ConnectFBCreateAcViewModel by viewModel()
    private lateinit var facebookManager: FacebookManager

    /**
     * A missing extra falls back to homePage's identifier. The string goes to valueOf, which
     * matches constant names, so an extra naming no constant throws.
     */
    private val enterPageType: FBESettingEnterPageType by lazy {
        val type = intent.getStringExtra("ConnectFBCreateAcActivityKey")
            ?: FBESettingEnterPageType.homePage.identifier

        FBESettingEnterPageType.valueOf(type)
    }

    override fun setLayout(): Int? {
        return R.layout.activity_connect_f_b_create_ac
    }

    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)

        // Forwards every result to the manager, which holds the CallbackManager built in
        // initCommon, so the Facebook SDK can deliver the login outcome.
        this.facebookManager.onActivityResult(requestCode, resultCode, data)
    }

    private fun initCommon() {
        this.needBackButton = true
        // view setup
        findViewById<ThemeBackgroundTextView>(R.id.connectFacebookButton)
            .setShapeBackground(floatArrayOf(2f,2f, 2f,2f, 2f,2f, 2f,2f))
        // Init facebook manager
        val loginManager = LoginManager.getInstance()
        val callbackManager = CallbackManager.Factory.create()

        this.facebookManager = FacebookManager(
            this,
            loginManager,
            callbackManager
        )
    }

    private fun initEvent() {
        this.findViewById<ThemeBackgroundTextView>(R.id.connectFacebookButton).setOnShakeProofClickListener {
            // The scopes are not returned here. They arrive asynchronously through the
            // callFBSDKSubject observer below.
            this.connectFBCreateAdViewModel.getFBScope()
        }.apply { this.addTo() }

        /** show loading if need */
        this.connectFBCreateAdViewModel.loadingStatus.observe(this, Observer {
            when(it) {
                is OutputProtocolType.Loading -> {
                    this.showLoading()
                }

                is OutputProtocolType.Failure -> {
                    this.hideLoading()
                    // A failure whose localizedMessage is null hides the spinner but shows no
                    // dialog.
                    it.throwable.localizedMessage?.let { message -> showMessageDialog(message) }
                }

                OutputProtocolType.Success -> {
                    this.hideLoading()
                }
                else -> {}
            }
        })

        // The scope string is comma-separated, so "a,b" becomes the list ["a", "b"] passed to
        // login. The createAdFB and performanceListFB entries only need FBE reconnected with the
        // token. Every other entry loads business accounts, which also needs the user id.
        this.connectFBCreateAdViewModel.callFBSDKSubject.observe(this, Observer { it ->
            this.facebookManager.login(it.split(",")).subscribeBy(
                onError = {
                    it.localizedMessage?.let { message -> showMessageDialog(message) }
                },
                onSuccess = {
                    if(enterPageType == FBESettingEnterPageType.createAdFB
                        || enterPageType == FBESettingEnterPageType.performanceListFB) {
                        this.onReConnectFBE(it.token)
                    }
                    else {
                        this.loadAccountBusiness(it.token, it.userId)
                    }
                }
            )
        })
    }

    private fun onReConnectFBE(fbToken: String) {
        // Each emitted pair carries a non-null second element when the reconnect failed. Only a
        // pair whose second element is null leads on to openCreateFBAd.
        val response = this.connectFBCreateAdViewModel.reConnectFBE(fbToken)

        response
            .subscribeBy(
                onError = {
                    this.hideLoading()
                    it.localizedMessage?.let { message -> showMessageDialog(message) }
                },
                onNext = {
                    if(it.second != null) {
                        // A failure object without a message is ignored silently.
                        it.second?.message?.let { it1 -> showMessageDialog(it1) }
                    }
                    else {
                        this.openCreateFBAd()
                    }
                    this.hideLoading()
                }
            ).apply { addTo() }
    }

    private fun loadAccountBusiness(fbToken: String, fbUserId: String) {
        // Errors come either as a stream error (onError) or inside an emitted item's throwable.
        // Both hide the spinner.
        val response = this.connectFBCreateAdViewModel.loadFBAccountBusiness(fbToken, fbUserId)

        response
            .subscribeBy(
                onError = {
                    this.hideLoading()
                    it.localizedMessage?.let { message -> showMessageDialog(message) }
                },
                onNext = {
                    this.hideLoading()
                    if(it.throwable != null) {
                        showMessageDialog(it.throwable.message)
                    }
                    else {
                        val settingAdAccountModel = it.result
                        // A null model makes the safe-call expression null, which isNullOrEmpty
                        // treats as empty. So the else branch only runs with a non-null model, and
                        // the !! below cannot throw.
                        if(settingAdAccountModel?.businessArray.isNullOrEmpty()) {
                            this.openSettingPermission()
                        }
                        else {
                            // The entry type is forwarded so the next screen knows where the flow
                            // started.
                            this.startActivity<SettingAdAccountActivity>(
                                "SettingAdAccountModelKey" to settingAdAccountModel!!,
                                "SettingAdAccountKey" to this.enterPageType
                            )
                        }
                    }
                }
            ).apply { addTo() }
    }

    private fun openSettingPermission() {
        // "Enter" calls getFBScope again, restarting the whole login flow through
        // callFBSDKSubject. "Later" only closes the dialog.
        val dialog = MaterialDialog.Builder(this)
            .customView(R.layout.dialog_facebook_error_permission, false)
            .build()

        dialog.view.findViewById<ThemeTextView>(R.id.enterButton).setOnClickListener {
            dialog.dismiss()
            this.connectFBCreateAdViewModel.getFBScope()
        }

        dialog.view.findViewById<ThemeTextView>(R.id.laterButton).setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()
    }

    private fun openCreateFBAd() {
        // From the performance list, the flow only asks FinishActivityManager to finish relative
        // to FacebookAdPerformanceActivity. It opens nothing new.
        if(this.enterPageType == FBESettingEnterPageType.performanceListFB) {
            FinishActivityManager.shared.finishTargetAfterActivity(FacebookAdPerformanceActivity::class.java)
        }
        else {
            // When the stored flag reads false, onboarding is shown first. Otherwise the flow goes
            // straight to the ad type menu.
            val isFirstOpenAdOnboarding =
                PreferencesManager.shared.readBooleanData("IsFirstOpenAdOnBoarding")

            FinishActivityManager.shared.finishTargetAfterActivity(PromotionNewActivityV2::class.java)
            if (!isFirstOpenAdOnboarding) {
                // The flag is saved before starting onboarding, so later passes open
                // CreateFBAdTypeMenuActivity instead.
                PreferencesManager.shared.saveDefaultData("IsFirstOpenAdOnBoarding", true)
                this.startActivity<AdOnBoardingActivity>()
            }
            else {
                this.startActivity<CreateFBAdTypeMenuActivity>()
            }
        }
    }
}
