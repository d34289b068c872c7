/*
 * Shows the details and performance figures of one Facebook ad, chosen by the "adKey" intent
 * extra, and lets the user duplicate, edit, extend, stop or delete it. At startup the key is read
 * and details are fetched through DataRepository and bound into the views; a LiveEventBus flag can
 * trigger a reload. Edit and duplicate both go through getAdAllProducts, which either asks the
 * view model for the ad's products or reuses them once loaded. The view model's observer then
 * calls goSetAdContent, which fills the scoped FacebookAdCreateRepository and opens the creation
 * screen. Stopping refetches the details, while deleting leaves the screen.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd

import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import androidx.lifecycle.Observer
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.jeremyliao.liveeventbus.LiveEventBus
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.facebook.FaceBookAd.dialog.FBAdActionPopupDialog
import com.garmerel.boutir.activity.facebook.FaceBookAd.dialog.FBAdRejectedPopupDialog
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.BudgetModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.repository.deleteFacebookAd
import com.garmerel.boutir.activity.facebook.FaceBookAd.repository.getFacebookAdDetails
import com.garmerel.boutir.activity.facebook.FaceBookAd.repository.stopFacebookAd
import com.garmerel.boutir.activity.facebook.FaceBookAd.tools.EditSettingAdType
import com.garmerel.boutir.activity.facebook.FaceBookAd.tools.FacebookAdCreateRepository
import com.garmerel.boutir.activity.facebook.FaceBookAd.viewModels.creation.ApPerformanceDetailViewModel
import com.garmerel.boutir.activity.google.SettingBudgetDurationActivity
import com.garmerel.boutir.activity.google.viewModels.SettingBudgetDurationType
import com.garmerel.boutir.activity.promotion.Models.ViewCampaignType
import com.garmerel.boutir.app.App
import com.garmerel.boutir.di.DataModuleScope.createFBAdScopeSection
import com.garmerel.boutir.manager.ApiResult
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.model.BudgetDurationModel
import com.garmerel.boutir.model.FacebookAdCampaignModel
import com.garmerel.boutir.utils.AppUtils
import com.garmerel.boutir.utils.ImageUtils
import com.garmerel.boutir.utils.differentDay
import com.garmerel.boutir.utils.bigDecimalInt
import com.garmerel.boutir.utils.dateZeroTime
import com.garmerel.boutir.utils.getFormattedPrice
import com.garmerel.boutir.utils.toFormatString
import com.garmerel.boutir.utils.getToday
import com.garmerel.boutir.utils.inject
import com.garmerel.boutir.utils.setHidden
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import kotlin.LazyThreadSafetyMode
import kotlinx.android.synthetic.main.activity_facebook_ad_detail.*
import kotlinx.android.synthetic.main.bottom_sheet_facebook_action.view.*
import org.jetbrains.anko.startActivity
import org.koin.androidx.scope.bindScope
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.qualifier.named
import org.koin.java.KoinJavaComponent

class AdPerformanceDetailActivity : BasicActivity() {
    /**
     * The scope is fetched or created by the section id, so screens asking for the same id share
     * one FacebookAdCreateRepository; bindScope in initCommon ties the scope's closing to this
     * activity's lifecycle.
     */
    private val scope = KoinJavaComponent.getKoin().getOrCreateScope(
        createFBAdScopeSection.sectionId,
        named(createFBAdScopeSection.scopeName)
    )
    /**
     * Built on first use without synchronisation; that first use is the observer registration in
     * initEvent.
     */
    private val apPerformanceDetailViewModel: ApPerformanceDetailViewModel by lazy(LazyThreadSafetyMode.NONE) {
        getViewModel<ApPerformanceDetailViewModel>()
    }

    /**
     * Holds the ad form state that goSetAdContent fills just before CreateFacebookAdDetailActivity
     * starts, so the next screen reads it from the shared scope rather than from intent extras.
     */
    private val createAdProtocol: FacebookAdCreateRepository by lazy<FacebookAdCreateRepository> {
        scope.getScope(createFBAdScopeSection.sectionId).get<FacebookAdCreateRepository>()
    }

    /**
     * Stays null until the first successful fetch; every click handler reads it through ?. so taps
     * before then do nothing.
     */
    var adDetailResult: FacebookAdCampaignModel? = null
    /**
     * Becomes true only after the view model returns products successfully, so later edit or
     * duplicate taps skip the request and reuse the creative items already stored.
     */
    var isLoadAllProducts = false

    private var adKey = ""

    override fun setLayout(): Int? {
        return R.layout.activity_facebook_ad_detail
    }

    /**
     * initCommon runs first so the scope is bound and the fetch started before initEvent registers
     * the listeners and the view model observer.
     */
    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }

    private fun initCommon() {
        bindScope(scope)
        needBackButton = true
        rightItem.text = getString(R.string.TXT_Facebook_Ads_Duplicate_Ad_Title)
        adKey = intent.getStringExtra("adKey") ?: ""
        // With no key the method returns before fetching and before subscribing to reloads, though
        // initEvent still runs and leaves every button a no-op.
        if (adKey.isEmpty()) return
        getDetailsData(adKey)

        LiveEventBus.get(
            "IsReloadAdPerformanceDetailKey",
            Boolean::class.java
        )
            .observe(this, Observer<Boolean> {
                // Any true posted on this key while the activity is observing refetches the
                // details; false is ignored.
                if (it) getDetailsData(adKey)
            })
    }

    private fun initEvent() {

        rightItem.setOnShakeProofClickListener { openDuplicateAdDialog() }.addTo()

        seeAdButtonContainer.setOnShakeProofClickListener {
            adDetailResult?.ad?.previewShareableLink?.let { link ->
                startActivity<PreviewAdWebActivity>("url" to link)
            }
        }.addTo()

        clickForDetailsButton.setOnShakeProofClickListener {
            adDetailResult?.ad?.adReviewFeedback?.let {
                // A content change is offered only while the ad is not finished; for a finished ad
                // the dialog shows just an OK button and its callback does nothing.
                val isEnableToChangeAdContent = adDetailResult?.adTimeType != ViewCampaignType.finished
                FBAdRejectedPopupDialog.create(
                    context = this,
                    titleRes = R.string.TXT_Facebook_Ad_Against_Rules,
                    reviewContent = it,
                    okButtonRes = if (isEnableToChangeAdContent) R.string.TXT_Facebook_Ad_Change_Ad_Content else R.string.TXT_APP_Ok,
                    showOtherButton = isEnableToChangeAdContent,
                    callBack = {
                        if (isEnableToChangeAdContent) {
                            toEditAdContent()
                        }
                    }
                ).show()
            }
        }.addTo()

        extendAdButton.setOnShakeProofClickListener {
            adDetailResult?.apply {
                // The model carries the current budget and start and end times so the budget
                // screen starts from them; inside this apply a bare adKey means BudgetModel's own
                // field, so the outer key is reached through the activity qualifier.
                val budgetModel = BudgetModel().apply {
                    budget = campaign.budget
                    startDatetime = startTime
                    endDatetime = endTime
                    adKey = this@AdPerformanceDetailActivity.adDetailResult?.key
                }
                val extendItem = SettingBudgetDurationType.fb(BudgetDurationModel.defaultFBAdBudgetDuration())
                startActivity<SettingBudgetDurationActivity>(
                    "EditBudgetKey" to budgetModel,
                    "SettingBudgetDurationTypeKey" to extendItem
                )
            }
        }.addTo()

        stopAdButton.setOnShakeProofClickListener {

            // The stop request runs only from the dialog's OK callback; cancelling just closes the
            // dialog.
            FBAdActionPopupDialog.create(
                context = this,
                titleRes = R.string.TXT_Facebook_Stop_Ad_Popup_Title,
                descriptionRes = R.string.TXT_Facebook_Stop_Ad_Popup_Desc,
                okButtonRes = R.string.TXT_Facebook_Ad_Detail_Stop_Ad,
                otherButtonRes = R.string.TXT_APP_Cancel,
                okButtonColorRes = R.drawable.btn_red_small_circle,
            ) {
                stopAd()
            }.show()
        }.addTo()

        deleteAdButton.setOnShakeProofClickListener {

            FBAdActionPopupDialog.create(
                context = this,
                titleRes = R.string.TXT_Facebook_Delete_Ad_Popup_Title,
                descriptionRes = R.string.TXT_Facebook_Delete_Ad_Popup_Desc,
                okButtonRes = R.string.TXT_Facebook_Ad_Detail_Delete_Ad,
                otherButtonRes = R.string.TXT_APP_Cancel,
                okButtonColorRes = R.drawable.btn_red_small_circle,
            ) {
                deleteAd()
            }.show()

        }.addTo()

        editAdButton.setOnShakeProofClickListener { getAdAllProducts(EditSettingAdType.performance) }.addTo()

        // On Error the content screen still opens, with the creative items as they were, and
        // isLoadAllProducts stays false so the next tap asks again.
        apPerformanceDetailViewModel.creativeItemModelSubject.observe(this, androidx.lifecycle.Observer {
            when (it) {
                is ApiResult.Loading -> {
                    showLoading()
                }
                is ApiResult.Error -> {
                    hideLoading()
                    goSetAdContent()
                }
                is ApiResult.Success -> {
                    hideLoading()
                    isLoadAllProducts = true
                    // Replaces the cached creative items with the full product list the view model
                    // loaded.
                    adDetailResult?.creative?.items = it.result
                    goSetAdContent()
                }
                else -> {}
            }
        })
    }

    internal fun toEditAdContent() {
        if (adDetailResult == null) return
        getAdAllProducts(EditSettingAdType.performance)
    }

    private fun getDetailsData(adKey: String) {
        showLoading()
        // The throwable and the result are checked separately: a failure shows its message, a
        // success replaces adDetailResult, rebinds the views and refreshes the top banner.
        DataRepository.shared.getFacebookAdDetails(adKey) { result ->
            hideLoading()
            result.throwable?.let {
                showMessageDialog(it.message)
            }
            result.result?.let {
                adDetailResult = it

                bindData(adDetailResult!!)
                setTopMessage()

                // Called after each successful load, including reloads after a stop or an
                // event-bus signal.
                App.me.onUpdateAdInfo()
            }
        }
    }

    internal fun stopAd() {
        showLoading()
        // Uses the key from the intent, then refetches on success so the status and buttons
        // reflect the stopped ad.
        DataRepository.shared.stopFacebookAd(adKey) { result ->
            hideLoading()
            result.throwable?.let {
                showMessageDialog(it.message)
            }
            result.result?.let {
                val logMessage = "stopAd result -> $result"
                if (AppUtils.shared.isDebug()) {
                    Log.i(AdPerformanceDetailActivity::class.java.simpleName, logMessage)
                }
                getDetailsData(adKey)
            }
        }
    }

    internal fun deleteAd() {
        showLoading()
        DataRepository.shared.deleteFacebookAd(adKey) { result ->
            hideLoading()
            result.throwable?.let {
                showMessageDialog(it.message)
            }
            result.result?.let {
                val logMessage = "deleteAd result -> $result"
                if (AppUtils.shared.isDebug()) {
                    Log.i(AdPerformanceDetailActivity::class.java.simpleName, logMessage)
                }
                // After a successful delete the screen closes, since there is no ad left to show.
                onBackPressed()
            }
        }
    }

    private fun bindData(data: FacebookAdCampaignModel) {
        adName.text = data.name
        startDate.text = data.startTime.toFormatString
        // total days
        if (data.displayedStatus?.text == "pending" || data.endTime == -1L) {
            daysTotal.setVisibility(View.INVISIBLE)
        } else {
            val total = data.endTime.differentDay(data.startTime).bigDecimalInt

            daysTotal.text = getString(R.string.TXT_Facebook_Ad_Detail_Days_Total).inject(hashMapOf("total" to "$total"))
        }

        // end
        this.endDate.text = if (data.endTime == -1L) {
            " - "
        } else {
            data.endTime.toFormatString
        }
        // Day left
        if (data.endTime > 0 && data.adTimeType == ViewCampaignType.ongoing) {
            val left = data.endTime.differentDay(getToday().dateZeroTime).toInt()
            if (left <= 0) {
                daysLeft.text = ""
            } else {
                daysLeft.text = getString(R.string.TXT_Facebook_Ad_Detail_Day_Left).inject(hashMapOf("day" to "$left"))
            }
        } else daysLeft.text = ""

        status.text = data.displayedStatus?.text

        if (data.displayedStatus?.longText.isNullOrEmpty()) {
            message.visibility = View.GONE
        }

        message.text = data.displayedStatus?.longText

        // The review-feedback button shows only when feedback exists and the user may edit the ad.
        if (data.ad?.adReviewFeedback.isNullOrEmpty()) {
            clickForDetailsButton.setHidden(true)
        } else {
            clickForDetailsButton.setHidden(!data.isEditableByUser)
        }

        // Scheduled ads fill no insight figures and offer only delete, when editable, and edit,
        // unless rejected; stop and extend stay hidden.
        if (data.adTimeType == ViewCampaignType.scheduled) {
            deleteAdButton.setHidden(!data.isEditableByUser)
            stopAdButton.setHidden(true)
            extendAdButton.setHidden(true)
            editAdButton.setHidden(data.isRejected())
        } else {
            purchaseAmount.text = "$" + data.ad?.insight?.conversionValues?.getFormattedPrice()
            roas.text = data.ad?.insight?.roas?.getFormattedPrice()
            cost.text = "$" + data.ad?.insight?.spend?.getFormattedPrice()
            impression.text = "${data.ad?.insight?.impressions}"
            // CPM and the per-view and per-purchase costs fall back to "-" when their values are
            // null.
            cpmDollar.text = getString(R.string.TXT_Facebook_Ad_Detail_Cpm).inject(
                hashMapOf(
                    "dollar" to (data.ad?.insight?.cpm?.getFormattedPrice() ?: "-"),
                )
            )
            frequency.text = data.ad?.insight?.frequency?.getFormattedPrice()
            linkClick.text = "${data.ad?.insight?.inlineLinkClicks}"
            // Content views show the same inline link click count as the link click field.
            contentView.text = "${data.ad?.insight?.inlineLinkClicks}"
            dollarPerView.text =
                getString(R.string.TXT_Facebook_Ad_Detail_Dollor_Per_View).inject(
                    hashMapOf(
                        "dollar" to ((data.ad?.insight?.costPerConversion?.getFormattedPrice()) ?: "-"),
                    )
                )
            purchase.text = "${data.ad?.insight?.conversions}"
            dollarPerPurchase.text =
                getString(R.string.TXT_Facebook_Ad_Detail_Dollor_Per_Purchase).inject(
                    hashMapOf(
                        "dollar" to ((data.ad?.insight?.costPerConversion?.getFormattedPrice()) ?: "-"),
                    )
                )

            // A finished ad offers only extend, when editable; an ongoing one offers stop, when
            // editable, and edit unless rejected. Any other time type leaves the buttons as they
            // were.
            if (data.adTimeType == ViewCampaignType.finished) {
                extendAdButton.setHidden(!data.isEditableByUser)
                stopAdButton.setHidden(true)
                deleteAdButton.setHidden(true)
                editAdButton.setHidden(true)
            } else if (data.adTimeType == ViewCampaignType.ongoing) {
                stopAdButton.setHidden(!data.isEditableByUser)
                extendAdButton.setHidden(true)
                deleteAdButton.setHidden(true)
                editAdButton.setHidden(data.isRejected())
            }
        }
    }

    private fun setTopMessage() {
        // The banner appears only for ongoing ads that carry a message; colours go through
        // Color.parseColor, which throws IllegalArgumentException on a string it cannot read.
        if (adDetailResult?.adTimeType == ViewCampaignType.ongoing) {
            adDetailResult?.message?.let { message ->
                topMessageContainer.visibility = View.VISIBLE
                topMessageContainer.setBackgroundColor(Color.parseColor(message.backgroundColor.toString()))
                if (message.iconUrl.isNotEmpty()) {
                    ImageUtils.load(message.iconUrl, messageIcon, ImageUtils.ImageType.raw, true)
                } else {
                    // With no icon URL the icon view is removed and only the text shows.
                    messageIcon.visibility = View.GONE
                }
                messageText.text = message.text
                messageText.setTextColor(Color.parseColor(message.color.toString()))
            }
        } else {
            topMessageContainer.visibility = View.GONE
        }
    }

    /**
     * Builds a bottom sheet whose duplicate action starts the creation path, as opposed to the
     * performance path the edit button takes.
     */
    private fun openDuplicateAdDialog() {

        val bottomSheetDialog = BottomSheetDialog(this)
        val sheetView = LayoutInflater.from(this).inflate(R.layout.bottom_sheet_facebook_action, null, false)

        sheetView.duplicateView.visibility = View.VISIBLE
        sheetView.duplicateView.setOnClickListener {
            getAdAllProducts(EditSettingAdType.creation)
            bottomSheetDialog.dismiss()
        }

        sheetView.cancelView.setOnClickListener { bottomSheetDialog.dismiss() }
        bottomSheetDialog.setContentView(sheetView)
        bottomSheetDialog.show()
    }

    internal fun getAdAllProducts(settingAdType: EditSettingAdType) {
        // Stored on the view model so the observer's later call to goSetAdContent reads the same
        // type that was requested here.
        apPerformanceDetailViewModel.settingAdType = settingAdType
        if (!isLoadAllProducts) {
            adDetailResult?.key?.let { apPerformanceDetailViewModel.getFacebookAdAllProducts(it) }
        } else {
            goSetAdContent()
        }
    }

    private fun goSetAdContent() {
        adDetailResult?.let {
            createAdProtocol.initCreateAdFormAdDetail(it, apPerformanceDetailViewModel.settingAdType)
            // Creation sets isEditItemProduct true and isHiddenEditProduct false; performance
            // gives the reverse, so duplicating allows product edits and editing hides them.
            createAdProtocol.isEditItemProduct = apPerformanceDetailViewModel.settingAdType == EditSettingAdType.creation
            createAdProtocol.isHiddenEditProduct = apPerformanceDetailViewModel.settingAdType != EditSettingAdType.creation
            startActivity<CreateFacebookAdDetailActivity>()
        }
    }
}
