/*
 * Shows the details of one promotion campaign, and lets the user stop an ongoing campaign, cancel
 * a scheduled one, edit its end date, audience or email content, and share it. The campaign
 * arrives as a serializable intent extra, and onBindData fills every section from it. reLoadData
 * and callService fetch or change the campaign through DataRepository, replace campaignModel and
 * bind the result again. EventBus is registered only between onStart and onStop, so the sticky
 * refresh event from screens opened here is delivered when the user comes back. Flags set during
 * binding decide which rows react to clicks, and isReloadData tells the campaign list, through a
 * sticky CampaignArrayRefresh posted on exit, whether it must reload.
 */
package com.garmerel.boutir.activity.promotion.Campaign

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.promotion.Models.CampaignModel
import com.garmerel.boutir.activity.promotion.Models.CampaignResultOfferInfoModel
import com.garmerel.boutir.activity.promotion.Models.CreateCampaignFormType
import com.garmerel.boutir.activity.promotion.Models.TargetType
import com.garmerel.boutir.activity.promotion.Models.ViewCampaignType
import com.garmerel.boutir.app.EventConstant
import com.garmerel.boutir.app.EventConstantForStore
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.manager.deleteCampaign
import com.garmerel.boutir.manager.getCampaignDetail
import com.garmerel.boutir.manager.modifyCampaign
import com.garmerel.boutir.model.CurrencyType
import com.garmerel.boutir.utils.ImageUtils
import com.garmerel.boutir.utils.LanguageUtil
import com.garmerel.boutir.utils.OpenUrlUtils
import com.garmerel.boutir.utils.getFormattedPrice
import com.garmerel.boutir.utils.inject
import com.garmerel.boutir.utils.openShareActivity
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.utils.setTrackEvent
import com.garmerel.boutir.widget.theme.ThemeButton
import com.garmerel.boutir.widget.theme.ThemeLinearLayout
import com.garmerel.boutir.widget.theme.ThemeTextView
import kotlinx.android.synthetic.main.activity_campaign_detail.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivity

class CampaignDetailActivity : BasicActivity() {

    //Variable
    private var campaignModel: CampaignModel? = null

    /**
     * Set from the intent when the screen was opened to share the campaign. onResume reloads while
     * it is true, and reLoadData clears it only after a successful fetch opens the share dialog,
     * so a failed fetch is tried again on the next resume.
     */
    private var isCallShare: Boolean = false
    /**
     * Becomes true once anything on this screen has changed the campaign. Its value is sent in
     * CampaignArrayRefresh when leaving, so the list knows whether to fetch again.
     */
    private var isReloadData: Boolean = false
    /**
     * Set to true by onBindData for ongoing and scheduled campaigns. The effective date row opens
     * the editor only while it is true.
     */
    private var isEditEndDate: Boolean = false
    /**
     * Set to true only for seasonal campaigns aimed at individual members that are not finished.
     * It lets the audience row open the member list.
     */
    private var isEditAudience: Boolean = false

    companion object {
        /**
         * Intent key holding the serializable CampaignModel to show.
         */
        const val CAMPAIGNDETAILKEY = "CAMPAIGNDETAILKEY"
        /**
         * Intent key for a boolean that asks the screen to open the share sheet once fresh data
         * has loaded.
         */
        const val SHARECAMPAIGNKEY = "SHARECAMPAIGNKEY"
    }

    override fun setLayout(): Int? {
        return R.layout.activity_campaign_detail
    }

    override fun onBindView(savedInstanceState: Bundle?) {
        // Data is bound before the listeners are attached, so the isEdit flags read by the click
        // handlers are already set.
        initCommon()
        initEvent()
    }

    override fun onStart() {
        super.onStart()
        // Registering in onStart means a sticky CampaignDetailRefresh posted while a child screen
        // was in front is replayed as soon as this screen starts again.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    override fun onResume() {
        super.onResume()

        // The detail is fetched again before sharing so the shared text carries the current
        // shareCampaignUrl. The dialog itself is opened from the reLoadData callback.
        if (isCallShare) {
            reLoadData()
        }
    }

    /**
     * The subscriber is sticky, so an event posted while this screen was unregistered is still
     * delivered when it registers.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun campaignDeailUpdate(event: EventConstantForStore.CampaignDetailRefresh) {
        // The sticky event is removed first; otherwise every later onStart would deliver it again
        // and trigger another reload.
        EventBus.getDefault().removeStickyEvent(event)
        isReloadData = true
        notificationHomePageRefresh()
        // The list and home page are always flagged for refresh, but the detail is fetched again
        // only when the event asks for it.
        if (event.isRefreshDetail) reLoadData()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Posts the list refresh flag on a back press, the same as the toolbar back icon.
        EventBus.getDefault().postSticky(EventConstantForStore.CampaignArrayRefresh(isReloadData))
        finish()
    }

    //Private
    private fun initCommon() {
        // The safe cast gives null instead of throwing when the extra is absent or of another
        // type.
        campaignModel = intent.getSerializableExtra(CAMPAIGNDETAILKEY) as? CampaignModel

        if (campaignModel != null) {
            onBindData(campaignModel!!)
        }

        // Read after binding. onResume, which runs after onCreate, acts on this value.
        isCallShare = intent.getBooleanExtra(SHARECAMPAIGNKEY, false)
    }

    private fun initEvent() {
        // The toolbar back icon posts the same CampaignArrayRefresh as onBackPressed, so both ways
        // out report isReloadData.
        toolbar.leftIconView.setOnShakeProofClickListener {
            EventBus.getDefault().postSticky(EventConstantForStore.CampaignArrayRefresh(isReloadData))
            finish()
        }.addTo()

        // The audience row works only when isEditAudience is set. It opens the member list in edit
        // mode, not create mode.
        audienceView.setOnShakeProofClickListener {
            if (!isEditAudience)
                return@setOnShakeProofClickListener
            if (campaignModel != null)
                startActivity<ViewMembersActivity>("CAMPAIGNMODELKEY" to campaignModel!!,
                        "ISCREATEKEY" to false)
        }.addTo()

        // Opens the end-date editor only for campaigns whose state set isEditEndDate.
        effectiveDateView.setOnShakeProofClickListener {
            if (!isEditEndDate)
                return@setOnShakeProofClickListener
            if (campaignModel != null) {
                startActivity<EditEffectiveDateActivity>("CAMPAIGNKEY" to campaignModel!!)
            }
        }.addTo()

        //底部按钮
        deleteButton.setOnShakeProofClickListener {
            // The same button stops an ongoing campaign or deletes a scheduled one. Finished
            // campaigns fall through the when with no action, and their button container is hidden
            // by onBindData anyway.
            if (campaignModel != null)
                when {
                    campaignModel!!.getCampaignStateType() == ViewCampaignType.ongoing -> {
                        confirmStopCampaign()
                    }
                    campaignModel!!.getCampaignStateType() == ViewCampaignType.scheduled -> {
                        confirmDeleteCampaign()
                    }
                }
        }.addTo()

        emailContentView.setOnShakeProofClickListener {
            // The local copy lets the compiler smart-cast it, so the property can't change between
            // the null check and its use.
            val campaignModel = campaignModel
            // Email content can be edited only for seasonal campaigns that are still scheduled.
            // This matches the arrow shown by onBindData, which appears for scheduled campaigns.
            if (campaignModel != null && campaignModel.getCampaignType() == CreateCampaignFormType.seasonal && campaignModel.getCampaignStateType() == ViewCampaignType.scheduled) {
                // Only the subject and content that are not null are put in the map, next to the
                // fixed has_email_promotion flag the email screen expects.
                val emailParams = HashMap<String, Any>()
                emailParams["has_email_promotion"] = true
                if (campaignModel.emailSubject != null)
                    emailParams["email_subject"] = campaignModel.emailSubject!!
                if (campaignModel.emailContact != null)
                    emailParams["email_content"] = campaignModel.emailContact!!

                startActivity<CampaignCreateEmailActivity>(
                        "EMAILPARAMSKEY" to emailParams,
                        "ENTEREDITEMAILCONTACTKEY" to true,
                        "EDITCONTACTCAMPAIGNIDKEY" to campaignModel.campaignId)
            }
        }.addTo()

        totalPageInfoView.setOnShakeProofClickListener {
            // The info dialog is shown before tracking. The event name depends on the campaign
            // state, and when the campaign is null the name stays an empty string.
            showMessageDialog(R.string.TXT_Promotion_Campaign_Views_Dialog_Title, R.string.TXT_Promotion_Campaign_Views_Dialog_Des)
            var click = ""
            when (campaignModel?.getCampaignStateType()) {
                ViewCampaignType.ongoing -> {
                    click = "view_by_ongoing_page_view_info"
                }
                ViewCampaignType.scheduled -> {
                    click = "view_by_scheduled_page_view_info"
                }
                ViewCampaignType.finished -> {
                    click = "view_by_archived_page_view_info"
                }
                null -> {}
            }
            setTrackEvent(click, "Campaign")
        }.addTo()

        totalOpenInfoView.setOnShakeProofClickListener {
            // Same pattern as the page view info row: a dialog, then an event name chosen by
            // campaign state.
            showMessageDialog(R.string.TXT_Promotion_Campaign_Open_Rate_Dialog_Title, R.string.TXT_Promotion_Campaign_Open_Rate_Dialog_Des)
            var click = ""
            when (campaignModel?.getCampaignStateType()) {
                ViewCampaignType.ongoing -> {
                    click = "view_by_ongoing_open_rate_info"
                }
                ViewCampaignType.scheduled -> {
                    click = "view_by_scheduled_open_rate_info"
                }
                ViewCampaignType.finished -> {
                    click = "view_by_archived_page_rate_info"
                }
                null -> {}
            }
            setTrackEvent(click, "Campaign")
        }.addTo()

        learnPerformanceView.setOnShakeProofClickListener {
            // The help page opened depends on whether the app language is Chinese.
            val url = if (LanguageUtil.isChinese()) "https://link.shop.example/campaignperformance" else "https://link.shop.example/campaignperformance-en"
            OpenUrlUtils.shared.openBrowser(url)

            var click = ""
            when (campaignModel?.getCampaignStateType()) {
                ViewCampaignType.ongoing -> {
                    click = "view_by_ongoing_learn_more"
                }
                ViewCampaignType.scheduled -> {
                    click = "view_by_scheduled_learn_more"
                }
                ViewCampaignType.finished -> {
                    click = "view_by_archived_learn_more"
                }
                null -> {}
            }
            setTrackEvent(click, "Campaign")
        }.addTo()

        shareCampaignButton.setOnShakeProofClickListener {
            // The share sheet opens right away with the current model. The tracking event name is
            // then chosen by campaign state, as in the other rows.
            openShareDialog()

            var click = ""
            when (campaignModel?.getCampaignStateType()) {
                ViewCampaignType.ongoing -> {
                    click = "view_by_ongoing_share"
                }
                ViewCampaignType.scheduled -> {
                    click = "view_by_scheduled_share"
                }
                ViewCampaignType.finished -> {
                    click = "view_by_archived_share"
                }
                null -> {}
            }
            setTrackEvent(click, "Campaign")
        }.addTo()
    }

    /**
     * Binds the whole screen from one model. It runs on first load and after every reload or stop
     * request, so each section first sets its own visibility before the branches below show the
     * parts that apply.
     */
    private fun onBindData(campaignModel: CampaignModel) {

        //View
        toolbar.setTitle(campaignModel.campaignName)

        run {
            val map1 = HashMap<String, String>()
            map1.put("dateForm", campaignModel.getFormatterStartDate())
            map1["dateTo"] = campaignModel.getFormatterEndDate()

            resultView.text = getString(R.string.TXT_Promotion_Campaign_Detail_State_OnGoing).inject(map1)
        }

        run {
            // The currency in the purchase title is fixed to HKD, whatever the campaign's own data
            // holds.
            val currencyName = CurrencyType.HKD.currencyName
            val map1 = HashMap<String, String>()
            map1.put("currency", currencyName)
            purchaseTitleLabel.text = getString(R.string.TXT_Promotion_Campaign_Cart_DirectPurchase).inject(map1)

            // Totals that are zero or negative show " - ". For example, a totalOrderAmount of 0
            // shows " - ", while 120 goes through getFormattedPrice.
            totalOrderAmountLabel.text = if (campaignModel.totalOrderAmount > 0) getFormattedPrice(campaignModel.totalOrderAmount) else " - "

            totalOrderCountTextView.text = if (campaignModel.numOrderCount > 0) "${campaignModel.numOrderCount}" else " - "
        }

        //活动信息
        campaignNameView.setContentText(campaignModel.campaignName)

        createDateView.setContentText(campaignModel.getFormatterCreateDate())

        // The audience title depends on the campaign type. For types that are neither first-time
        // purchase nor seasonal, the discount offer row is relabelled instead.
        when {
            campaignModel.getCampaignType() == CreateCampaignFormType.firstTimePurchase -> {
                audienceView.setTitle(getString(R.string.TXT_Promotion_Campaign_Detail_Target_Customer))
            }
            campaignModel.getCampaignType() == CreateCampaignFormType.seasonal -> {
                if (campaignModel.targetType == TargetType.individual && campaignModel.getCampaignStateType() != ViewCampaignType.finished) {
                    isEditAudience = true
                    audienceView.setShowRightIcon(true)
                }
                audienceView.setTitle(getString(R.string.TXT_Promotion_Campaign_Seasonal_Selected_Member))
            }
            else -> {
                discountOfferView.findViewById<ThemeTextView>(R.id.titleView).text = getString(R.string.TXT_Promotion_Campaign_Edit_Delivery_DiscountOffer)
                discountOfferView.findViewById<ThemeTextView>(R.id.hintTextView).text = getString(R.string.TXT_Promotion_Campaign_Edit_Delivery_DiscountOffer)
            }
        }
        audienceView.setContentText(campaignModel.audienceDesc)

        // The free gift and purchase requirement rows start hidden and are styled as title-only
        // rows. They are shown later only for free gift and product discount campaigns.
        freeGiftOfferLine.visibility = View.GONE
        freeGiftOfferView.visibility = View.GONE
        freeGiftOfferView.findViewById<AppCompatImageView>(R.id.arrowImageView).visibility = View.GONE
        freeGiftOfferView.findViewById<ThemeTextView>(R.id.hintTextView).visibility = View.GONE
        freeGiftOfferView.findViewById<ThemeTextView>(R.id.titleView).visibility = View.VISIBLE
        freeGiftOfferView.findViewById<ThemeTextView>(R.id.titleView).textSize = 14f

        purchaseRequirementLine.visibility = View.GONE
        purchaseRequirementView.visibility = View.GONE
        purchaseRequirementView.findViewById<AppCompatImageView>(R.id.arrowImageView).visibility = View.GONE
        purchaseRequirementView.findViewById<ThemeTextView>(R.id.hintTextView).visibility = View.GONE
        purchaseRequirementView.findViewById<ThemeTextView>(R.id.titleView).visibility = View.VISIBLE
        purchaseRequirementView.findViewById<ThemeTextView>(R.id.titleView).textSize = 14f
        purchaseRequirementView.findViewById<ThemeTextView>(R.id.titleView).text = getString(R.string.TXT_Promotion_Campagin_Purchase_Requirement)

        discountOfferView.findViewById<ThemeTextView>(R.id.hintTextView).visibility = View.GONE
        discountOfferView.findViewById<ThemeTextView>(R.id.titleView).visibility = View.VISIBLE
        discountOfferView.findViewById<AppCompatImageView>(R.id.arrowImageView).visibility = View.GONE
        // With tier data, each tier adds one item carrying its icon, name and description. Without
        // it, a single item holds detailDesc and has no tier header.
        if (campaignModel.tierInfoModel != null && campaignModel.tierInfoModel.orEmpty().isNotEmpty()){
            val iconArray = campaignModel.tierInfoModel.orEmpty().map { it.displayIcon }
            val titleArray = campaignModel.tierInfoModel.orEmpty().map { it.displayName }
            val messageArray = campaignModel.tierInfoModel.orEmpty().map { it.description }
            onCreateTierDetailView(iconArray, titleArray, messageArray, discountOfferView.findViewById<ThemeLinearLayout>(R.id.discountItemLayout))
        }else{
            val mArray = listOf(campaignModel.detailDesc)
            onCreateTierDetailView(messages = mArray, view = discountOfferView.findViewById<ThemeLinearLayout>(R.id.discountItemLayout))
        }

        effectiveDateView.setContentText("${campaignModel.getFormatterStartDate()} - ${campaignModel.getFormatterEndDate()}")

        // Ongoing and finished campaigns show the start-to-end date text. Scheduled ones show only
        // the start date.
        if (campaignModel.getCampaignStateType() == ViewCampaignType.ongoing || campaignModel.getCampaignStateType() == ViewCampaignType.finished) {
            run {
                val map1 = HashMap<String, String>()
                map1.put("dateForm", campaignModel.getFormatterStartDate())
                map1["dateTo"] = campaignModel.getFormatterEndDate()

                resultView.text = getString(R.string.TXT_Promotion_Campaign_Detail_State_OnGoing).inject(map1)

            }

            // An ongoing campaign can have its end date edited and can be stopped. A finished one
            // loses its action button container and its date row.
            if (campaignModel.getCampaignStateType() == ViewCampaignType.ongoing) {
                //进行中
                isEditEndDate = true
                deleteButton.text = getString(R.string.TXT_Promotion_Campaign_Detail_Stop_Title)

                campaignDescription.visibility = View.VISIBLE
                effectiveDateView.setShowRightIcon(true)

            } else if (campaignModel.getCampaignStateType() == ViewCampaignType.finished) {
                deleteContainerView.visibility = View.GONE
                effectiveDateView.visibility = View.GONE
            }

        } else {
            //排期活动
            run {
                val map1 = HashMap<String, String>()
                map1.put("date", campaignModel.getFormatterStartDate())

                resultView.text = getString(R.string.TXT_Promotion_Campaign_Detail_State_Scheduled).inject(map1)
            }

            // A scheduled campaign can also have its end date edited, and its button cancels the
            // campaign instead of stopping it.
            isEditEndDate = true
            effectiveDateView.setShowRightIcon(true)
            deleteButton.text = getString(R.string.TXT_Promotion_Campaign_Detail_Cancel_Title)

            campaignDescription.visibility = View.GONE
        }

        // Both sections are hidden by default and shown only for seasonal campaigns with an email
        // promotion. Bottom actions stay hidden once the campaign is finished.
        otherResultView.visibility = View.GONE
        bottomActionView.visibility = View.GONE
        //other
        if (campaignModel.getCampaignType() == CreateCampaignFormType.seasonal && campaignModel.hasEmailPromotion) {
            otherResultView.visibility = View.VISIBLE

            bottomActionView.visibility = if (campaignModel.getCampaignStateType() == ViewCampaignType.finished) View.GONE else View.VISIBLE

            // A count of zero is shown as " - ".
            totalPageView.text = if (campaignModel.numViewCount != 0) "${campaignModel.numViewCount}" else " - "
            sentEmailCountView.text = if (campaignModel.numTotalSentCount != 0) "${campaignModel.numTotalSentCount}" else " - "
            totalOpenCountView.text = if (campaignModel.numTotalOpenCount != 0) "${campaignModel.numTotalOpenCount}" else " - "
        }

        // The offer row title follows the campaign type: the bundle discount amount for product
        // discount campaigns, the free gift offer for free gift campaigns.
        if (campaignModel.type == CreateCampaignFormType.productDiscount.identifier) {
            freeGiftOfferView.findViewById<ThemeTextView>(R.id.titleView).text = getString(R.string.TXT_Promotion_Campaign_Bundle_Discount_Amount)
            freeGiftOfferView.findViewById<ThemeTextView>(R.id.hintTextView).text = getString(R.string.TXT_Promotion_Campaign_Bundle_Discount_Amount)
        } else if (campaignModel.type == CreateCampaignFormType.freeGift.identifier) {
            freeGiftOfferView.findViewById<ThemeTextView>(R.id.titleView).text = getString(R.string.TXT_Promotion_Campaign_Free_Gift_Offer)
            freeGiftOfferView.findViewById<ThemeTextView>(R.id.hintTextView).text = getString(R.string.TXT_Promotion_Campaign_Free_Gift_Offer)
        }

        // For free gift and product discount campaigns, the requirement and offer rows take the
        // place of the generic discount offer row.
        if (campaignModel.type == CreateCampaignFormType.freeGift.identifier
                || campaignModel.type == CreateCampaignFormType.productDiscount.identifier) {
            campaignTypeView.visibility = View.VISIBLE
            freeGiftOfferView.visibility = View.VISIBLE
            freeGiftOfferLine.visibility = View.VISIBLE
            purchaseRequirementView.visibility = View.VISIBLE
            purchaseRequirementLine.visibility = View.VISIBLE
            discountOfferView.visibility = View.GONE

            campaignType.setContentText(campaignModel.typeDesc)

            if (campaignModel.offerModel != null) {
                val offerModel = campaignModel.offerModel!!
                // Both item layouts are emptied before items are added, so binding again after a
                // reload doesn't duplicate them.
                purchaseRequirementView.findViewById<ThemeLinearLayout>(R.id.discountItemLayout).removeAllViews()
                freeGiftOfferView.findViewById<ThemeLinearLayout>(R.id.discountItemLayout).removeAllViews()
                // A single offer is shown without a tier header, because the icon and title lists
                // are left at their empty defaults. Several offers add one item per tier to each
                // layout, labelled with that tier's icon and name.
                if (offerModel.size == 1) {
                    val requirementMsg = onCreateOfferRequirementMsg(offerModel[0], false)
                    val freeGiftMsg = onCreateOfferRequirementMsg(offerModel[0], true, campaignModel.type)
                    onCreateTierDetailView(messages = arrayListOf(requirementMsg), view = purchaseRequirementView.findViewById<ThemeLinearLayout>(R.id.discountItemLayout))
                    onCreateTierDetailView(messages = arrayListOf(freeGiftMsg), view = freeGiftOfferView.findViewById<ThemeLinearLayout>(R.id.discountItemLayout))
                } else {
                    val iconArray: MutableList<String?> = mutableListOf()
                    val titleArray: MutableList<String> = mutableListOf()
                    val msgArray: MutableList<String?> = mutableListOf()
                    val freeGiftMsgArray: MutableList<String?> = mutableListOf()
                    offerModel.forEach {
                        iconArray.add(it.tierIcon)
                        // A missing tier name becomes an empty string. A tier with neither a name
                        // nor an icon then gets its header hidden in onCreateTierDetailView.
                        titleArray.add(it.tierName ?: "")
                        msgArray.add(onCreateOfferRequirementMsg(it, false))
                        freeGiftMsgArray.add(onCreateOfferRequirementMsg(it, true, campaignModel.type))
                    }
                    onCreateTierDetailView(iconArray, titleArray, msgArray, purchaseRequirementView.findViewById<ThemeLinearLayout>(R.id.discountItemLayout))
                    onCreateTierDetailView(iconArray, titleArray, freeGiftMsgArray, freeGiftOfferView.findViewById<ThemeLinearLayout>(R.id.discountItemLayout))
                }
            }
        }
        // The email section is hidden unless the campaign has an email promotion.
        emailInfoView.visibility = View.GONE
        //Email信息
        if (campaignModel.hasEmailPromotion) {
            emailInfoView.visibility = View.VISIBLE
            emailSubjectView.setContentText(campaignModel.emailSubject)
            emailContentView.setContentText(campaignModel.emailContact)

            // The arrow marks the content as editable only while the campaign is scheduled, in
            // line with the click handler on this row.
            if (campaignModel.getCampaignStateType() == ViewCampaignType.scheduled)
                emailContentView.setShowRightIcon(true)
        }
    }

    //NetWork
    private fun reLoadData() {
        // Does nothing without a campaign. The loading indicator is hidden as soon as the callback
        // runs, before anything else happens.
        if (campaignModel != null) {
            showLoading()
            DataRepository.shared.getCampaignDetail(campaignModel!!.campaignId) {
                hideLoading()
                val error = it.throwable
                // An error is shown only when it has a localized message. An error without one
                // falls through, and any result that came back is still bound.
                if (error != null && error.localizedMessage != null) {
                    showMessageDialog(error.localizedMessage)
                    return@getCampaignDetail
                }

                it.result?.let {
                    campaignModel = it
                    onBindData(it)

                    // The pending share request runs once, after fresh data is bound, and the flag
                    // is cleared so later resumes don't reload again.
                    if (isCallShare) {
                        isCallShare = false
                        openShareDialog()
                    }
                }
            }
        }

    }

    /**
     * With isDelete left as true, the campaign is deleted and the screen closes. With false, a
     * modify request with terminate=true stops the campaign and the screen stays open, showing the
     * returned campaign.
     */
    private fun callService(isDelete: Boolean = true) {

        if (campaignModel == null)
            return

        showLoading()
        if (isDelete) {
            DataRepository.shared.deleteCampaign(campaignModel!!.campaignId) {
                hideLoading()
                // The delete callback receives the error itself, whereas the detail and modify
                // callbacks receive a wrapper holding throwable and result.
                val error = it
                if (error != null && error.localizedMessage != null) {
                    showMessageDialog(error.localizedMessage)
                    return@deleteCampaign
                }

                // After a delete the list is told to reload, and the screen closes because the
                // campaign no longer exists.
                EventBus.getDefault().postSticky(EventConstantForStore.CampaignArrayRefresh(true))
                notificationHomePageRefresh()
                finish()
            }
        } else {
            val paramsMap: MutableMap<String, Any> = HashMap()
            paramsMap["terminate"] = true

            DataRepository.shared.modifyCampaign(campaignModel!!.campaignId, paramsMap) {
                hideLoading()
                val error = it.throwable
                if (error != null && error.localizedMessage != null) {
                    showMessageDialog(error.localizedMessage)
                    return@modifyCampaign
                }

                notificationHomePageRefresh()

                // The model is replaced by the server's copy and bound again, so the screen shows
                // the stopped state, and isReloadData makes the list refresh when the user leaves.
                campaignModel = it.result
                it.result?.let { campaignModel -> onBindData(campaignModel) }

                //刷新活动页
                isReloadData = true
            }
        }
    }

    //Private
    private fun openShareDialog() {
        // Builds the share text from the email content, or an empty string when it is null,
        // followed by a blank line and the share URL when there is one. For example, content
        // "Sale" and URL u give "Sale\n\nu", and both null give "".
        when {
            campaignModel != null -> {
                var content = campaignModel!!.emailContact.orEmpty()
                content = if (campaignModel!!.shareCampaignUrl != null) {
                    "$content\n\n${campaignModel!!.shareCampaignUrl}"
                } else {
                    content
                }
                openShareActivity(content)
            }
        }
    }

    /**
     * Confirming calls callService with its default, which deletes the campaign.
     */
    private fun confirmDeleteCampaign() {
        showConfirmDialog(getString(R.string.TXT_Promotion_Campaign_Detail_Cancel_Title) + " ? ", "",
                R.string.TXT_APP_Ok, R.string.TXT_APP_Cancel) {
            if (it) {
                callService()
            }
        }
    }

    /**
     * The stop dialog joins two description strings on separate lines. Confirming calls
     * callService(false), which stops the campaign instead of deleting it.
     */
    private fun confirmStopCampaign() {
        val title = getString(R.string.TXT_Promotion_Campaign_Detail_Stop_Title)
        val desc = "${getString(R.string.TXT_Promotion_Campaign_Stop_Desc1)}\n${getString(R.string.TXT_Promotion_Campaign_Stop_Desc2)}"
        showConfirmDialog(title, desc,
                R.string.TXT_Confirm, R.string.TXT_APP_Cancel) {
            if (it) {
                callService(false)
            }
        }
    }

    //Logic
    private fun notificationHomePageRefresh() {
        // Posted as sticky so a home screen that isn't registered yet still receives the refresh
        // when it registers.
        EventBus.getDefault().postSticky(EventConstant.StoreHotRefresh())
    }

    //OfferView
    private fun onCreateTierDetailView(iconList: List<String?> = emptyList(),
                                       titleList: List<String> = emptyList(),
                                       messages: List<String?>, view: ViewGroup) {
        // One item is added per message. Icons and titles are matched by index, and a missing,
        // null or out-of-range entry becomes "". For example, three messages with two titles give
        // a third item with no name, and its header is hidden if it has no icon either.
        messages.forEachIndexed { index, msg ->
            val tierName: String = if (titleList.isNullOrEmpty() || index >= titleList.size) "" else titleList[index]
            val tierIcon: String = if (iconList.isNullOrEmpty() || index >= iconList.size) "" else iconList[index] ?: ""
            // The item is inflated with the container as parent for layout params, but not
            // attached, and is then added explicitly with addView.
            val itemView = LayoutInflater.from(this).inflate(R.layout.widget_campaign_discount_item, view, false)
            if (tierIcon.isNotEmpty() || tierName.isNotEmpty()) {
                val tierInfoView = itemView.findViewById<View>(R.id.tierInfoView)
                tierInfoView.findViewById<AppCompatImageView>(R.id.tierIcon).visibility = View.GONE
                // The change-tier button is hidden because these items are display-only.
                tierInfoView.findViewById<ThemeButton>(R.id.changeTierButton).visibility = View.GONE
                if (tierIcon.isNotEmpty()) {
                    ImageUtils.loadImage(tierIcon, tierInfoView.findViewById<AppCompatImageView>(R.id.tierIcon))
                }
                tierInfoView.findViewById<ThemeTextView>(R.id.tierNameView).text = tierName
            } else {
                itemView.findViewById<ThemeLinearLayout>(R.id.tierInfoContainerView).visibility = View.GONE
            }

            // The message is set whether or not the tier header is shown.
            itemView.findViewById<ThemeTextView>(R.id.discountDescView).text = msg

            view.addView(itemView)
        }
    }

    /**
     * With isOffer true: a free gift offer is described by the count of its offers, and a product
     * discount by its discountDesc. type defaults to null, so without a type this branch gives "".
     * With isOffer false: a non-empty requirement list gives a count string, for example two
     * requirements give count "2"; otherwise requirementDesc is used. Any other case returns "".
     */
    private fun onCreateOfferRequirementMsg(mModel: CampaignResultOfferInfoModel, isOffer: Boolean, type: String? = null): String {
        if (isOffer) {
            if (type == CreateCampaignFormType.freeGift.identifier && mModel.offers != null)
                return getString(R.string.TXT_Promotion_Campaign_Offer_Discount_Preview).inject(hashMapOf("count" to mModel.offers!!.size.toString()))
            if (type == CreateCampaignFormType.productDiscount.identifier && mModel.discountDesc != null)
                return mModel.discountDesc!!
        } else {
            if (mModel.requirement.orEmpty().isNotEmpty()) {
                return getString(R.string.TXT_Promotion_Campaign_Requirement_Preview).inject(hashMapOf("count" to mModel.requirement.orEmpty().size.toString()))
            }
            mModel.requirementDesc?.let {
                return it
            }
        }
        return ""
    }
}
