/*
 * Shows a read-only summary of a campaign form handed in through the launching intent, then
 * submits that form to create the campaign. onBindView runs initCommon, which loads the form, sets
 * default row visibility and titles, and then fills every row through onBindData, followed by
 * initEvent, which wires the confirm button. Confirming logs a tracking event and calls
 * callService, which stamps the time zone offset on the form and sends it through
 * DataRepository.createCampaign. handleCampaignResult then shows either an error message or a
 * success dialog whose choices start a stack of promotion screens and post a sticky refresh event.
 * Every step reads the single createCampaignModel field.
 */
package com.garmerel.boutir.activity.promotion.Campaign

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatImageView

import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.promotion.Models.CampaignDiscountModel
import com.garmerel.boutir.activity.promotion.Models.CampaignFormModel
import com.garmerel.boutir.activity.promotion.Models.CampaignModel
import com.garmerel.boutir.activity.promotion.Models.CreateCampaignFormType
import com.garmerel.boutir.activity.promotion.Models.OfferRequirementFormOption
import com.garmerel.boutir.activity.promotion.Models.TargetType
import com.garmerel.boutir.activity.promotion.Models.TierOfferRequirementModel
import com.garmerel.boutir.activity.promotion.PromotionNewActivityV2
import com.garmerel.boutir.activity.store.deliveryPayment.dialog.EasyParcelSettingSuccessDialog
import com.garmerel.boutir.activity.store.deliveryPayment.dialog.SettingEasyParcelActionType
import com.garmerel.boutir.app.App
import com.garmerel.boutir.app.EventConstant
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.manager.createCampaign
import com.garmerel.boutir.model.CurrencyType
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.ImageUtils
import com.garmerel.boutir.utils.formattedDateStringDateOnly
import com.garmerel.boutir.utils.getFormattedPrice
import com.garmerel.boutir.utils.toDate
import com.garmerel.boutir.utils.inject
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.utils.setTrackEvent
import com.garmerel.boutir.widget.custom.InfoTwoLineTextView
import com.garmerel.boutir.widget.theme.ThemeButton
import com.garmerel.boutir.widget.theme.ThemeLinearLayout
import com.garmerel.boutir.widget.theme.ThemeTextView

import org.greenrobot.eventbus.EventBus

import java.util.TimeZone

class SummaryCampaignActivity : BasicActivity() {
    /**
     * Starts as an empty form and is replaced in initCommon when the intent carries one.
     * callService later writes msOffset into it before it is sent.
     */
    private var createCampaignModel: CampaignFormModel = CampaignFormModel()

    override fun setLayout(): Int? {
        return R.layout.activity_summary_campaign
    }

    /**
     * initCommon must run first because it loads the form that the confirm handler set up in
     * initEvent reads.
     */
    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }

    private fun initCommon() {
        needBackButton = true

        (intent?.getSerializableExtra(PARAMSKEY) as? CampaignFormModel)?.let {
            createCampaignModel = it
        }

        // The free gift and purchase requirement sections start hidden. onBindData makes them
        // visible again only for freeGift and productDiscount campaigns, so these defaults must be
        // set before it runs.
        findViewById<View>(R.id.freeGiftOfferLine).visibility = View.GONE
        findViewById<View>(R.id.freeGiftOfferView).visibility = View.GONE
        findViewById<View>(R.id.freeGiftOfferView).findViewById<AppCompatImageView>(R.id.arrowImageView).visibility = View.GONE
        findViewById<View>(R.id.freeGiftOfferView).findViewById<ThemeTextView>(R.id.titleView).visibility = View.VISIBLE
        findViewById<View>(R.id.freeGiftOfferView).findViewById<ThemeTextView>(R.id.titleView).textSize = 14f

        findViewById<View>(R.id.purchaseRequirementLine).visibility = View.GONE
        findViewById<View>(R.id.purchaseRequirementView).visibility = View.GONE
        findViewById<View>(R.id.purchaseRequirementView).findViewById<AppCompatImageView>(R.id.arrowImageView).visibility = View.GONE
        findViewById<View>(R.id.purchaseRequirementView).findViewById<ThemeTextView>(R.id.titleView).visibility = View.VISIBLE
        findViewById<View>(R.id.purchaseRequirementView).findViewById<ThemeTextView>(R.id.titleView).textSize = 14f
        findViewById<View>(R.id.purchaseRequirementView).findViewById<ThemeTextView>(R.id.titleView).text = this.getString(R.string.TXT_Promotion_Campagin_Purchase_Requirement)

        // The discount section keeps its title, while its hint text stays hidden until onBindData
        // decides to show the placeholder.
        findViewById<View>(R.id.discountOfferView).findViewById<AppCompatImageView>(R.id.arrowImageView).visibility = View.GONE
        findViewById<View>(R.id.discountOfferView).findViewById<ThemeTextView>(R.id.hintTextView).visibility = View.GONE
        findViewById<View>(R.id.discountOfferView).findViewById<ThemeTextView>(R.id.titleView).visibility = View.VISIBLE
        // For delivery fee campaigns, the title and the hint get the same delivery wording.
        if (createCampaignModel.editItemType == CreateCampaignFormType.feeShipping) {
            findViewById<View>(R.id.discountOfferView).findViewById<ThemeTextView>(R.id.titleView).text = this.getString(R.string.TXT_Promotion_Campaign_Edit_Delivery_DiscountOffer)
            findViewById<View>(R.id.discountOfferView).findViewById<ThemeTextView>(R.id.hintTextView).text = this.getString(R.string.TXT_Promotion_Campaign_Edit_Delivery_DiscountOffer)
        }
        // Binding comes last so that its visibility and text changes override the defaults set
        // above.
        onBindData()
    }

    private fun initEvent() {
        val confirmCampaign = findViewById<ThemeButton>(R.id.confirmCampaign)
        // Each confirmed tap picks the event name from the campaign type: seasonal gives
        // order_discount_confirm and feeShipping gives fee_shipping_confirm. Every other type,
        // including firstTimePurchase, falls back to first_time_confirm.
        confirmCampaign.setOnShakeProofClickListener {
            var eventObject = "first_time_confirm"
            if (createCampaignModel.editItemType == CreateCampaignFormType.seasonal) {
                eventObject = "order_discount_confirm"
            } else if (createCampaignModel.editItemType == CreateCampaignFormType.feeShipping) {
                eventObject = "fee_shipping_confirm"
            }
            setTrackEvent(eventObject, "Campaign")
            callService()
        }.addTo()
    }

    //region BINDING METHOD

    private fun onBindData() {
        // Inside run, this is the form model, while findViewById and getString still resolve to
        // the activity.
        createCampaignModel.run {
            findViewById<InfoTwoLineTextView>(R.id.campaignNameView).setContentText(this.campaignName)
            // Types not listed in the when, or a null type, show an empty string as the campaign
            // type.
            findViewById<InfoTwoLineTextView>(R.id.campaignTypeView).setContentText(
                when (this.editItemType) {
                    CreateCampaignFormType.firstTimePurchase -> getString(R.string.TXT_Promotion_Campaign_FirstTime_Off)
                    CreateCampaignFormType.seasonal -> getString(R.string.TXT_Promotion_Campaign_Seasonal_Off)
                    CreateCampaignFormType.feeShipping -> getString(R.string.TXT_Promotion_Campaign_FeeShipping_Name)
                    CreateCampaignFormType.freeGift -> getString(R.string.TXT_Promotion_Campaign_Free_Gift_Name)
                    CreateCampaignFormType.productDiscount -> getString(R.string.TXT_Promotion_Campaign_Bundle_Name)
                    else -> ""
                }
            )

            // First-time-purchase campaigns get a fixed audience label. A selected target below,
            // if one is present, overwrites it.
            if (createCampaignModel.editItemType == CreateCampaignFormType.firstTimePurchase) {
                findViewById<InfoTwoLineTextView>(R.id.audienceView).setContentText(getString(
                    R.string.TXT_Promotion_Campaign_Edit_Audience_Title))
            }

            // With no selected target, the audience row keeps whatever the first-time check above
            // set, or nothing at all.
            if (createCampaignModel.selectedTarget != null) {
                this.selectedTarget?.let { selectedTarget ->
                    val selectedCount = selectedTarget.selectedMember.size
                    when (selectedTarget.targetType) {
                        TargetType.all -> findViewById<InfoTwoLineTextView>(R.id.audienceView).setContentText(getString(
                            R.string.TXT_SSM_People_Filter_All_Members))
                        // Only tiers marked selected are listed, joined with a bare comma, so Gold
                        // and Silver selected show as "Gold,Silver".
                        TargetType.tier -> {
                            val tierArray = selectedTarget.tierArray.filter { it.isSelected }.map { it.tierName }
                            findViewById<InfoTwoLineTextView>(R.id.audienceView).setContentText(tierArray.joinToString(separator = ","))
                        }
                        // The member count is passed to inject under the key "count". For example,
                        // three selected members give "3".
                        TargetType.individual -> {
                            findViewById<InfoTwoLineTextView>(R.id.audienceView).setContentText(getString(R.string.TXT_Promotion_Campaign_Create_Selected_Member_Title).inject(
                                hashMapOf("count" to selectedCount.toString())
                            ))
                        }
                        TargetType.customers -> {
                            findViewById<InfoTwoLineTextView>(R.id.audienceView).setContentText(getString(R.string.TXT_ITEM_Discount_Setting_Apply_To_All_Titile))
                        }
                    }
                }
            }


            // The delivery type row appears only for delivery fee campaigns. It lists the selected
            // delivery names joined by joinToString's default ", " separator.
            if (createCampaignModel.editItemType == CreateCampaignFormType.feeShipping) {
                findViewById<LinearLayout>(R.id.deliveryTypeView).visibility = View.VISIBLE
                findViewById<InfoTwoLineTextView>(R.id.deliveryType).setContentText(createCampaignModel.selectedDeliveries.filter { it.isSelected }.joinToString { it.deliveryName })
            }

            // The free gift view is reused for two campaign types, and only its title changes
            // between them.
            if (createCampaignModel.editItemType == CreateCampaignFormType.freeGift) {
                findViewById<View>(R.id.freeGiftOfferView).findViewById<ThemeTextView>(R.id.titleView).text = getString(R.string.TXT_Promotion_Campaign_Free_Gift_Offer)
            } else if (createCampaignModel.editItemType == CreateCampaignFormType.productDiscount) {
                findViewById<View>(R.id.freeGiftOfferView).findViewById<ThemeTextView>(R.id.titleView).text = getString(R.string.TXT_Promotion_Campaign_Bundle_Discount_Amount)
            }

            // For these two types, the offer and requirement sections replace the plain discount
            // section.
            if (createCampaignModel.editItemType == CreateCampaignFormType.freeGift || createCampaignModel.editItemType == CreateCampaignFormType.productDiscount) {
                findViewById<View>(R.id.freeGiftOfferView).visibility = View.VISIBLE
                findViewById<View>(R.id.freeGiftOfferLine).visibility = View.VISIBLE

                findViewById<View>(R.id.purchaseRequirementView).visibility = View.VISIBLE
                findViewById<View>(R.id.purchaseRequirementLine).visibility = View.VISIBLE

                findViewById<View>(R.id.discountOfferView).visibility = View.GONE
                findViewById<View>(R.id.discountOfferLine).visibility = View.GONE
            }

            // For tier audiences, the tier offer list is paired with the free gift view and the
            // tier requirement list with the purchase requirement view by zip. The item views
            // built for each list are appended to that view's discountItemLayout, because
            // onCreateTierOfferRequireView only inflates them without attaching.
            if (createCampaignModel.selectedTarget?.targetType == TargetType.tier) {
                val tierOfferArray = listOf(createCampaignModel.tierOfferModel, createCampaignModel.tierRequirementModel)
                val viewArray = listOf(findViewById<View>(R.id.freeGiftOfferView),findViewById<View>(R.id.purchaseRequirementView))

                tierOfferArray.zip(viewArray).forEach { (offer, view) ->
                    view.findViewById<ThemeTextView>(R.id.hintTextView).visibility = View.GONE
                    onCreateTierOfferRequireView(requireArray = offer, view = view.findViewById<ThemeLinearLayout>(R.id.discountItemLayout)).let {
                        it.forEach { item ->
                            view.findViewById<ThemeLinearLayout>(R.id.discountItemLayout).addView(item)
                        }
                    }
                }
            } else {
                // Outside tier audiences, the offer model pairs with the free gift view and the
                // requirement model with the purchase requirement view. A null model leaves that
                // view's hint text as it was.
                val selectedProductArray = listOf(createCampaignModel.offerDiscountModel, createCampaignModel.requirementModel)
                val viewArray = listOf(findViewById<View>(R.id.freeGiftOfferView),findViewById<View>(R.id.purchaseRequirementView))

                selectedProductArray.zip(viewArray).forEach { (offer, view) ->
                    if (offer != null) {
                        view.findViewById<ThemeTextView>(R.id.hintTextView)
                            .setTextColor(ColorUtils.shared.getColor(this@SummaryCampaignActivity, R.color.COLOR_Text_Blue))

                        // When products are picked, the hint shows the number of selected
                        // products, using requirement wording when the form type is a requirement
                        // and offer wording otherwise. For any other form option, it shows the
                        // option's description string filled with the currency and the value.
                        if (offer.formOption?.getWillAddProduct() == true) {
                            val productCount = offer.selectedProducts.size.toString()
                            view.findViewById<ThemeTextView>(R.id.hintTextView).text = when {
                                offer.formType?.isRequirement() == true -> getString(R.string.TXT_Promotion_Campaign_Requirement_Preview).inject(hashMapOf("count" to productCount))
                                else -> getString(R.string.TXT_Promotion_Campaign_Offer_Discount_Preview).inject(hashMapOf("count" to productCount))
                            }
                        } else {
                            // The account currency is used when present. Otherwise the HKD
                            // currency name is the fallback, and the same fallback appears
                            // wherever currency is read below.
                            val currency = App.me.account?.currency ?: CurrencyType.HKD.currencyName
                            offer.formOption?.getDescription()?.let {
                                view.findViewById<ThemeTextView>(R.id.hintTextView).text = getString(it).inject(hashMapOf(
                                    "currency" to currency,
                                    "value" to offer.value.toString()
                                ))
                            }
                        }
                    }
                }
            }

            // The discount section follows the first case that matches: a tier audience, then a
            // plain discount model, then a delivery discount, and finally the empty placeholder
            // hint.
            findViewById<View>(R.id.discountOfferView).let { mainView ->
                mainView.findViewById<ThemeTextView>(R.id.hintTextView).visibility = View.GONE

                when {
                    this.selectedTarget?.targetType == TargetType.tier -> {
                        // With a tier audience but no tier discounts, the placeholder is shown.
                        // The return leaves onBindData itself, because run is inline, so the date
                        // and email rows below stay unfilled.
                        if (tierDiscountMode == null) {
                            findViewById<View>(R.id.discountOfferView).findViewById<ThemeTextView>(R.id.hintTextView).visibility = View.VISIBLE
                            findViewById<View>(R.id.discountOfferView).findViewById<ThemeTextView>(R.id.titleView).visibility = View.GONE
                            return
                        }

                        this.tierDiscountMode?.let { tierDiscountArray ->
                            val iconPaths = ArrayList<String>()
                            val names = ArrayList<String>()
                            val models = ArrayList<CampaignDiscountModel>()
                            // The three lists receive one entry per kept tier in the same order,
                            // so index i refers to the same tier in each. Only an empty offer or
                            // the exact text "0.0" is skipped.
                            tierDiscountArray.forEach {
                                // Only tiers with a set, non-zero discount are listed
                                if (it.discount.discountOffer.isNotEmpty() && it.discount.discountOffer != "0.0") {
                                    iconPaths.add(it.tier.displayIcon ?: "")
                                    names.add(it.tier.tierName)
                                    models.add(it.discount)
                                }
                            }
                            onCreateDiscountDetailView(iconPaths = iconPaths, names = names, discountModelArray = models)
                        }
                    }
                    discountModel != null -> {
                        findViewById<View>(R.id.discountOfferView).findViewById<ThemeTextView>(R.id.titleView).visibility = View.VISIBLE
                        // The non-null check in the when condition is what makes this forced
                        // unwrap hold.
                        val discountList = arrayListOf(discountModel!!)
                        onCreateDiscountDetailView(discountModelArray = discountList)
                    }
                    this.deliveryDiscountModel != null -> {
                        val currency = App.me.account?.currency ?: CurrencyType.HKD.currencyName
                        // A missing minimum amount or maximum fee is shown as "0.0".
                        val price = this.deliveryDiscountModel?.minimumAmount?.toString() ?: "0.0"
                        val maxPrice = this.deliveryDiscountModel?.maximumDeliveryFee?.toString() ?: "0.0"
                        var message = ""
                        // Only an explicit false picks the message without a maximum fee. A true
                        // value, or a null one, picks the message that also shows the maximum fee.
                        if (this.deliveryDiscountModel?.hasMaximumDeliveryFee == false) {
                            message = getString(R.string.TXT_Promotion_Campaign_Delivery_Discount_Fee_Display_Message).inject(
                                hashMapOf("currency" to currency, "price" to price)
                            )
                        } else {
                            message = getString(R.string.TXT_Promotion_Campaign_Delivery_Discount_Display_Message).inject(
                                hashMapOf("currency" to currency, "price" to price, "maxCurrency" to currency, "maxPrice" to maxPrice)
                            )
                        }

                        // Inflating against the item layout without attaching it gives the row
                        // that parent's layout params. The row is then added explicitly once its
                        // tier header is hidden and its text is set.
                        val innerView = LayoutInflater.from(this@SummaryCampaignActivity).inflate(R.layout.widget_campaign_discount_item, findViewById<View>(R.id.discountOfferView).findViewById<ThemeLinearLayout>(R.id.discountItemLayout), false).also {
                            it.findViewById<ThemeLinearLayout>(R.id.tierInfoContainerView).visibility = View.GONE
                            it.findViewById<ThemeTextView>(R.id.discountDescView).text = message
                        }
                        findViewById<View>(R.id.discountOfferView).findViewById<ThemeLinearLayout>(R.id.discountItemLayout).addView(innerView)
                        findViewById<View>(R.id.discountOfferView).findViewById<ThemeTextView>(R.id.titleView).visibility = View.VISIBLE
                    }
                    else -> {
                        findViewById<View>(R.id.discountOfferView).findViewById<ThemeTextView>(R.id.hintTextView).visibility = View.VISIBLE
                        findViewById<View>(R.id.discountOfferView).findViewById<ThemeTextView>(R.id.titleView).visibility = View.GONE
                    }
                }
            }


            // Shows "start - end", with each side reduced to a date only.
            findViewById<InfoTwoLineTextView>(R.id.effectiveDateView).setContentText("${createCampaignModel.startDate.toDate.formattedDateStringDateOnly} - ${createCampaignModel.endDate.toDate.formattedDateStringDateOnly}")

            // The email container is visible only for auto-email campaigns. Subject and content
            // are filled in either case, with null shown as empty text.
            findViewById<LinearLayout>(R.id.viaEmailContainerView).visibility = if (createCampaignModel.isAutoEmail) View.VISIBLE else View.GONE
            findViewById<InfoTwoLineTextView>(R.id.emailSubjectView).setContentText(createCampaignModel.emailSubject ?: "")
            findViewById<InfoTwoLineTextView>(R.id.emailContentView).setContentText(createCampaignModel.emailContent ?: "")
        }
    }
    //endregion

    //region CALL SERVICE
    private fun callService() {
        showLoading()
        // rawOffset is the default zone's offset from UTC in milliseconds, ignoring daylight
        // saving. For example, UTC+8 gives 28800000.
        this.createCampaignModel.msOffset = TimeZone.getDefault().rawOffset
        // Free gift and product discount campaigns send "new_campaigns" as the campaign id. Every
        // other type uses the overload without that argument.
        val type = when (this.createCampaignModel.editItemType) {
            CreateCampaignFormType.freeGift, CreateCampaignFormType.productDiscount -> "new_campaigns"
            else -> ""
        }

        if (type.isNotEmpty()) {
            DataRepository.shared.createCampaign(campaignId = type, campaignCreateModel = createCampaignModel) {
                handleCampaignResult(it)
            }
        } else {
            DataRepository.shared.createCampaign(campaignCreateModel = createCampaignModel) {
                handleCampaignResult(it)
            }
        }
    }

    /**
     * The loading state is cleared first in every case. An error takes priority and stops here,
     * and a response with neither an error nor a result shows nothing further.
     */
    private fun handleCampaignResult(response: DataRepository.SingleResponse<CampaignModel>) {
        hideLoading()
        response.throwable?.let {
            showMessageDialog(it.message)
            return
        }
        response.result?.let {
            openSuccessDialog(it)
        }
    }

    private fun openSuccessDialog(campaignModel: CampaignModel) {
        // True only for seasonal campaigns whose created model reports an email promotion. It is
        // handed to the dialog as its fourth argument.
        val isSeasonal: Boolean = this.createCampaignModel.editItemType == CreateCampaignFormType.seasonal && campaignModel.hasEmailPromotion

        val successDialog = EasyParcelSettingSuccessDialog.create(this,
            R.string.TXT_Promotion_Campaign_Create_Success_Title,
            R.string.TXT_Promotion_Campaign_Create_Success_Descirption,
            isSeasonal,
            R.string.TXT_Promotion_Campaign_Create_Success_Share) { action ->
            val mainIntent = Intent(this, PromotionNewActivityV2::class.java)
            // With CLEAR_TOP, an existing promotion screen in the task is reused, and any
            // activities above it are removed.
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)

            val campaignListIntent = Intent(this, CampaignListActivity::class.java)
            // The list screen is told which campaign state type to open on, taken from the created
            // campaign.
            campaignListIntent.putExtra("SELECTEDCAMPAIGNTYPE", campaignModel.stateType)

            when (action) {
                SettingEasyParcelActionType.Done -> {
                    // startActivities builds the back stack in array order, so the campaign list
                    // is shown on top of the main promotion screen.
                    startActivities(arrayOf(mainIntent, campaignListIntent))
                }
                // This action opens the new campaign's detail screen with the share flag, stacked
                // above the promotion screen and the campaign list.
                SettingEasyParcelActionType.Cancel -> {
                    setTrackEvent("order_discount_create_share", "Campaign")
                    val intent = Intent(this, CampaignDetailActivity::class.java).apply {
                        putExtra("CAMPAIGNDETAILKEY", campaignModel)
                        putExtra("SHARECAMPAIGNKEY", true)
                    }
                    startActivities(arrayOf(mainIntent, campaignListIntent, intent))
                }
                else -> {}
            }
            // The refresh event is posted sticky after any dialog action, so subscribers that
            // register later still receive it.
            EventBus.getDefault().postSticky(EventConstant.StoreHotRefresh())
        }
        // Neither the back key nor a touch outside the dialog dismisses it, which leaves its
        // actions as the only way forward.
        successDialog.setCancelable(false)
        successDialog.setCanceledOnTouchOutside(false)
        successDialog.show()
    }
    //endregion

    //region LOCAL METHODS
    private fun onCreateDiscountDetailView(iconPaths: ArrayList<String> = ArrayList(),
                                           names: ArrayList<String> = ArrayList(),
                                           discountModelArray: ArrayList<CampaignDiscountModel>) {

        // Existing discount rows are removed first, so after this call the layout holds only the
        // rows built here.
        findViewById<View>(R.id.discountOfferView).findViewById<ThemeLinearLayout>(R.id.discountItemLayout).removeAllViews()

        // iconPaths and names are optional lists matched to the models by index. An index beyond
        // either list gives empty text for that row.
        discountModelArray.forEachIndexed { index, model ->
            val innerView = LayoutInflater.from(this).inflate(R.layout.widget_campaign_discount_item, findViewById<View>(R.id.discountOfferView).findViewById<ThemeLinearLayout>(R.id.discountItemLayout), false)

            // discountOffer is parsed as a number for this check, and a model whose value is -1 or
            // lower gets no row.
            if (model.discountOffer.toDouble() > -1) {
                val currency = App.me.account?.currency ?: CurrencyType.HKD.currencyName
                val exclude = when (model.isExclude) {
                    true -> getString(R.string.TXT_Promotion_Campaign_Create_Offer_Exculde)
                    else -> getString(R.string.TXT_Promotion_Campaign_Create_Offer_Inculde)
                }

                // The minimum price stays "0.00" unless otherDiscountAmount is non-empty and above
                // zero, in which case it is formatted by getFormattedPrice.
                var minPrice = "0.00"
                if (!model.otherDiscountAmount.isNullOrEmpty() && model.otherDiscountAmount.toDouble() > 0) {
                    minPrice = model.otherDiscountAmount.getFormattedPrice()
                }

                // The details string receives the discount, the currency, the minimum price and
                // the exclude or include wording under the keys shown.
                val detailText = getString(R.string.TXT_Promotion_Campaign_Create_Offer_Details).inject(hashMapOf(
                    "discount" to model.discountOffer,
                    "currency" to currency,
                    "price" to minPrice,
                    "exclude/include" to exclude
                ))

                var iconPath = ""
                // The condition index <= size - 1 is the same as index < size. For example, with
                // two icons, index 2 gets an empty path.
                if (iconPaths.isNotEmpty() && index <= iconPaths.size - 1) {
                    iconPath = iconPaths[index]
                }

                var name = ""
                if (names.isNotEmpty() && index <= names.size - 1) {
                    name = names[index]
                }

                // The tier header appears only when an icon or a name is available. Otherwise the
                // whole tier container is hidden and only the description is shown.
                if (iconPath.isNotEmpty() || name.isNotEmpty()) {
                    innerView.findViewById<View>(R.id.tierInfoView).findViewById<AppCompatImageView>(R.id.tierIcon).visibility = View.GONE
                    innerView.findViewById<View>(R.id.tierInfoView).findViewById<ThemeButton>(R.id.changeTierButton).visibility = View.GONE

                    if (iconPath.isNotEmpty()) {
                        ImageUtils.loadSVG(url = iconPath,
                            imageView = innerView.findViewById<View>(R.id.tierInfoView).findViewById<AppCompatImageView>(R.id.tierIcon))
                    }
                    innerView.findViewById<View>(R.id.tierInfoView).findViewById<ThemeTextView>(R.id.tierNameView).text = name
                } else {
                    innerView.findViewById<ThemeLinearLayout>(R.id.tierInfoContainerView).visibility = View.GONE
                }
                innerView.findViewById<ThemeTextView>(R.id.discountDescView).text = detailText

                findViewById<View>(R.id.discountOfferView).findViewById<ThemeLinearLayout>(R.id.discountItemLayout).addView(innerView)
            }
        }
    }

    /**
     * Builds one detail row per tier option that has something to show, returning the rows
     * unattached so the caller adds them to the given view. A null or empty list returns no rows.
     */
    private fun onCreateTierOfferRequireView(requireArray: List<TierOfferRequirementModel>?, view: ViewGroup): List<View> {
        if (requireArray.isNullOrEmpty()) {
            return listOf()
        }

        val tierIcons = requireArray.map { it.tier.displayIcon }
        val tierNames = requireArray.map { it.tier.tierName }
        // An option is kept when it is noRequirement, has product options, or has a value above
        // zero. Null options are then dropped by mapNotNull.
        val options = requireArray.filter {
            it.option?.formOption == OfferRequirementFormOption.noRequirement ||
                    it.option?.productOptions?.isNotEmpty() == true ||
                    (it.option?.value ?: 0f) > 0
        }.mapNotNull { it.option }

        return options.mapIndexed { index, item ->
            val tierName = if (tierNames.isNotEmpty() && index < tierNames.size) tierNames[index] else ""
            // A missing or null icon at this index falls back to empty text, which hides the icon
            // branch below.
            val tierIcon = tierIcons.getOrNull(index) ?: ""

            // If the option has no form option, the row's description stays empty.
            var optionText = ""
            item.formOption?.let { formOption ->
                optionText = when (formOption) {
                    // Offer and product requirement options describe themselves by the number of
                    // selected products. All other options describe themselves by currency and
                    // value.
                    OfferRequirementFormOption.offer,
                    OfferRequirementFormOption.requireProduct -> {
                        val productCount = item.selectedProducts.size.toString()
                        getString(formOption.getDescription()).inject(hashMapOf("count" to productCount))
                    }
                    else -> {
                        // The value is shown as the text form of the stored number, so 50f is
                        // shown as "50.0".
                        val value = item.value.toString()
                        val currency = App.me.account?.currency ?: CurrencyType.HKD.currencyName
                        getString(formOption.getDescription()).inject(hashMapOf(
                            "currency" to currency,
                            "value" to value
                        ))
                    }
                }
            }

            // Inflated with the target view as parent for layout params but not attached, matching
            // how the caller adds the returned rows itself.
            val itemView = LayoutInflater.from(this).inflate(R.layout.widget_campaign_discount_item, view, false).also {
                if (tierIcon.isNotEmpty() || tierName.isNotEmpty()) {
                    it.findViewById<View>(R.id.tierInfoView).findViewById<AppCompatImageView>(R.id.tierIcon).visibility = View.GONE
                    it.findViewById<View>(R.id.tierInfoView).findViewById<ThemeButton>(R.id.changeTierButton).visibility = View.GONE

                    if (tierIcon.isNotEmpty()) {
                        ImageUtils.loadSVG(url = tierIcon, imageView = it.findViewById<View>(R.id.tierInfoView).findViewById<AppCompatImageView>(R.id.tierIcon))
                    }
                    it.findViewById<View>(R.id.tierInfoView).findViewById<ThemeTextView>(R.id.tierNameView).text = tierName
                } else {
                    it.findViewById<ThemeLinearLayout>(R.id.tierInfoContainerView).visibility = View.GONE
                }
                it.findViewById<ThemeTextView>(R.id.discountDescView).text = optionText
            }

            return@mapIndexed itemView
        }.let {
            return@let it
        }
    }
    //endregion

    companion object {
        /**
         * Intent extra key under which initCommon expects the CampaignFormModel to summarise.
         */
        const val PARAMSKEY = "PARAMSKEY"
    }
}
