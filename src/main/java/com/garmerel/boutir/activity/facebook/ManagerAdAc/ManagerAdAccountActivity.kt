/*
 * Shows the Facebook ad account details (page, pixel and catalog) linked to the app and, depending
 * on how the screen was entered, lets the user go on to ad creation. The entry type, read from the
 * launching intent, decides whether the creation buttons appear and whether target-audience data
 * is downloaded before moving on. Account details come from a shared stream on the app object and
 * refill the six info rows each time it emits. The back arrow, the system back key, the later
 * button and every path into ad creation all call FinishActivityManager with
 * PromotionNewActivityV2 as the target.
 */
package com.garmerel.boutir.activity.facebook.ManagerAdAc

import android.os.Bundle
import android.util.Log
import android.view.View
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.facebook.FBE.FBESettingEnterPageType
import com.garmerel.boutir.activity.facebook.FaceBookAd.CreateFBAdTypeMenuActivity
import com.garmerel.boutir.activity.facebook.Onboarding.AdOnBoardingActivity
import com.garmerel.boutir.activity.promotion.PromotionNewActivityV2
import com.garmerel.boutir.app.App
import com.garmerel.boutir.manager.FinishActivityManager
import com.garmerel.boutir.manager.PreferencesManager
import com.garmerel.boutir.manager.rx.RxServiceFactory
import com.garmerel.boutir.manager.rx.getFBTargetAudience
import com.garmerel.boutir.utils.AppUtils
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.widget.NToolbar
import com.garmerel.boutir.widget.custom.InfoTwoLineTextView
import com.garmerel.boutir.widget.theme.ThemeTextView
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.kotlin.subscribeBy
import io.reactivex.rxjava3.schedulers.Schedulers
import org.jetbrains.anko.startActivity

class ManagerAdAccountActivity: BasicActivity() {

    /**
     * Parsed once, on first use. valueOf matches enum constant names, so the extra must hold a
     * constant's name or valueOf throws; without the extra, the manager identifier is used.
     */
    private val enterPageType: FBESettingEnterPageType by lazy {
        FBESettingEnterPageType.valueOf(intent.getStringExtra("AdAccountEnterTypeKey") ?: FBESettingEnterPageType.manager.identifier)
    }

    override fun setLayout(): Int? {
        return R.layout.activity_manager_ad_account
    }

    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }

    /**
     * Does not call super, so the system back key does the same as the toolbar back arrow.
     */
    override fun onBackPressed() {
        confirmBack()
    }

    private fun initCommon() {
        // Errors are only logged, and only in debug builds. An emission whose value or adAccount
        // is null leaves the rows unchanged.
        App.me.rxAdAccountInfo.subscribeBy(
            onError = {
                val message = "讀取Ad Account 信息錯誤 -> $it"
                if (AppUtils.shared.isDebug()) {
                    Log.i(ManagerAdAccountActivity::class.java.simpleName, message)
                }
            },
            onNext = {
                it.value?.adAccount?.let { model ->
                    findViewById<InfoTwoLineTextView>(R.id.facebookPageIdView).setContentText(model.pageId)
                    findViewById<InfoTwoLineTextView>(R.id.facebookPageView).setContentText(model.pageName)
                    findViewById<InfoTwoLineTextView>(R.id.facebookPixelIdView).setContentText(model.pixelId)
                    findViewById<InfoTwoLineTextView>(R.id.facebookPixelView).setContentText(model.pixelName)
                    findViewById<InfoTwoLineTextView>(R.id.facebookCatalogIdView).setContentText(model.catalogId)
                    findViewById<InfoTwoLineTextView>(R.id.facebookCatalogView).setContentText(model.catalogName)
                }
            }
        ).addTo()

        // In manager mode the screen is view-only, so both buttons are hidden; any other entry
        // type shows them and sets the creating button's title.
        if (enterPageType == FBESettingEnterPageType.manager) {
            findViewById<ThemeTextView>(R.id.creatingAdButton).visibility = View.GONE
            findViewById<ThemeTextView>(R.id.createAdLaterButton).visibility = View.GONE
        } else {
            findViewById<ThemeTextView>(R.id.creatingAdButton).text = getString(R.string.TXT_Facebook_Connect_Account_Creating_Ad_Title)
            findViewById<ThemeTextView>(R.id.creatingAdButton).visibility = View.VISIBLE
            findViewById<ThemeTextView>(R.id.createAdLaterButton).visibility = View.VISIBLE
        }
    }

    private fun initEvent() {
        findViewById<NToolbar>(R.id.toolbar).leftIconView.setOnShakeProofClickListener {
            confirmBack()
        }.addTo()

        findViewById<ThemeTextView>(R.id.creatingAdButton).setOnShakeProofClickListener {
            checkDownloadData()
        }.addTo()

        findViewById<ThemeTextView>(R.id.createAdLaterButton).setOnShakeProofClickListener {
            FinishActivityManager.shared.finishTargetAfterActivity(PromotionNewActivityV2::class.java)
        }.addTo()
    }

    /**
     * Only the onBoardingFB entry fetches target-audience data before opening ad creation; every
     * other entry opens it at once.
     */
    private fun checkDownloadData() {
        if (enterPageType == FBESettingEnterPageType.onBoardingFB) {
            // The request runs on the IO scheduler, and its results come back on the main thread
            // so the loading UI and dialogs can be touched.
            RxServiceFactory.shared.getFBTargetAudience()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    showLoading()
                }.subscribeBy(
                    onError = {
                        hideLoading()

                        val logMessage = "下載存儲數據失敗 -> ${it.message}"
                        if (AppUtils.shared.isDebug()) {
                            Log.i(ManagerAdAccountActivity::class.java.simpleName, logMessage)
                        }
                        showMessageDialog(it.message ?: return@subscribeBy)
                    },
                    onNext = {
                        hideLoading()

                        val logMessage = "下載存儲數據完成 -> ${it.throwable?.message ?: "success"}"
                        if (AppUtils.shared.isDebug()) {
                            Log.i(ManagerAdAccountActivity::class.java.simpleName, logMessage)
                        }
                        openCreateFBAd()
                    }
                )
            .addTo()
        } else {
            openCreateFBAd()
        }
    }

    private fun openCreateFBAd() {
        val isOpenedFirstTime = PreferencesManager.shared.readBooleanData("IsFirstOpenAdOnBoarding")

        // Called before the next screen is started.
        FinishActivityManager.shared.finishTargetAfterActivity(PromotionNewActivityV2::class.java)
        if (!isOpenedFirstTime) {
            PreferencesManager.shared.saveDefaultData("IsFirstOpenAdOnBoarding", true)

            startActivity<AdOnBoardingActivity>()
        } else {
            startActivity<CreateFBAdTypeMenuActivity>()
        }
    }

    private fun confirmBack() {
        FinishActivityManager.shared.finishTargetAfterActivity(PromotionNewActivityV2::class.java)
    }
}
