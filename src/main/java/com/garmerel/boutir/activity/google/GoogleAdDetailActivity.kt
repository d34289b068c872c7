/*
 * Shows the detail screen for one ad, identified by a key from the launching intent that Koin
 * passes into GoogleAdDetailViewModel. The view model's LiveData streams drive everything on
 * screen: the detail stream fills dates, status and metrics through bindData, and the loading,
 * stop and remove streams toggle the spinner and show error dialogs. Stop, delete, export and
 * change-content actions each go through a confirmation dialog before calling the view model. Edit
 * and extend screens get reloadAdDetailKey as their result channel, and a true posted there
 * reloads the detail. When the screen closes, a refresh flag and the latest model are posted on
 * the list screen's LiveEventBus key.
 */
package com.garmerel.boutir.activity.google

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatImageButton
import androidx.lifecycle.Observer

import com.jeremyliao.liveeventbus.LiveEventBus
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.facebook.FaceBookAd.PreviewAdWebActivity
import com.garmerel.boutir.activity.facebook.FaceBookAd.dialog.FBAdActionPopupDialog
import com.garmerel.boutir.activity.facebook.FaceBookAd.dialog.FBAdRejectedPopupDialog
import com.garmerel.boutir.activity.google.models.PerformanceAdModel
import com.garmerel.boutir.activity.google.tools.GoogleAdCreateRepository
import com.garmerel.boutir.activity.google.viewModels.GoogleAdDetailViewModel
import com.garmerel.boutir.activity.google.viewModels.SettingBudgetDurationType
import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import com.garmerel.boutir.activity.promotion.Models.ViewCampaignType
import com.garmerel.boutir.app.App
import com.garmerel.boutir.data.PrefManager
import com.garmerel.boutir.model.BudgetDurationModel
import com.garmerel.boutir.utils.ImageUtils
import com.garmerel.boutir.utils.LanguageUtil
import com.garmerel.boutir.utils.differentDay
import com.garmerel.boutir.utils.bigDecimalInt
import com.garmerel.boutir.utils.dateEndTime
import com.garmerel.boutir.utils.dateZeroTime
import com.garmerel.boutir.utils.getFormattedPrice
import com.garmerel.boutir.utils.toDate
import com.garmerel.boutir.utils.toFormatString
import com.garmerel.boutir.utils.getToday
import com.garmerel.boutir.utils.inject
import com.garmerel.boutir.utils.setHidden
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.widget.theme.ThemeBackgroundTextView
import com.garmerel.boutir.widget.theme.ThemeTextView

import org.jetbrains.anko.startActivity
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

class GoogleAdDetailActivity : BasicActivity() {

    /**
     * Read lazily because the intent is only usable once the activity exists; it is null when the
     * extra is missing, and it is passed straight to the view model through parametersOf.
     */
    private val adKey by lazy {
        intent.getStringExtra("AdDetailResultKey")
    }

    /**
     * Channel name of the listening list screen; when the extra is missing, onBackPressed posts
     * nothing.
     */
    private val refreshGoogleAdsListKey by lazy {
        intent.getStringExtra("DetailRefreshGoogleAdsListKey")
    }

    /**
     * initCommon observes this name, and it is also handed to the content-edit and extend screens
     * as their result key, so a Boolean posted on it by either screen reaches this activity's
     * reload observer.
     */
    private val reloadAdDetailKey = "GoogleReloadAdDetailKey"
    /**
     * Koin builds the view model on first access and passes adKey as its constructor parameter.
     */
    private val detailViewModel by viewModel<GoogleAdDetailViewModel> { parametersOf(adKey) }

    override fun setLayout(): Int = R.layout.activity_google_ad_detail

    /**
     * initCommon must run first: it shows the placeholder state and registers the reload observer
     * before initEvent subscribes to the view model streams that overwrite the placeholder.
     */
    override fun onBindView(savedInstanceState: Bundle?) {
        this.initCommon()
        this.initEvent()
    }

    /**
     * The pair is posted before super so the list receives it while this screen is still closing;
     * the second value is null if the detail never loaded. The remove-success path also calls this
     * method, so deleting an ad notifies the list too.
     */
    override fun onBackPressed() {
        refreshGoogleAdsListKey?.let {
            LiveEventBus.get(it, Pair::class.java)
                .post(Pair(detailViewModel.isRefreshListPage, detailViewModel.detailFormLiveData.value))
        }
        super.onBackPressed()
    }

    private fun initCommon() {
        needBackButton = true
        findViewById<ThemeTextView>(R.id.rightItem).visibility = View.GONE
        findViewById<AppCompatImageButton>(R.id.actionIconView).apply {
            visibility = View.VISIBLE
            setImageResource(R.drawable.as_btn_hdr_export)
        }
        findViewById<ThemeBackgroundTextView>(R.id.productGroupPerformanceView)
            .setShapeBackground(floatArrayOf(2f, 2f, 2f, 2f, 2f, 2f, 2f, 2f))

        // Passing null shows "no data" in every field and hides all actions until the first detail
        // arrives.
        bindData(null)

        // Reload the detail after the ad content was changed or the ad was extended
        LiveEventBus.get(reloadAdDetailKey, Boolean::class.java).observe(this, Observer {
            // Only true triggers a reload; isRefreshListPage is raised so the pair posted on back
            // tells the list to refresh as well.
            if (it) {
                detailViewModel.isRefreshListPage = true
                detailViewModel.reloadData()
                App.me.onUpdateAdInfo()
            }
        })
    }

    private fun initEvent() {
        addTo(findViewById<AppCompatImageButton>(R.id.actionIconView).setOnShakeProofClickListener {
            showExportHintDialog()
        })

        addTo(findViewById<Button>(R.id.clickForDetailsButton).setOnShakeProofClickListener {
            showErrorDetailDialog()
        })

        addTo(findViewById<ThemeTextView>(R.id.extendAdButton).setOnShakeProofClickListener {
            toExtendAd()
        })

        // Stopping needs confirmation; the outcome comes back through onStopAdLiveData below.
        addTo(findViewById<ThemeTextView>(R.id.stopAdButton).setOnShakeProofClickListener {
            FBAdActionPopupDialog.create(
                context = this,
                titleRes = R.string.TXT_Facebook_Stop_Ad_Popup_Title,
                descriptionRes = R.string.TXT_Facebook_Stop_Ad_Popup_Desc,
                okButtonRes = R.string.TXT_Facebook_Ad_Detail_Stop_Ad,
                otherButtonRes = R.string.TXT_APP_Cancel,
                okButtonColorRes = R.drawable.btn_red_small_circle,
                callBack = { detailViewModel.onStopAd() }
            ).show()
        })

        // Deleting needs confirmation; a SuccessAndBack result on onRemoveAdLiveData then closes
        // the screen.
        addTo(findViewById<ThemeTextView>(R.id.deleteAdButton).setOnShakeProofClickListener {
            FBAdActionPopupDialog.create(
                context = this,
                titleRes = R.string.TXT_Facebook_Delete_Ad_Popup_Title,
                descriptionRes = R.string.TXT_Facebook_Delete_Ad_Popup_Desc,
                okButtonRes = R.string.TXT_Facebook_Ad_Detail_Delete_Ad,
                otherButtonRes = R.string.TXT_APP_Cancel,
                okButtonColorRes = R.drawable.btn_red_small_circle,
                callBack = { detailViewModel.onRemoveAd() }
            ).show()
        })

        addTo(findViewById<ThemeBackgroundTextView>(R.id.productGroupPerformanceView).setOnShakeProofClickListener {
            // Falls back to an empty id when the detail has not loaded yet, which leaves an empty
            // path segment in the URL.
            val adId = detailViewModel.detailFormLiveData.value?.key ?: ""
            val language = LanguageUtil.appLanguageType.identifier
            val accessToken = PrefManager.getAccessToken()
            // Every occurrence of "/apis" is removed from the server base before the webview path
            // is appended, and the access token and app language travel as query parameters.
            val url = "${App.SERVER!!.replace("/apis", "")}/webviews/google_ad_product_performance/$adId?btuser_access_token=$accessToken&lang=$language"
            startActivity<PreviewAdWebActivity>(
                "IsHiddenTitleKey" to true,
                "url" to url
            )
        })

        detailViewModel.loadingStatus.observe(this, Observer {
            when (it) {
                is OutputProtocolType.Loading -> showLoading()
                is OutputProtocolType.Failure -> {
                    hideLoading()
                    // On failure the view is rebound from changeAdContentLiveData's current value,
                    // so if that value is null the screen goes back to the "no data" placeholder.
                    bindData(detailViewModel.changeAdContentLiveData.value)

                    (it.throwable as? Throwable)?.message?.let { e -> showMessageDialog(e) }
                }
                is OutputProtocolType.Success -> hideLoading()
                is OutputProtocolType.SuccessResult -> {
                    hideLoading()
                    // SuccessResult is the export outcome, and its data is cast to String as the
                    // e-mail address inserted into the message; the cast throws if data is of
                    // another type.
                    showMessageDialog(getString(R.string.TXT_Promotion_Ads_Performance_Export_Success).inject(mapOf("email_address" to it.data as String)))
                }
                else -> {}
            }
        })

        // Each emission rebinds every field, so bindData must set or hide every view it touches in
        // both branches.
        detailViewModel.getGoogleAdDetail().observe(this, Observer {
            bindData(it)
        })

        detailViewModel.onStopAdLiveData.observe(this, Observer {
            when (it) {
                is OutputProtocolType.Loading -> showLoading()
                is OutputProtocolType.Failure -> {
                    (it.throwable as? Throwable)?.message?.let { e -> showMessageDialog(e) }
                    hideLoading()
                }
                is OutputProtocolType.Success -> hideLoading()
                else -> {}
            }
        })

        detailViewModel.onRemoveAdLiveData.observe(this, Observer {
            when (it) {
                is OutputProtocolType.Loading -> showLoading()
                is OutputProtocolType.Failure -> {
                    (it.throwable as? Throwable)?.message?.let { e -> showMessageDialog(e) }
                    hideLoading()
                }
                is OutputProtocolType.SuccessAndBack -> {
                    hideLoading()
                    onBackPressed()
                }
                else -> {}
            }
        })

        detailViewModel.changeAdContentLiveData.observe(this, Observer {
            // The model is stored in the shared repository before the create screen opens, and the
            // create screen gets reloadAdDetailKey as its refresh key, so returning with changes
            // reloads this detail.
            GoogleAdCreateRepository.shared.editAdContent(it)
            this.startActivity<CreateGoogleAdActivity>("ChangeAdContentResultRefreshKey" to reloadAdDetailKey)
        })
    }

    /**
     * Shows nothing unless the detail is loaded and the review feedback is non-empty.
     */
    private fun showErrorDetailDialog() {
        detailViewModel.detailFormLiveData.value?.let { adModel ->
            adModel.adGroupAdModel?.approvalStatus?.adReviewFeedback?.let {
                if (it.isNotEmpty()) {
                    // Finished ads show only an OK button; any other state offers a change-content
                    // button whose callback calls onChangeAdContent.
                    val isShowChangeAdContentBtn = adModel.adTimeType != ViewCampaignType.finished
                    val rightTextRes = if (isShowChangeAdContentBtn) R.string.TXT_Facebook_Ad_Change_Ad_Content else R.string.TXT_APP_Ok
                    FBAdRejectedPopupDialog.create(
                        context = this,
                        titleRes = R.string.TXT_Facebook_Ad_Against_Rules,
                        reviewContent = it,
                        okButtonRes = rightTextRes,
                        showOtherButton = isShowChangeAdContentBtn,
                        callBack = {
                            if (isShowChangeAdContentBtn) {
                                detailViewModel.onChangeAdContent()
                            }
                        }
                    ).show()
                }
            }
        }
    }

    private fun showExportHintDialog() {
        val message = getString(R.string.TXT_Promotion_Ads_Performance_Export_Hint)
        // The title is empty and the callback gets true only when the export button is chosen; the
        // export result arrives as SuccessResult on loadingStatus.
        showConfirmDialog("", message, R.string.TXT_ORDER_export, R.string.TXT_APP_Cancel) {
            if (it) {
                detailViewModel.onExportAdDetail()
            }
        }
    }

    private fun toExtendAd() {
        // Does nothing before the detail loads; otherwise it opens the budget screen with the
        // default duration settings, the ad's current budget, and the reload key for the result.
        detailViewModel.detailFormLiveData.value?.let {
            startActivity<SettingBudgetDurationActivity>(
                "SettingBudgetDurationTypeKey" to SettingBudgetDurationType.google(BudgetDurationModel.defaultGAdBudgetDuration()),
                "EditBudgetKey" to it.getBudgetModel(),
                "ResultDataToPreviousPageKey" to reloadAdDetailKey,
            )
        }
    }

    /**
     * An endTime of -1 is treated throughout as "no end date".
     */
    private fun bindData(data: PerformanceAdModel?) {
        if (data == null) {
            findViewById<LinearLayout>(R.id.topMessageContainer).setHidden(true)

            findViewById<ThemeTextView>(R.id.adName).text = getString(R.string.TXT_Facebook_Ad_No_Data)

            findViewById<ThemeTextView>(R.id.startDate).text = getString(R.string.TXT_Facebook_Ad_No_Data)
            findViewById<ThemeTextView>(R.id.endDate).text = getString(R.string.TXT_Facebook_Ad_No_Data)
            findViewById<ThemeTextView>(R.id.status).setHidden(true)
            findViewById<ImageView>(R.id.statusView).setHidden(true)
            findViewById<ThemeTextView>(R.id.message).setHidden(true)
            findViewById<Button>(R.id.clickForDetailsButton).setHidden(true)

            findViewById<ThemeTextView>(R.id.purchaseAmount).text = getString(R.string.TXT_Facebook_Ad_No_Data)
            findViewById<ThemeTextView>(R.id.roas).text = getString(R.string.TXT_Facebook_Ad_No_Data)
            findViewById<ThemeTextView>(R.id.cost).text = getString(R.string.TXT_Facebook_Ad_No_Data)
            findViewById<ThemeTextView>(R.id.impression).text = getString(R.string.TXT_Facebook_Ad_No_Data)
            findViewById<ThemeTextView>(R.id.cpmDollar).text = getString(R.string.TXT_Facebook_Ad_No_Data)
            findViewById<ThemeTextView>(R.id.cpcText).text = getString(R.string.TXT_Facebook_Ad_No_Data)
            findViewById<ThemeTextView>(R.id.clicksView).text = getString(R.string.TXT_Facebook_Ad_No_Data)
            findViewById<ThemeTextView>(R.id.purchaseView).text = getString(R.string.TXT_Facebook_Ad_No_Data)
            findViewById<ThemeTextView>(R.id.avgPurchaseAmountView).text = getString(R.string.TXT_Facebook_Ad_No_Data)
            findViewById<ThemeTextView>(R.id.ctrView).text = getString(R.string.TXT_Facebook_Ad_No_Data)
            // Bottom action buttons
            findViewById<ThemeTextView>(R.id.extendAdButton).setHidden(true)
            findViewById<ThemeTextView>(R.id.stopAdButton).setHidden(true)
            findViewById<ThemeTextView>(R.id.deleteAdButton).setHidden(true)
        } else {
            setTopMessage(data)

            findViewById<ThemeTextView>(R.id.adName).text = data.adName

            findViewById<ThemeTextView>(R.id.startDate).text = data.startTime.toFormatString
            val status = data.displayedStatus

            // The total is skipped for pending ads and for ads without an end date. The end date
            // is taken at its end-of-day time and the start date at midnight, so both calendar
            // days count toward the total.
            if (status?.text != "pending" && data.endTime != -1L) {
                val diff = (data.endTime.toDate.dateEndTime differentDay data.startTime.toDate.dateZeroTime).bigDecimalInt
                findViewById<ThemeTextView>(R.id.daysTotal).text = getString(R.string.TXT_Facebook_Ad_Detail_Days_Total).inject(mapOf("total" to "$diff"))
            } else {
                findViewById<ThemeTextView>(R.id.daysTotal).text = ""
            }
            // An ad with no end date shows " - " in place of a date.
            findViewById<ThemeTextView>(R.id.endDate).text = if (data.endTime == -1L) " - " else data.endTime.toFormatString
            // Days left appear only for ongoing ads that have an end date, counted from today's
            // midnight to the end day's end-of-day time.
            findViewById<ThemeTextView>(R.id.daysLeft).text = if (data.endTime != -1L && data.adTimeType == ViewCampaignType.ongoing) {
                val diff = (data.endTime.toDate.dateEndTime differentDay getToday().dateZeroTime).toInt()
                getString(R.string.TXT_Facebook_Ad_Detail_Day_Left).inject(mapOf("day" to "$diff"))
            } else {
                ""
            }
            // Status message
            findViewById<ThemeTextView>(R.id.status).setHidden(false)
            // The status dot is shown and tinted only when a color is present; Color.parseColor
            // throws IllegalArgumentException for a string it cannot parse.
            status?.color?.let { color ->
                findViewById<ImageView>(R.id.statusView).apply {
                    setHidden(false)
                    (this.background as? GradientDrawable)?.setColor(Color.parseColor(color))
                }
            }
            findViewById<ThemeTextView>(R.id.status).text = status?.text
            // The long message view is hidden whenever longText is null or empty.
            findViewById<ThemeTextView>(R.id.message).setHidden(status?.longText.isNullOrEmpty())
            findViewById<ThemeTextView>(R.id.message).text = status?.longText
            // The details button appears only for rejected ads, and it opens the review-feedback
            // dialog.
            findViewById<Button>(R.id.clickForDetailsButton).setHidden(!data.isReject())

            // Scheduled ads can only be deleted. Their metric views are not written in this
            // branch, so they keep whatever text was bound before, which is the placeholder on a
            // first bind.
            if (data.adTimeType == ViewCampaignType.scheduled) {
                findViewById<ThemeTextView>(R.id.deleteAdButton).setHidden(false)
                findViewById<ThemeTextView>(R.id.extendAdButton).setHidden(true)
                findViewById<ThemeTextView>(R.id.stopAdButton).setHidden(true)
                findViewById<ThemeBackgroundTextView>(R.id.productGroupPerformanceView).setHidden(true)
            } else {
                // Money fields get a literal "$" prefix in front of the formatted price.
                findViewById<ThemeTextView>(R.id.purchaseAmount).text =
                    "$" + data.metrics.conversionsValue.getFormattedPrice()
                findViewById<ThemeTextView>(R.id.roas).text = data.metrics.roas.getFormattedPrice()
                findViewById<ThemeTextView>(R.id.cost).text =
                    "$" + data.metrics.cost.getFormattedPrice()
                findViewById<ThemeTextView>(R.id.impression).text = data.metrics.impressions.toString()
                findViewById<ThemeTextView>(R.id.cpmDollar).text =
                    getString(R.string.TXT_Facebook_Ad_Detail_Cpm).inject(mapOf("dollar" to data.metrics.averageCpm.getFormattedPrice()))
                findViewById<ThemeTextView>(R.id.cpcText).text = data.metrics.averageCpc.toString()
                findViewById<ThemeTextView>(R.id.clicksView).text = data.metrics.clicks.toString()
                findViewById<ThemeTextView>(R.id.purchaseView).text =
                    data.metrics.conversions.toString()
                findViewById<ThemeTextView>(R.id.avgPurchaseAmountView).text =
                    data.metrics.valuePerConversion.toString()
                // This line overwrites the formatted ROAS set a few lines above with the plain
                // toString form.
                findViewById<ThemeTextView>(R.id.roas).text = data.metrics.roas.toString()
                findViewById<ThemeTextView>(R.id.ctrView).text = data.metrics.ctr.toString()
                // Finished ads offer only the extend action, and any other non-scheduled state
                // offers only stop; delete stays hidden in both cases.
                if (data.adTimeType == ViewCampaignType.finished) {
                    // 已結束
                    findViewById<ThemeTextView>(R.id.stopAdButton).setHidden(true)
                    findViewById<ThemeTextView>(R.id.deleteAdButton).setHidden(true)
                    findViewById<ThemeTextView>(R.id.extendAdButton).setHidden(false)
                } else {
                    // 走期中
                    findViewById<ThemeTextView>(R.id.stopAdButton).setHidden(false)
                    findViewById<ThemeTextView>(R.id.deleteAdButton).setHidden(true)
                    findViewById<ThemeTextView>(R.id.extendAdButton).setHidden(true)
                }
                findViewById<ThemeBackgroundTextView>(R.id.productGroupPerformanceView).setHidden(false)
            }
        }
    }

    /**
     * Colors come from the model as strings and go through Color.parseColor, so a malformed value
     * throws. A null message hides the whole container.
     */
    private fun setTopMessage(data: PerformanceAdModel) {
        data.message?.let {
            findViewById<LinearLayout>(R.id.topMessageContainer).apply {
                setHidden(false)
                setBackgroundColor(Color.parseColor(it.backgroundColor))
            }
            // The icon is loaded from its URL only when the URL is non-empty.
            if (it.iconUrl.isNotEmpty()) {
                ImageUtils.load(
                    url = it.iconUrl,
                    imageView = findViewById(R.id.messageIcon),
                    type = ImageUtils.ImageType.raw
                )
            } else {
                findViewById<ImageView>(R.id.messageIcon).setHidden(false)
            }
            findViewById<ThemeTextView>(R.id.messageText).text = it.text
            findViewById<ThemeTextView>(R.id.messageText).setTextColor(Color.parseColor(it.color))
        } ?: findViewById<LinearLayout>(R.id.topMessageContainer).setHidden(true)
    }
}
