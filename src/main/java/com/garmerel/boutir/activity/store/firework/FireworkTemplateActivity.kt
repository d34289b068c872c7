/*
 * Drives a settings screen for a Firework connection: a show toggle, channel and layout pickers,
 * an email field, video management and unlinking. The activity observes several view-model
 * LiveData streams, each of which hides or shows a loading state and either shows an error message
 * or fills in the UI. User edits go into the view model, and `isNeedToSave` controls whether the
 * save item is enabled. Both the toolbar and the system back button go through `confirmBack`.
 * Saving always runs `onVerifyData` before `onSaveChange`.
 */
package com.garmerel.boutir.activity.store.firework

import android.os.Bundle
import android.util.Log
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.LifecycleOwner
import com.jakewharton.rxbinding4.appcompat.navigationClicks
import com.jeremyliao.liveeventbus.LiveEventBus
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.HomeActivity
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.store.deliveryPayment.widget.DeliverySelectAreaBottomSheet
import com.garmerel.boutir.activity.store.refreshLocalHomePageKey
import com.garmerel.boutir.activity.store.viewmodels.FireworkTemplateViewModel
import com.garmerel.boutir.manager.ApiResult
import com.garmerel.boutir.manager.FinishActivityManager
import com.garmerel.boutir.utils.AppUtils
import com.garmerel.boutir.utils.BTThrowable
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.utils.showConfirmDialog
import io.reactivex.rxjava3.kotlin.subscribeBy
import kotlinx.android.synthetic.main.activity_friework_change_template.*
import org.jetbrains.anko.startActivity
import org.koin.androidx.viewmodel.ext.android.viewModel

class FireworkTemplateActivity : BasicActivity() {

    val viewModel by viewModel<FireworkTemplateViewModel>()

    /**
     * The same key is passed to `ManageVideosActivity` and observed in `initCommon`, so a true
     * posted on it here triggers a reload.
     */
    private val upToRefreshPageKey = "UpToRefreshPageKey"

    override fun setLayout(): Int? {
        return R.layout.activity_friework_change_template
    }

    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }

    /**
     * Sends the system back button through the same unsaved-changes check as the toolbar
     * navigation icon.
     */
    override fun onBackPressed() {
        confirmBack()
    }

    private fun initCommon() {

        needBackButton = true
        changeChanelListView.isHiddenSubTitle = true
        changeTemplateListView.isHiddenSubTitle = true

        changeChanelListView.getTitleView().maxLines = 1
        changeTemplateListView.getTitleView().maxLines = 1
        emailView.setTitleSize(12)
        emailView.setContentSize(16)

        // The save item is enabled at full opacity only while there are unsaved changes; otherwise
        // it is dimmed to 0.25 alpha.
        viewModel.isNeedToSave.observe(this as LifecycleOwner) {
            rightItem.isEnabled = it
            rightItem.alpha = if (it) 1.0F else 0.25F
        }

        viewModel.getFormModelData().observe(this as LifecycleOwner) {

            if (it is ApiResult.Loading) {
                hideKB()
                showLoading()
            } else if (it is ApiResult.Error) {
                hideLoading()
                // Error code 440 gets its own dialog, which either opens `FireWorkSetupActivity`
                // or just closes this screen. The `return` skips the generic error message below.
                if (it.throwable is BTThrowable && it.throwable.errorCode == 440) {
                    showConfirmDialog("",
                        it.throwable.message,
                        R.string.TXT_HomePage_FireWork_Connect_Title
                    ) { isYes ->
                        if (isYes) {
                            startActivity<FireWorkSetupActivity>()
                            finish()
                        } else {
                            finish()
                        }

                    }
                    return@observe
                }
                it.throwable.message?.let { message ->
                    showMessageDialog(message)
                }
            } else if (it is ApiResult.Success) {
                hideLoading()
                // A null selected channel or layout leaves that row's title null.
                showStoreFontToggle.setChecked(it.result.isActive)
                changeChanelListView.title = it.result.selectedChannel?.displayName
                changeTemplateListView.title = it.result.selectedLayout?.displayName
                emailView.setContentText(it.result.email)

                //refresh home page
                LiveEventBus.get(refreshLocalHomePageKey, Boolean::class.java).post(true)
            }
        }

        viewModel.showChangeState.observe(this as LifecycleOwner) {

            if (it) {
                showMessageDialog(R.string.TXT_ITEM_Added_Title)
            }

        }

        viewModel.autoLoginPortalUrlLiveData.observe(this as LifecycleOwner) {

            if (it is ApiResult.Loading) {
                hideKB()
                showLoading()
            } else if (it is ApiResult.Error) {
                hideLoading()
                it.throwable.message?.let { message ->
                    showMessageDialog(message)
                }
            } else if (it is ApiResult.Success) {
                hideLoading()
                // An empty URL hides the loading state but does not navigate.
                if (it.result.isNotEmpty()) {
                    startActivity<ManageVideosActivity>(
                        "ManagerFireworkVideoURL" to it.result,
                        "UpToRefreshPageKey" to upToRefreshPageKey,
                    )
                }
            }
        }

        viewModel.unLinkLiveData.observe(this as LifecycleOwner) {

            if (it is ApiResult.Loading) {
                hideKB()
                showLoading()
            } else if (it is ApiResult.Error) {
                hideLoading()
                it.throwable.message?.let { message ->
                    showMessageDialog(message)
                }
            } else if (it is ApiResult.Success) {
                hideLoading()

                //refresh home page
                LiveEventBus.get(refreshLocalHomePageKey, Boolean::class.java).post(true)

                // After a successful unlink, the home page is told to refresh and
                // `FinishActivityManager` is called with `HomeActivity` as its target.
                FinishActivityManager.shared.finishTargetAfterActivity(HomeActivity::class.java)
            }
        }

        // Only a posted value of true reloads the data; false is ignored.
        LiveEventBus.get(upToRefreshPageKey, Boolean::class.java).observe(this) {
            if (it) {
                viewModel.onReloadData()
            }
        }
    }

    private fun initEvent() {

        // Errors from the navigation click stream are only logged, and only in debug builds.
        newToolbar.navigationClicks()
            .subscribeBy({
                if (AppUtils.shared.isDebug()) {
                    Log.i(FireworkTemplateActivity::class.java.simpleName, "監聽返回按鈕時間異常 -> $it")
                }
            }) {
                confirmBack()
            }.addTo()

        // `CompoundButton` toggles itself before calling its click listener, so `isChecked` read
        // here is already the new state sent to the view model.
        showStoreFontToggle.findViewById<SwitchCompat>(R.id.toggleView)
            .setOnClickListener {
                val isChecked = showStoreFontToggle.findViewById<SwitchCompat>(R.id.toggleView).isChecked
                viewModel.updateShowState(isChecked)
            }

        changeChanelListView.setOnShakeProofClickListener {
            // The channel and layout pickers both pass the chosen item's `obj` into the same
            // `updateChangeData` method.
            DeliverySelectAreaBottomSheet().create(this, viewModel.getChannelActionItems()) {
                viewModel.updateChangeData(it.obj)
            }
        }.addTo()

        changeTemplateListView.setOnShakeProofClickListener {
            DeliverySelectAreaBottomSheet().create(this, viewModel.getLayoutActionItems()) {
                viewModel.updateChangeData(it.obj)
            }
        }.addTo()

        // If `onVerifyData` throws, `onSaveChange` is skipped and the validation message is shown
        // instead.
        rightItem.setOnShakeProofClickListener {
            try {
                onVerifyData()
                viewModel.onSaveChange()
            } catch (throwable: BTThrowable) {
                showMessageDialog(throwable.message)
            }
        }.addTo()

        manageVideoButton.setOnShakeProofClickListener {
            viewModel.queryFireworkAutoLoginUrl()
        }.addTo()

        disconnectButton.setOnShakeProofClickListener {
            showConfirmDialog("", getString(R.string.TXT_HomePage_FireWork_Confirm_Disconnect_Account_Title)){
                if(it){
                    viewModel.unLinkFirework()
                }
            }
        }.addTo()
    }

    private fun confirmBack() {
        // A null value counts as no unsaved changes, so the screen finishes right away. If the
        // user declines to save, the callback does nothing.
        if (viewModel.isNeedToSave.value == true) {
            showConfirmDialog(getString(R.string.TXT_STORE_Save_Before_Back), true) { save ->
                if (save) {
                    try {
                        onVerifyData()
                        viewModel.onSaveChange()
                    } catch (throwable: BTThrowable) {
                        showMessageDialog(throwable.message)
                    }
                }
            }
        } else {
            finish()
        }
    }

    /**
     * When `getTemplateSaveData` returns null, nothing is checked and validation passes. Channel
     * is checked before layout, so only the first missing selection is reported. For example, with
     * both missing, only the channel message appears.
     */
    private fun onVerifyData() {
        viewModel.getTemplateSaveData()?.let {
            if (it.selectedChannel == null) {
                throw BTThrowable(getString(R.string.TXT_HomePage_FireWork_Select_Channel_Checking))
            } else if (it.selectedLayout == null) {
                throw BTThrowable(getString(R.string.TXT_HomePage_FireWork_Select_Layout_Checking))
            }
        }
    }

}
