/*
 * Shows the store's Facebook connection state and lets the user connect, upgrade, edit, manage or
 * disconnect it, or re-import products, with SettingFBEViewModel doing the data work. The view
 * model's loadingStatus drives the loading indicator, error dialogs and follow-up navigation,
 * while getFBEData decides which containers are visible. Each browser flow first stores the entry
 * type in ConfigManager.shared.settingFBEType. When the browser callback event arrives, or the
 * screen is created again, that value is moved into newEnterPageType, cleared, and the data is
 * reloaded. A successful reload can then open ConnectFBCreateAcActivity, depending on the entry
 * type and the setup state.
 */
package com.garmerel.boutir.activity.facebook.FBE

import android.annotation.SuppressLint
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.lifecycle.Observer
import com.jakewharton.rxbinding4.appcompat.navigationClicks
import com.jakewharton.rxbinding4.view.clicks
import com.jeremyliao.liveeventbus.LiveEventBus
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.facebook.FaceBookAd.dialog.FBAdRejectedPopupDialog
import com.garmerel.boutir.activity.facebook.ManagerAdAc.ConnectFBCreateAcActivity
import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import com.garmerel.boutir.activity.promotion.PromotionNewActivityV2
import com.garmerel.boutir.activity.store.models.FBEFormViewModel
import com.garmerel.boutir.activity.store.models.FBEInfoModel
import com.garmerel.boutir.activity.store.viewmodels.SettingFBEViewModel
import com.garmerel.boutir.manager.ConfigManager
import com.garmerel.boutir.manager.FinishActivityManager
import com.garmerel.boutir.utils.AppUtils
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.OpenUrlUtils
import com.garmerel.boutir.utils.setHidden
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.widget.RichTextView.RichTextView
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.kotlin.subscribeBy
import kotlinx.android.synthetic.main.activity_setting_f_b_e.*
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast
import org.koin.androidx.viewmodel.ext.android.viewModel

class SettingFBEActivity : BasicActivity() {
    private val settingViewModel: SettingFBEViewModel by viewModel()

    /**
     * Read once from the intent. A missing extra falls back to the homePage identifier, and the
     * string must match an enum constant name, or valueOf throws IllegalArgumentException.
     */
    private val enterPageType by lazy {
        val rawValue = intent.getStringExtra("SettingEnterPageTypeKey")
            ?: FBESettingEnterPageType.homePage.identifier
        FBESettingEnterPageType.valueOf(rawValue)
    }
    /**
     * Entry type checked after a successful reload to decide whether to move on to ad creation. It
     * stays homePage unless a pending value is found in ConfigManager.
     */
    private var newEnterPageType = FBESettingEnterPageType.homePage

    override fun setLayout(): Int? {
        return R.layout.activity_setting_f_b_e
    }

    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }

    /**
     * System back and toolbar navigation both go through confirmBack, so they behave the same.
     */
    override fun onBackPressed() {
        confirmBack()
    }

    private fun initCommon() {
        needBackButton = true

        // The pending value is read and then cleared, so a type left by one browser flow is
        // applied only once.
        val settingFBEType = ConfigManager.shared.settingFBEType
        if (settingFBEType != null) {
            newEnterPageType = settingFBEType
            ConfigManager.shared.settingFBEType = null
        }

        rightItem.text = getString(R.string.TXT_APP_Refresh_Title)

        // set design
        connectFacebookButton.setShapeBackground(floatArrayOf(2f, 2f, 2f, 2f, 2f, 2f, 2f, 2f))
        editFacebookButton.setShapeBackground(floatArrayOf(2f, 2f, 2f, 2f, 2f, 2f, 2f, 2f))
        launchManagementButton.setShapeBackground(floatArrayOf(2f, 2f, 2f, 2f, 2f, 2f, 2f, 2f))

        // reimport description
        val descText = getString(R.string.TXT_HomePage_FBE_Setting_Reimport_Product_Desc)
        // Bolds and colours the first match of the item text inside the description and makes it
        // clickable to trigger a product re-import. activateLink gets the same view that then
        // receives the text.
        val richDesc = RichTextView(this, descText)
            .matchFirst(getString(R.string.TXT_HomePage_FBE_Setting_Reimport_Product_Item))
            .bold()
            .textColor(ColorUtils.shared.getThemePrimaryColorIds())
            .clickable(object : View.OnClickListener {
                override fun onClick(view: View) {
                    settingViewModel.onReImportProduct()
                }
            })
            .activateLink(reimportProductDescView)
        reimportProductDescView.text = richDesc

        // The Boolean payload is ignored. Any callback re-reads the pending entry type before
        // reloading, so the Success branch below sees the type saved when the browser was opened.
        LiveEventBus.get("UpdateFBEWithBrowserCallbackKey", Boolean::class.java)
            .observe(this, object : Observer<Boolean> {
                override fun onChanged(value: Boolean?) {
                    val settingFBEType = ConfigManager.shared.settingFBEType
                    if (settingFBEType != null) {
                        newEnterPageType = settingFBEType
                        ConfigManager.shared.settingFBEType = null
                    }
                    settingViewModel.reload()
                }
            })
    }

    @SuppressLint("CheckResult")
    private fun initEvent() {
        // Errors from the click stream are only logged, and only in debug builds. The stream is
        // not re-subscribed after an error.
        newToolbar.navigationClicks()
            .subscribeBy(
                onError = {
                    if (AppUtils.shared.isDebug()) {
                        Log.i(SettingFBEActivity::class.java.simpleName, "點擊返回按鈕異常 -> ${it}")
                    }
                },
                onNext = { confirmBack() }
            )
            .addTo()

        // The right toolbar item is labelled as refresh and simply reloads the view model data.
        rightItem.setOnShakeProofClickListener {
            settingViewModel.reload()
        }.addTo()

        connectFacebookButton.setOnShakeProofClickListener {
            toConnectFB()
        }.addTo()

        // Nothing opens when the view model has no learn-more URL.
        learnMoreView.clicks()
            .subscribe(object : Consumer<Unit> {
                override fun accept(t: Unit?) {
                    settingViewModel.getLearnMoreUrl()?.also {
                        OpenUrlUtils.shared.openBrowser(url = it)
                    }
                }
            })
            .addTo()

        editFacebookButton.setOnShakeProofClickListener {
            toEditFBE()
        }.addTo()

        launchManagementButton.setOnShakeProofClickListener {
            toManagerFBE()
        }.addTo()

        // Passes an empty link because the disconnect path never opens a URL.
        disconnectButton.setOnShakeProofClickListener {
            openWarningDialog(connectLink = "", isDisconnect = true)
        }.addTo()

        upgradeButton.setOnShakeProofClickListener {
            toUpgradeFBE()
        }.addTo()

        // Failure shows a dialog only when the throwable has a message; otherwise the loader is
        // just hidden. SuccessRefresh is the outcome of a product re-import and only shows a
        // toast.
        settingViewModel.loadingStatus.observe(this, object : Observer<OutputProtocolType> {
            override fun onChanged(loadingType: OutputProtocolType?) {
                if (loadingType is OutputProtocolType.Loading) {
                    showLoading()
                } else if (loadingType is OutputProtocolType.Failure) {
                    hideLoading()
                    loadingType.throwable.message?.let {
                        showMessageDialog(it)
                    }
                } else if (loadingType is OutputProtocolType.Success) {
                    // update fbe status done
                    hideLoading()
                    // For example, a user who entered from createAdFB connects in the browser. The
                    // callback sets newEnterPageType to createAdFB and reloads. On Success, if the
                    // loaded data reports hasBeenSet, ConnectFBCreateAcActivity opens with the
                    // extra "createAdFB".
                    if (newEnterPageType == FBESettingEnterPageType.onBoardingFB ||
                            newEnterPageType == FBESettingEnterPageType.createAdFB ||
                            newEnterPageType == FBESettingEnterPageType.performanceListFB) {
                        val value = settingViewModel.fbeInfoLiveData.value
                        if (value?.getHasBeenSet() == true) {
                            FinishActivityManager.shared.finishTargetAfterActivity(PromotionNewActivityV2::class.java)
                            startActivity<ConnectFBCreateAcActivity>(
                                "ConnectFBCreateAcActivityKey" to newEnterPageType.name
                            )
                        }
                    }
                } else if (loadingType is OutputProtocolType.SuccessRefresh) {
                    hideLoading()
                    toast(R.string.TXT_HomePage_FBE_Setting_Reimport_Product_Success)
                }
            }
        })
        // Each emission re-renders the whole screen through updateUI.
        settingViewModel.getFBEData().observe(this, object : Observer<FBEFormViewModel> {
            override fun onChanged(viewModel: FBEFormViewModel) {
                updateUI(viewModel)
            }
        })
    }

    private fun confirmBack() {
        finish()
    }

    /**
     * Checks run in this order: never set, then needs upgrade, then has been set. Upgrade wins
     * over hasBeenSet, showing the info plus the upgrade action. If none of these match, only
     * buttonActionView is hidden and the other views keep their earlier visibility.
     */
    private fun updateUI(viewModel: FBEFormViewModel) {
        // init status
        buttonActionView.setHidden(true)

        if (viewModel.isNeverSet()) {
            facebookContainerView.setHidden(true)
            connectContainerView.setHidden(false)
            hasBeenSetContainerView.setHidden(true)
        } else {
            if (viewModel.getNeedUpgrade()) {
                facebookContainerView.setHidden(false)
                connectContainerView.setHidden(true)
                hasBeenSetContainerView.setHidden(true)

                setUpFBEInfo(viewModel.fbeInfoModel)

                buttonActionView.setHidden(false)
            } else if (viewModel.getHasBeenSet()) {
                facebookContainerView.setHidden(false)
                connectContainerView.setHidden(true)
                hasBeenSetContainerView.setHidden(false)
                errorContainerView.setHidden(true)
                // The top message is shown only while the state reports an error.
                topMessageContainerView.setHidden(!viewModel.isError())

                setUpFBEInfo(viewModel.fbeInfoModel)

                reimportProductDescView.alpha = 1.0f
                reimportProductDescView.isEnabled = true

                // A disconnected connection shows the error block and leaves only the edit button,
                // so the user can reconnect but not manage or disconnect.
                if (viewModel.isDisconnectFB()) {
                    errorContainerView.setHidden(false)

                    editFacebookButton.setHidden(false)
                    launchManagementButton.setHidden(true)
                    disconnectButton.setHidden(true)
                } else {
                    editFacebookButton.setHidden(false)
                    launchManagementButton.setHidden(false)
                    disconnectButton.setHidden(false)

                    errorContainerView.setHidden(true)
                }
            }
        }
    }

    private fun setUpFBEInfo(fbeInfoModel: FBEInfoModel) {
        facebookPageView.setContentText(fbeInfoModel.fbePageName)
        facebookPageIdView.setContentText(fbeInfoModel.fbePageId)
        facebookPixelView.setContentText(fbeInfoModel.fbPixel)
        // numProduct is shown as its decimal string.
        importProductCountView.setContentText(fbeInfoModel.numProduct.toString())
    }

    /**
     * Stores the intent's entry type, not newEnterPageType, so the callback handler restores the
     * original entry. Does nothing when the login URL is null or empty.
     */
    private fun toConnectFB() {
        val loginUrl = settingViewModel.getLoginUrl()
        if (!loginUrl.isNullOrEmpty()) {
            ConfigManager.shared.settingFBEType = enterPageType
            openEditController(loginUrl)
        }
    }

    /**
     * Same flow as toConnectFB, reusing the login URL for the upgrade.
     */
    private fun toUpgradeFBE() {
        val loginUrl = settingViewModel.getLoginUrl()
        if (!loginUrl.isNullOrEmpty()) {
            ConfigManager.shared.settingFBEType = enterPageType
            openEditController(loginUrl)
        }
    }

    /**
     * Editing reuses the login URL but goes through the warning dialog first.
     */
    private fun toEditFBE() {
        val loginUrl = settingViewModel.getLoginUrl()
        if (!loginUrl.isNullOrEmpty()) {
            openWarningDialog(connectLink = loginUrl, isDisconnect = false)
        }
    }

    /**
     * Does nothing when the manage URL is null or empty.
     */
    private fun toManagerFBE() {
        val manageUrl = settingViewModel.getManageUrl()
        if (!manageUrl.isNullOrEmpty()) {
            openWarningDialog(connectLink = manageUrl, isDisconnect = false)
        }
    }

    /**
     * The warning dialog appears when either the title or the content is non-empty. Disconnect
     * uses a red button with the disconnect title, and confirming removes the FBE info. Any other
     * confirmation stores the entry type and opens connectLink.
     */
    private fun openWarningDialog(connectLink: String, isDisconnect: Boolean = false) {
        var titleStr = settingViewModel.fbeInfoLiveData.value?.fbeInfoModel?.editWarningTitle ?: ""
        var contentStr = settingViewModel.fbeInfoLiveData.value?.fbeInfoModel?.editWarningContent ?: ""
        if (!titleStr.isNullOrEmpty() || !contentStr.isNullOrEmpty()) {
            var btnColor = ColorUtils.shared.getThemePrimaryColorIds()
            var btnTitle = R.string.TXT_Confirm
            if (isDisconnect) {
                btnColor = R.color.holo_red_dark
                btnTitle = R.string.TXT_HomePage_FBE_Disconnect_Button_Title
            }
            FBAdRejectedPopupDialog.createEditFBEWarningDialog(
                context = this,
                title = titleStr,
                content = contentStr,
                okButtonRes = btnColor,
                okButton = btnTitle,
                callBack = {
                    if (isDisconnect) {
                        settingViewModel.onRemoveFBEInfo()
                    } else {
                        ConfigManager.shared.settingFBEType = enterPageType
                        openEditController(connectLink)
                    }
                }
            ).show()
        } else {
            // With no warning text, disconnect still asks for confirmation through a separate
            // dialog, while edit and manage open the link directly.
            if (isDisconnect) {
                openDisconnectDialog()
            } else {
                ConfigManager.shared.settingFBEType = enterPageType
                openEditController(connectLink)
            }
        }
    }

    private fun openEditController(url: String) {
        // Hands the URL to OpenUrlUtils. The result comes back through the browser callback event
        // observed in initCommon.
        OpenUrlUtils.shared.openBrowser(url)
    }

    /**
     * Removal only happens from this dialog's callback, never directly from the button.
     */
    private fun openDisconnectDialog() {
        FBAdRejectedPopupDialog.createDisconnectFB(this) {
            settingViewModel.onRemoveFBEInfo()
        }.show()
    }
}
