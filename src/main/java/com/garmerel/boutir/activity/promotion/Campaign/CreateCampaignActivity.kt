/*
 * Builds a promotion campaign on a form screen. All edits go into one CampaignFormModel, which may
 * arrive pre-filled in the launching intent. Each tappable section opens a child screen. Results
 * come back either as sticky EventBus events, handled by the @Subscribe methods, or as
 * LiveEventBus values observed in initEvent. Every handler first writes the model and then redraws
 * its own section through an update… or onCreate…View helper. The form type read in initCommon
 * decides which sections are shown, and a tier-based target switches the discount, requirement and
 * offer data from single models to per-tier lists. verificationData must pass before the email
 * editor or the summary screen opens; its BTThrowable message is shown in a dialog.
 */
package com.garmerel.boutir.activity.promotion.Campaign

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import com.afollestad.materialdialogs.MaterialDialog
import com.jakewharton.rxbinding4.widget.textChanges
import com.jeremyliao.liveeventbus.LiveEventBus
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.promotion.Dialog.DateSelectDialog
import com.garmerel.boutir.activity.promotion.Models.CampaignDiscountModel
import com.garmerel.boutir.activity.promotion.Models.CampaignFormModel
import com.garmerel.boutir.activity.promotion.Models.CreateCampaignFormType
import com.garmerel.boutir.activity.promotion.Models.FreeShippingDeliveryFromModel
import com.garmerel.boutir.activity.promotion.Models.OfferRequirementFormOption
import com.garmerel.boutir.activity.promotion.Models.OfferRequirementFormType
import com.garmerel.boutir.activity.promotion.Models.OfferRequirementType
import com.garmerel.boutir.activity.promotion.Models.TargetType
import com.garmerel.boutir.activity.promotion.Models.TierDiscountModel
import com.garmerel.boutir.activity.promotion.Models.TierOfferRequirementModel
import com.garmerel.boutir.activity.store.models.TierModel
import com.garmerel.boutir.app.App
import com.garmerel.boutir.app.EventConstantForPromotion
import com.garmerel.boutir.app.EventConstantForStore
import com.garmerel.boutir.model.CurrencyType
import com.garmerel.boutir.utils.BTThrowable
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.ImageUtils
import com.garmerel.boutir.utils.initDateByDay
import com.garmerel.boutir.utils.queryTomorrow
import com.garmerel.boutir.utils.isDateBigger
import com.garmerel.boutir.utils.formatterDate
import com.garmerel.boutir.utils.formattedPrice
import com.garmerel.boutir.utils.toDate
import com.garmerel.boutir.utils.injects
import com.garmerel.boutir.utils.isNumber
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.utils.showConfirmDialog
import com.garmerel.boutir.utils.setTrackEvent
import com.garmerel.boutir.widget.custom.InfoEditTextView
import com.garmerel.boutir.widget.custom.InfoSwitchView
import com.garmerel.boutir.widget.custom.InfoTwoLineTextView
import com.garmerel.boutir.widget.theme.ThemeButton
import com.garmerel.boutir.widget.theme.ThemeLinearLayout
import com.garmerel.boutir.widget.theme.ThemeTextView
import com.garmerel.boutir.widget.theme.ThemeToolbar
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivity
import java.io.Serializable
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.TimeUnit

class CreateCampaignActivity : BasicActivity() {

    /**
     * Reassigned on every showDatePickerDialog call, so it always holds the most recently built
     * picker. Being lateinit, it must not be read before the first picker is created.
     */
    private lateinit var datePickerDialog: MaterialDialog

    /**
     * Controls whether a back press asks for confirmation before finishing.
     */
    private var isNeedToSave = false
    /**
     * Created once, on first access, and never refreshed. Start-date validation therefore compares
     * against that fixed moment, not the time of each pick.
     */
    private val today by lazy {
        Date()
    }

    /**
     * Start date the picker opens on while createCampaignModel.startDate is still the unset marker
     * -1. It is the current date passed through initDateByDay.
     */
    private var startDate = initDateByDay(Date())
    /**
     * End date the picker opens on while createCampaignModel.endDate is -1. queryTomorrow builds
     * it with the time fields 23, 59, 59, 59, the same fields used whenever an end date is stored.
     */
    private var endDate = queryTomorrow(23, 59, 59, 59)

    /**
     * Upper bound for both dates. The date-picker callback rejects any picked date that
     * isDateBigger reports as later than this.
     */
    private var serviceEndDate: Date? = null     // service subscription end date

    /**
     * With isNeedToSave set, the screen finishes only after the discard dialog reports a
     * confirmation. Cancelling the dialog keeps the screen open.
     */
    override fun onBackPressed() {
        if (isNeedToSave) {
            showConfirmDialog(getString(R.string.TXT_PRODUCT_Discard_Input), true) { isConfirm ->
                if (isConfirm) {
                    finish()
                }
            }
        } else {
            finish()
        }
    }

    /**
     * The one model this screen edits. It is replaced wholesale by the intent extra in initCommon
     * and handed whole to the email and summary screens, so any edit that should reach them must
     * be written here.
     */
    private var createCampaignModel = CampaignFormModel()

    override fun setLayout(): Int = R.layout.activity_create_campaign

    override fun onBindView(savedInstanceState: Bundle?) {
        // initCommon runs first because it may replace createCampaignModel and it hides or
        // retitles the views that initEvent then wires up.
        initCommon()
        initEvent()
    }

    companion object {
        /**
         * Intent-extra key under which a caller may pass a CampaignFormModel to pre-fill the form.
         */
        const val CREATECAMPIANTYPEKEY = "CREATECAMPIANTYPEKEY"
    }

    override fun onStart() {
        super.onStart()
        // The registration lasts only while the screen is started. Child screens therefore post
        // their results while this one is stopped, and those results arrive here only because
        // every subscriber below is sticky: EventBus replays the latest sticky event when onStart
        // registers again.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun campaignDiscountOfferUpdate(event: EventConstantForStore.CampaignDiscountOfferUpdate) {
        // Removing the sticky event after handling stops the same result from being applied again
        // on the next onStart. The same pattern is used in every handler below.
        EventBus.getDefault().removeStickyEvent(event)

        // A single discount used when the target is not tier based. onUpdateDiscountOfferData
        // redraws the discount section from it.
        createCampaignModel.discountModel = event.discount
        onUpdateDiscountOfferData()
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun campaignTierDiscountUpdate(event: EventConstantForStore.CampaignTierDiscountUpdate) {
        EventBus.getDefault().removeStickyEvent(event)

        // The existing list is emptied and refilled in place rather than replaced. If
        // tierDiscountMode is null, both calls are skipped and the redraw shows the empty hint.
        createCampaignModel.tierDiscountMode?.clear()
        createCampaignModel.tierDiscountMode?.addAll(event.discount)
        onUpdateDiscountOfferData()
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun campaignDidSelectedType(event: EventConstantForStore.CampaignDidSelectedUpdate) {
        EventBus.getDefault().removeStickyEvent(event)

        // Keeps the existing discount of each tier that is still selected and gives newly selected
        // tiers an empty CampaignDiscountModel. Example: with discounts set for tiers A and B,
        // selecting B and C keeps B's discount, adds a blank one for C and drops A.
        val selectedTiers = event.targetType.tierArray.filter { it.isSelected }
        val refreshData = selectedTiers.map { tier ->
            createCampaignModel.tierDiscountMode?.firstOrNull { it.tier.id == tier.id }
                ?: TierDiscountModel(tier, CampaignDiscountModel())
        }.toMutableList()

        // The discount list is replaced before selectedTarget, and both are set before
        // updateTargetMember. The redraw it triggers reads these fields.
        createCampaignModel.tierDiscountMode = refreshData
        createCampaignModel.selectedTarget = event.targetType

        updateTargetMember()
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun campaignUpdateEmailContent(event: EventConstantForStore.CampaignUpdateEmailInfo) {
        EventBus.getDefault().removeStickyEvent(event)

        // Copies only the email flag, subject and content from the returned model. All other
        // fields of the local model are left as they are.
        val model = event.createCampaignModel
        createCampaignModel.isAutoEmail = model.isAutoEmail
        createCampaignModel.emailContent = model.emailContent
        createCampaignModel.emailSubject = model.emailSubject
        // Only a true isAutoEmail makes the template row visible. A false value leaves the row's
        // visibility unchanged.
        if (model.isAutoEmail) {
            findViewById<LinearLayout>(R.id.emailTemplateView).visibility = View.VISIBLE
            findViewById<InfoTwoLineTextView>(R.id.emailTemplateInfoView).setTitle(model.emailSubject ?: "")
        }
        // The switch state is set here because the switch click handler unchecks it while the
        // email screen is open. It ends up checked only when the email screen reports isAutoEmail
        // as true.
        findViewById<InfoSwitchView>(R.id.promoteViaEmailView).getSwitchView().isChecked = model.isAutoEmail
        isOpenSettingEmailInfo = false
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun campaignDeliveryTypesUpdate(event: EventConstantForPromotion.CampaignDeliveryTypesUpdate) {
        EventBus.getDefault().removeStickyEvent(event)

        // Stores the whole list returned by the delivery screen, including unselected entries.
        // updateDeliveryType filters on isSelected when it draws the row.
        createCampaignModel.selectedDeliveries = event.freeShippingDeliveryFromModels
        updateDeliveryType()
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun campaignDeliveryDiscountUpdate(event: EventConstantForPromotion.CampaignDeliveryDiscountUpdate) {
        EventBus.getDefault().removeStickyEvent(event)

        // A null model here makes updateDeliveryDiscount fall back to the empty hint.
        createCampaignModel.deliveryDiscountModel = event.campaignDeliveryDiscountModel
        updateDeliveryDiscount()
    }

    private var isOpenSettingEmailInfo = true
    private fun initCommon(){
        // Turns on the toolbar back button for this screen.
        needBackButton = true

        (intent.getSerializableExtra(CREATECAMPIANTYPEKEY) as? CampaignFormModel)?.let {
            // A missing extra, or one that is not a CampaignFormModel, leaves the default empty
            // model in place.
            createCampaignModel = it
        }

        // campaign end date
        val endTime = App.me.account?.campaignEndDate.let  { if(it == 0L) 2145830400000L else it} ?: 2145830400000L
        serviceEndDate = endTime.toDate

        // default email info
        val promoteViaEmailView = findViewById<InfoSwitchView>(R.id.promoteViaEmailView)
        // Hidden for every form type except seasonal, whose branch below shows it again.
        promoteViaEmailView.visibility = View.GONE

        // firstTimePurchase, seasonal and feeShipping hide the free-gift offer and
        // purchase-requirement sections and their divider lines. freeGift and productDiscount
        // instead hide the discount-offer section. Any other type keeps the layout as inflated.
        when (createCampaignModel.editItemType) {
            CreateCampaignFormType.firstTimePurchase -> {
                findViewById<ThemeLinearLayout>(R.id.freeGiftOfferView).visibility = View.GONE
                findViewById<ThemeLinearLayout>(R.id.purchaseRequirementView).visibility = View.GONE
                findViewById<View>(R.id.freeGiftViewLine).visibility = View.GONE
                findViewById<View>(R.id.purchaseRequirementViewLine).visibility = View.GONE
                findViewById<ThemeToolbar>(R.id.newToolbar).setTitle(R.string.TXT_Promotion_Campaign_FirstTime_Off)
                // First-time purchase shows a fixed audience text instead of a value chosen on a
                // target screen.
                findViewById<InfoTwoLineTextView>(R.id.targetAudience).setContentText(getString(R.string.TXT_Promotion_Campaign_Edit_Audience_Title))
            }
            CreateCampaignFormType.seasonal -> {
                findViewById<ThemeLinearLayout>(R.id.freeGiftOfferView).visibility = View.GONE
                findViewById<ThemeLinearLayout>(R.id.purchaseRequirementView).visibility = View.GONE
                findViewById<View>(R.id.freeGiftViewLine).visibility = View.GONE
                findViewById<View>(R.id.purchaseRequirementViewLine).visibility = View.GONE
                findViewById<ThemeToolbar>(R.id.newToolbar).setTitle(R.string.TXT_Promotion_Campaign_Seasonal_Off)

                promoteViaEmailView.visibility = View.VISIBLE
                findViewById<InfoTwoLineTextView>(R.id.targetAudience).setShowRightIcon(true)
            }
            CreateCampaignFormType.feeShipping -> {
                findViewById<ThemeLinearLayout>(R.id.freeGiftOfferView).visibility = View.GONE
                findViewById<ThemeLinearLayout>(R.id.purchaseRequirementView).visibility = View.GONE
                findViewById<View>(R.id.freeGiftViewLine).visibility = View.GONE
                findViewById<View>(R.id.purchaseRequirementViewLine).visibility = View.GONE
                findViewById<ThemeToolbar>(R.id.newToolbar).setTitle(R.string.TXT_Promotion_Campaign_FeeShipping_Name)
                findViewById<InfoTwoLineTextView>(R.id.targetAudience).setShowRightIcon(true)

                findViewById<InfoTwoLineTextView>(R.id.targetAudience).setTitle(getString(R.string.TXT_Promotion_Campaign_Edit_Audience))
                // The delivery-type row appears only for fee shipping, and only that row's click
                // opens the delivery selector.
                findViewById<LinearLayout>(R.id.deliveryTypeView).visibility = View.VISIBLE
                // The title and hint are given the same text. Redraw code later copies the title
                // into the hint to restore the empty state.
                findViewById<View>(R.id.discountOfferView).findViewById<ThemeTextView>(R.id.titleView).text = getString(R.string.TXT_Promotion_Campaign_Edit_Delivery_DiscountOffer)
                findViewById<View>(R.id.discountOfferView).findViewById<ThemeTextView>(R.id.hintTextView).text = getString(R.string.TXT_Promotion_Campaign_Edit_Delivery_DiscountOffer)
            }
            CreateCampaignFormType.freeGift -> {
                findViewById<ThemeToolbar>(R.id.newToolbar).setTitle(R.string.TXT_Promotion_Campaign_Free_Gift_Create_Title)
                findViewById<InfoTwoLineTextView>(R.id.targetAudience).setShowRightIcon(true)

                // hide discount offer view
                findViewById<View>(R.id.discountOfferView).visibility = View.GONE
                findViewById<View>(R.id.discountOfferViewLine).visibility = View.GONE
                // The free-gift tier view doubles as the offer section for both freeGift and
                // productDiscount. Only its title text differs between the two.
                findViewById<View>(R.id.freeGiftTierView).findViewById<ThemeTextView>(R.id.titleView).text = getString(R.string.TXT_Promotion_Campaign_Free_Gift_Offer)
                findViewById<View>(R.id.freeGiftTierView).findViewById<ThemeTextView>(R.id.hintTextView).text = getString(R.string.TXT_Promotion_Campaign_Free_Gift_Offer)
            }
            CreateCampaignFormType.productDiscount -> {
                findViewById<ThemeToolbar>(R.id.newToolbar).setTitle(R.string.TXT_Promotion_Campaign_Bundle_Create_Title)
                findViewById<InfoTwoLineTextView>(R.id.targetAudience).setShowRightIcon(true)

                // hide discount offer view
                findViewById<View>(R.id.discountOfferView).visibility = View.GONE
                findViewById<View>(R.id.discountOfferViewLine).visibility = View.GONE
                findViewById<View>(R.id.freeGiftTierView).findViewById<ThemeTextView>(R.id.titleView).text = getString(R.string.TXT_Promotion_Campaign_Bundle_Discount_Amount)
                findViewById<View>(R.id.freeGiftTierView).findViewById<ThemeTextView>(R.id.hintTextView).text = getString(R.string.TXT_Promotion_Campaign_Bundle_Discount_Amount)
            }
            else -> {
                // Normal
            }
        }

        // These sizes and titles are applied for every form type, including those whose sections
        // were hidden above.
        findViewById<View>(R.id.freeGiftTierView).findViewById<ThemeTextView>(R.id.titleView).textSize = 14.0f
        findViewById<View>(R.id.purchaseRequirementTierView).findViewById<ThemeTextView>(R.id.titleView).textSize = 14.0f
        findViewById<View>(R.id.purchaseRequirementTierView).findViewById<ThemeTextView>(R.id.titleView).text = getString(R.string.TXT_Promotion_Campagin_Purchase_Requirement)
        findViewById<View>(R.id.purchaseRequirementTierView).findViewById<ThemeTextView>(R.id.hintTextView).text = getString(R.string.TXT_Promotion_Campagin_Purchase_Requirement)
    }

    private fun initEvent(){
        // select target audience ( campaign / fee shipping )
        findViewById<InfoTwoLineTextView>(R.id.targetAudience).setOnShakeProofClickListener {
            handleTargetAudienceAction()
        }.let { it.addTo() }

        // select target delivery type ( only for fee shipping )
        findViewById<LinearLayout>(R.id.deliveryTypeView).setOnShakeProofClickListener {
            handleTargetDeliveryAction()
        }.let { it.addTo() }

        // select Free gift clickEvent
        findViewById<ThemeLinearLayout>(R.id.freeGiftOfferView).setOnShakeProofClickListener {
            handleOfferRequirementAction(false)
        }.let { it.addTo() }

        // select purchase requirement clickEvent
        findViewById<ThemeLinearLayout>(R.id.purchaseRequirementView).setOnShakeProofClickListener {
            handleOfferRequirementAction(true)
        }.let { it.addTo() }

        // select dicount type
        findViewById<View>(R.id.discountOfferView).setOnShakeProofClickListener {
            // Fee shipping edits a delivery discount. The current one is passed along, when
            // present, so the editor opens pre-filled.
            if (createCampaignModel.editItemType == CreateCampaignFormType.feeShipping) {
                val intent = Intent(this, EditDeliveryDiscountActivity::class.java)
                createCampaignModel.deliveryDiscountModel?.let {
                    intent.putExtra("EDITDELIVERYDISCOUNTMODEL", it)
                }
                startActivity(intent)
            } else {
                // For a tier target, the editor opens only when tierArray has entries. It receives
                // the per-tier list built in campaignDidSelectedType.
                if (createCampaignModel.selectedTarget?.targetType == TargetType.tier) {
                    createCampaignModel.selectedTarget?.let {
                        if (it.tierArray.isNotEmpty()) {
                            startActivity<EditTierDiscountActivity>("EDITTIERDISCOUNTMODELKEY" to (createCampaignModel.tierDiscountMode!!))
                        }
                    }
                } else {
                    // A non-tier target drops any per-tier discounts, so that validation and
                    // redraw use discountModel alone.
                    createCampaignModel.tierDiscountMode = null

                    if (createCampaignModel.discountModel == null) {
                        startActivity<DiscountSettingActivity>()
                    } else {
                        createCampaignModel.discountModel?.let {
                            startActivity<DiscountSettingActivity>("DISCOUNTPARAMSKEY" to it)
                        }
                    }
                }
            }
        }.let { it.addTo() }

        // select start date
        findViewById<InfoTwoLineTextView>(R.id.startDateView).setOnShakeProofClickListener {
            showDatePickerDialog()
        }.let { it.addTo() }

        // select end date
        findViewById<InfoTwoLineTextView>(R.id.endDateView).setOnShakeProofClickListener {
            showDatePickerDialog(false)
        }.let { it.addTo() }

        // select view button
        findViewById<ThemeButton>(R.id.viewCampaign).setOnShakeProofClickListener {
            onViewData()
        }.let { it.addTo() }

        // promote view email
        findViewById<InfoSwitchView>(R.id.promoteViaEmailView).getSwitchView().setOnClickListener {
            // By the time this click listener runs, the switch already shows its new state.
            // Turning it on opens the email screen, after validation, and at once unchecks the
            // switch until campaignUpdateEmailContent reports back. Turning it off hides the
            // template row and clears the stored subject and content.
            if(findViewById<InfoSwitchView>(R.id.promoteViaEmailView).getSwitchView().isChecked) {
                openSettingEmail()
                createCampaignModel.isAutoEmail = true
                findViewById<InfoSwitchView>(R.id.promoteViaEmailView).getSwitchView().isChecked = false
                isOpenSettingEmailInfo = false
            }else{
                findViewById<LinearLayout>(R.id.emailTemplateView).visibility = View.GONE
                createCampaignModel.isAutoEmail = false
                createCampaignModel.emailContent = null
                createCampaignModel.emailSubject = null
                isOpenSettingEmailInfo = true
            }
        }

        // edit email template
        findViewById<InfoTwoLineTextView>(R.id.emailTemplateInfoView).setOnShakeProofClickListener {
            try{
                verificationData()

                // Raw offset of the default time zone in milliseconds, without daylight saving.
                // For example, UTC+8 gives 28800000. It is stored on the model before the model is
                // handed to the email screen.
                val mSOffset = TimeZone.getDefault().rawOffset
                createCampaignModel.msOffset = mSOffset

                startActivity<CampaignCreateEmailActivity>("CREATECAMPAIGNFORMMODELKEY" to createCampaignModel)
            }catch (e:BTThrowable){
                showMessageDialog(e.message)
            }
        }.let { it.addTo() }

        // edit name
        findViewById<InfoEditTextView>(R.id.campaignName).contentView.textChanges()
            .skip(1)
            .debounce(10, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .map {
                it.toString()
            }.subscribe {
                createCampaignModel.campaignName = it.trim()
            }.let { it.addTo() }

        // Single-target (non-tier) requirement or offer results arrive under this key.
        // observe(this) ties delivery to this activity's lifecycle.
        LiveEventBus.get("REQUIREMENT_TYPE", OfferRequirementType::class.java).observe(this) {
            updateOfferRequirement(it)
        }

        LiveEventBus.get("TIER_RESULT", List::class.java).observe(this) {
            // The raw List is cast item by item to TierOfferRequirementModel.
            // updateTierOfferRequirement then stores it in the list chosen by the isRequirement
            // field.
            updateTierOfferRequirement(it.map { item -> item as TierOfferRequirementModel })
        }
    }

    /**
     * Puts both the offer and requirement sections back to their empty state. Item rows are
     * removed, titles hidden, and the title text is copied into the hint, drawn in the theme text
     * colour.
     */
    private fun resetOfferRequirement() {
        findViewById<View>(R.id.freeGiftTierView).findViewById<ThemeLinearLayout>(R.id.discountItemLayout).removeAllViews()
        findViewById<View>(R.id.freeGiftTierView).findViewById<ThemeTextView>(R.id.titleView).visibility = View.GONE
        findViewById<View>(R.id.freeGiftTierView).findViewById<ThemeTextView>(R.id.hintTextView).visibility = View.VISIBLE
        findViewById<View>(R.id.freeGiftTierView).findViewById<ThemeTextView>(R.id.hintTextView).text = findViewById<View>(R.id.freeGiftTierView).findViewById<ThemeTextView>(R.id.titleView).text
        findViewById<View>(R.id.freeGiftTierView).findViewById<ThemeTextView>(R.id.hintTextView).setTextColor(ColorUtils.shared.getColor(this, R.color.COLOR_Theme_text))

        findViewById<View>(R.id.purchaseRequirementTierView).findViewById<ThemeLinearLayout>(R.id.discountItemLayout).removeAllViews()
        findViewById<View>(R.id.purchaseRequirementTierView).findViewById<ThemeTextView>(R.id.titleView).visibility = View.GONE
        findViewById<View>(R.id.purchaseRequirementTierView).findViewById<ThemeTextView>(R.id.hintTextView).visibility = View.VISIBLE
        findViewById<View>(R.id.purchaseRequirementTierView).findViewById<ThemeTextView>(R.id.hintTextView).text = findViewById<View>(R.id.purchaseRequirementTierView).findViewById<ThemeTextView>(R.id.titleView).text
        findViewById<View>(R.id.purchaseRequirementTierView).findViewById<ThemeTextView>(R.id.hintTextView).setTextColor(ColorUtils.shared.getColor(this, R.color.COLOR_Theme_text))
    }

    /**
     * Records which section last opened the editor, true for purchase requirement and false for
     * offer. An untyped TIER_RESULT can then be stored in the matching list, since it is the
     * default for updateTierOfferRequirement's isRequirement.
     */
    private var isRequirement = true
    private fun updateOfferRequirement(formData: OfferRequirementType) {
        // The form type, not the isRequirement field, decides whether this result becomes the
        // purchase requirement or the offer. The matching section switches to the blue hint style.
        val isPurchaseRequirement = formData.formType!!.isRequirement()
        if (isPurchaseRequirement) {
            createCampaignModel.requirementModel = formData
            findViewById<View>(R.id.purchaseRequirementTierView).findViewById<ThemeTextView>(R.id.titleView).visibility = View.VISIBLE
            findViewById<View>(R.id.purchaseRequirementTierView).findViewById<ThemeTextView>(R.id.hintTextView).visibility = View.VISIBLE
            findViewById<View>(R.id.purchaseRequirementTierView).findViewById<ThemeTextView>(R.id.hintTextView).setTextColor(ColorUtils.shared.getColor(this, R.color.COLOR_Text_Blue))
        } else {
            createCampaignModel.offerDiscountModel = formData
            findViewById<View>(R.id.freeGiftTierView).findViewById<ThemeTextView>(R.id.titleView).visibility = View.VISIBLE
            findViewById<View>(R.id.freeGiftTierView).findViewById<ThemeTextView>(R.id.hintTextView).visibility = View.VISIBLE
            findViewById<View>(R.id.freeGiftTierView).findViewById<ThemeTextView>(R.id.hintTextView).setTextColor(ColorUtils.shared.getColor(this, R.color.COLOR_Text_Blue))
        }

        // The hint text is chosen by option. offer and discountFreeGift fill the offer hint with
        // the product count. noRequirement and requirePrice fill the requirement hint with
        // currency and value. discountPercentage and discountCopuon fill the offer hint with
        // currency and value. requireProduct fills the requirement hint with the count. Example:
        // requireProduct with 3 selected products injects count "3".
        val formOption = formData.formOption
        val value = formData.value.toString()
        val products = formData.selectedProducts.size.toString()
        // Falls back to the HKD currency name when the account or its currency is null. The same
        // fallback is used wherever a price is shown below.
        val currency = App.me.account?.currency ?: CurrencyType.HKD.currencyName
        formOption?.let {
            when (it) {
                OfferRequirementFormOption.offer,
                OfferRequirementFormOption.discountFreeGift -> {
                    findViewById<View>(R.id.freeGiftTierView).findViewById<ThemeTextView>(R.id.hintTextView).text = injects(getString(formOption.getDescription()), hashMapOf("count" to products))
                }
                OfferRequirementFormOption.noRequirement,
                OfferRequirementFormOption.requirePrice -> {
                    findViewById<View>(R.id.purchaseRequirementTierView).findViewById<ThemeTextView>(R.id.hintTextView).text = injects(getString(formOption.getDescription()), hashMapOf("currency" to currency, "value" to value))
                }
                OfferRequirementFormOption.discountPercentage, OfferRequirementFormOption.discountCopuon -> {
                    findViewById<View>(R.id.freeGiftTierView).findViewById<ThemeTextView>(R.id.hintTextView).text = injects(getString(formOption.getDescription()), hashMapOf("currency" to currency, "value" to value))
                }
                OfferRequirementFormOption.requireProduct -> {
                    findViewById<View>(R.id.purchaseRequirementTierView).findViewById<ThemeTextView>(R.id.hintTextView).text = injects(getString(formOption.getDescription()), hashMapOf("count" to products))
                }
                else -> {
                }
            }
        }
    }

    private fun handleTargetAudienceAction() {
        hideKB()

        // The normal form type has no audience screen, so the tap only hides the keyboard.
        if (createCampaignModel.editItemType == CreateCampaignFormType.normal) return
        val intent = Intent(this, CampaignTargetMenuActivity::class.java)

        // The current target is sent, when one exists, so the audience screen can open with it
        // already selected.
        intent.putExtra("SELECTCAMPAIGNFORMTYPEKEY", createCampaignModel.editItemType)
        createCampaignModel.selectedTarget?.let { intent.putExtra("SELECTEDTARGETTYPEKEY", it) }
        startActivity(intent)
    }

    private fun handleTargetDeliveryAction() {
        hideKB()

        val intent = Intent(this, CampaignTargetDeliveryActivity::class.java)
        // The delivery list is cast to Serializable so it can be sent as an intent extra.
        intent.putExtra("SELECTEDDELIVERYTYPEKEY", createCampaignModel.selectedDeliveries as Serializable)
        startActivity(intent)
    }

    private fun handleOfferRequirementAction(isRestriction: Boolean) {
        hideKB()

        // Stored before any screen opens, so the tier result that comes back later can be filed
        // under the section that opened it.
        isRequirement = isRestriction
        val isTier = createCampaignModel.selectedTarget?.targetType == TargetType.tier
        // Tapping purchase requirement takes its form type from
        // OfferRequirementFormType.requirement for the campaign type. Tapping the offer section
        // gives offer for freeGift and discount for everything else. Example: productDiscount
        // offer tap → discount.
        val formType = if (isRestriction) {
            OfferRequirementFormType.requirement(createCampaignModel.editItemType)
        } else {
            when (createCampaignModel.editItemType) {
                CreateCampaignFormType.freeGift -> {
                    OfferRequirementFormType.offer
                }
                else -> {
                    OfferRequirementFormType.discount
                }
            }
        }

        // one empty option per tier
        val tierModelMapper: (List<TierModel>) -> List<TierOfferRequirementModel> = { tiers ->
            tiers.map { TierOfferRequirementModel(it, null) }
        }

        // Tier mode clears the single requirement and offer models. Each per-tier list is created
        // only when it is still null, with one entry holding a null option for every tier in
        // tierArray, so choices already made survive re-opening the editor.
        if (isTier) {
            createCampaignModel.offerDiscountModel = null
            createCampaignModel.requirementModel = null
            createCampaignModel.selectedTarget?.tierArray?.let { tier ->
                if (isRestriction) {
                    if(createCampaignModel.tierRequirementModel == null) {
                        createCampaignModel.tierRequirementModel = tierModelMapper(tier).toMutableList()
                    }
                } else {
                    if(createCampaignModel.tierOfferModel == null) {
                        createCampaignModel.tierOfferModel = tierModelMapper(tier).toMutableList()
                    }
                }

                // Only the offer form gets a custom header; other form types pass an empty string.
                val customHeaderTitle = when (formType) {
                    OfferRequirementFormType.offer -> { getString(R.string.TXT_Promotion_Campaign_Bundle_Select_Product) }
                    else -> { "" }
                }

                startActivity<TierOfferRequirementActivity>(
                    "navTitle" to getString(formType.titleRes()),
                    "headerTitle" to customHeaderTitle,
                    "formType" to formType,
                    "tierOptionModels" to if (isRestriction) createCampaignModel.tierRequirementModel!! else createCampaignModel.tierOfferModel!!
                )
            }
        } else {
            // Single-target mode clears the per-tier lists. An existing model is reopened for
            // editing, otherwise a fresh one comes from createBy for the chosen form type.
            createCampaignModel.tierOfferModel = null
            createCampaignModel.tierRequirementModel = null

            var model: OfferRequirementType? = if (isRestriction) {
                createCampaignModel.requirementModel
            } else {
                createCampaignModel.offerDiscountModel
            }

            model = model ?: OfferRequirementType.createBy(formType)
            val intent = Intent(this, EditOfferRequirementActivity::class.java)
            intent.putExtra("REQUIREMENT_TYPE", model as Serializable)
            startActivity(intent)
        }
    }

    private fun onUpdateDiscountOfferData() {
        // The hint is hidden first and shown again only in the branches where no discount data
        // exists.
        findViewById<View>(R.id.discountOfferView).findViewById<ThemeTextView>(R.id.hintTextView).visibility = View.GONE

        if (createCampaignModel.selectedTarget?.targetType == TargetType.tier) { // tier
            // In tier mode, a null list shows the empty hint. Otherwise one row is drawn per tier
            // that has a discount.
            if (createCampaignModel.tierDiscountMode == null) {
                findViewById<View>(R.id.discountOfferView).findViewById<ThemeTextView>(R.id.hintTextView).visibility = View.VISIBLE
                findViewById<View>(R.id.discountOfferView).findViewById<ThemeTextView>(R.id.titleView).visibility = View.GONE
            } else {
                findViewById<View>(R.id.discountOfferView).findViewById<ThemeTextView>(R.id.titleView).visibility = View.VISIBLE
                createCampaignModel.tierDiscountMode?.let {
                    val icons = mutableListOf<String>()
                    val names = mutableListOf<String>()
                    val models = mutableListOf<CampaignDiscountModel>()
                    it.forEach { model ->
                        if (model.discount.discountOffer.isNotEmpty() && model.discount.discountOffer != "0.0") {
                            icons.add(model.tier.displayIcon ?: "")
                            names.add(model.tier.tierName)
                            models.add(model.discount)
                        }
                    }
                    onCreateDiscountDetailView(icons, names, models)
                }
            }
        } else {
            if (createCampaignModel.discountModel == null) {
                findViewById<View>(R.id.discountOfferView).findViewById<ThemeTextView>(R.id.hintTextView).visibility = View.VISIBLE
                findViewById<View>(R.id.discountOfferView).findViewById<ThemeTextView>(R.id.titleView).visibility = View.GONE
            } else {
                createCampaignModel.discountModel?.let {
                    findViewById<View>(R.id.discountOfferView).findViewById<ThemeTextView>(R.id.titleView).visibility = View.VISIBLE
                    // The single discount is drawn without icon or name, so its row hides the
                    // tier-info container.
                    onCreateDiscountDetailView(discountModelArray = arrayListOf(it))
                }
            }
        }
    }

    /**
     * Redraws the audience text. It also redraws the requirement and offer sections, because their
     * shape depends on whether the target is tier based.
     */
    private fun updateTargetMember() {
        var displayMessage = getString(R.string.TXT_SSM_People_Filter_All_Members)

        createCampaignModel.selectedTarget?.let {
            val isTier = it.targetType == TargetType.tier
            if (isTier) {
                // In tier mode the stored per-tier lists are redrawn, with no new data.
                updateTierOfferRequirement()
            } else {
                // Outside tier mode the sections are first reset and then redrawn from whichever
                // single models exist. Offer is drawn first, then requirement.
                resetOfferRequirement()
                createCampaignModel.offerDiscountModel?.let {
                    updateOfferRequirement(it)
                }

                createCampaignModel.requirementModel?.let {
                    updateOfferRequirement(it)
                }
            }

            // Only the individual target uses the member count. Example: 5 selected members fills
            // "count" with "5".
            val count = it.selectedMember.size
            displayMessage = when (it.targetType) {
                TargetType.customers -> {
                    getString(R.string.TXT_Promotion_Campaign_Edit_Target_All_Customers_Title)
                }
                TargetType.all -> {
                    getString(R.string.TXT_SSM_People_Filter_All_Members)
                }
                TargetType.individual -> {
                    injects(getString(R.string.TXT_Promotion_Campaign_Create_Selected_Member_Title), hashMapOf("count" to count.toString()))
                }
                TargetType.tier -> {
                    // Selected tier names are joined with a bare comma, for example "Gold,Silver".
                    it.tierArray.filter { it.isSelected }.map { it.tierName }.joinToString(",")
                }
            }
        }

        // With no target selected, the all-members text set at the top is shown.
        findViewById<InfoTwoLineTextView>(R.id.targetAudience).setContentText(displayMessage)
    }

    private fun updateDeliveryType() {
        // Each selected delivery is turned into text by DeliveryNameTransform and joined with
        // joinToString's default ", " separator. An empty selection gives an empty string.
        var displayMessage = createCampaignModel.selectedDeliveries.filter { it.isSelected }.joinToString(transform = DeliveryNameTransform)
        findViewById<InfoTwoLineTextView>(R.id.deliveryType).setContentText(displayMessage)
    }

    private fun updateDeliveryDiscount() {
        // The single delivery row is rebuilt from scratch, so repeated updates never stack rows.
        findViewById<View>(R.id.discountOfferView).findViewById<ThemeTextView>(R.id.hintTextView).visibility = View.GONE
        findViewById<View>(R.id.discountOfferView).findViewById<ThemeLinearLayout>(R.id.discountItemLayout).removeAllViews()
        createCampaignModel.deliveryDiscountModel?.let {
            val currency = App.me.account?.currency ?: CurrencyType.HKD.currencyName
            // Without a maximum delivery fee the message shows only the minimum amount. With one,
            // it also shows maxPrice from maximumDeliveryFee, in the same currency.
            val discountDesc = if (!it.hasMaximumDeliveryFee) {
                injects(getString(R.string.TXT_Promotion_Campaign_Delivery_Discount_Fee_Display_Message), hashMapOf("currency" to currency, "price" to it.minimumAmount.toString()))
            } else {
                injects(getString(R.string.TXT_Promotion_Campaign_Delivery_Discount_Display_Message), hashMapOf("currency" to currency, "price" to it.minimumAmount.toString(), "maxCurrency" to currency, "maxPrice" to it.maximumDeliveryFee.toString()))
            }
            val view = LayoutInflater.from(this).inflate(R.layout.widget_campaign_discount_item, findViewById<View>(R.id.discountOfferView).findViewById<ThemeLinearLayout>(R.id.discountItemLayout), false)
            view.findViewById<ThemeLinearLayout>(R.id.tierInfoContainerView).visibility = View.GONE
            view.findViewById<ThemeTextView>(R.id.discountDescView).text = discountDesc
            findViewById<View>(R.id.discountOfferView).findViewById<ThemeLinearLayout>(R.id.discountItemLayout).addView(view)
            findViewById<View>(R.id.discountOfferView).findViewById<ThemeTextView>(R.id.titleView).visibility = View.VISIBLE
        } ?: run {
            findViewById<View>(R.id.discountOfferView).findViewById<ThemeTextView>(R.id.hintTextView).visibility = View.VISIBLE
            findViewById<View>(R.id.discountOfferView).findViewById<ThemeTextView>(R.id.titleView).visibility = View.GONE
        }
    }

    /**
     * Called with no arguments, it only redraws from the stored lists. Called with a list, it
     * first stores a copy under the requirement or offer list chosen by isRequirement.
     */
    private fun updateTierOfferRequirement(tierModel: List<TierOfferRequirementModel>? = null, isRequirement: Boolean = this.isRequirement) {
        tierModel?.let {
            if (isRequirement) {
                createCampaignModel.tierRequirementModel = it.toMutableList()
            } else {
                createCampaignModel.tierOfferModel = it.toMutableList()
            }
        }
        // Both hints go back to the theme text colour, because updateOfferRequirement may have
        // turned them blue in single-target mode.
        findViewById<View>(R.id.freeGiftTierView).findViewById<ThemeTextView>(R.id.hintTextView).setTextColor(ColorUtils.shared.getColor(this, R.color.COLOR_Theme_text))
        findViewById<View>(R.id.purchaseRequirementTierView).findViewById<ThemeTextView>(R.id.hintTextView).setTextColor(ColorUtils.shared.getColor(this, R.color.COLOR_Theme_text))
        // The rows are drawn only for a tier target. Otherwise the stored lists are kept but
        // nothing is drawn.
        if (createCampaignModel.selectedTarget?.targetType == TargetType.tier) {
            findViewById<View>(R.id.freeGiftTierView).findViewById<ThemeLinearLayout>(R.id.discountItemLayout).removeAllViews()
            findViewById<View>(R.id.purchaseRequirementTierView).findViewById<ThemeLinearLayout>(R.id.discountItemLayout).removeAllViews()

            val tierOfferView = onCreateTierOfferRequireView(createCampaignModel.tierOfferModel, findViewById<View>(R.id.freeGiftTierView).findViewById<ThemeLinearLayout>(R.id.discountItemLayout))
            tierOfferView.forEach {
                findViewById<View>(R.id.freeGiftTierView).findViewById<ThemeLinearLayout>(R.id.discountItemLayout).addView(it)
            }
            val tierRequirementView = onCreateTierOfferRequireView(createCampaignModel.tierRequirementModel, findViewById<View>(R.id.purchaseRequirementTierView).findViewById<ThemeLinearLayout>(R.id.discountItemLayout))
            tierRequirementView.forEach {
                findViewById<View>(R.id.purchaseRequirementTierView).findViewById<ThemeLinearLayout>(R.id.discountItemLayout).addView(it)
            }

            // free gift view
            if (createCampaignModel.isTierOfferEmpty()) {
                findViewById<View>(R.id.freeGiftTierView).findViewById<ThemeTextView>(R.id.titleView).visibility = View.GONE
                findViewById<View>(R.id.freeGiftTierView).findViewById<ThemeTextView>(R.id.hintTextView).visibility = View.VISIBLE
                findViewById<View>(R.id.freeGiftTierView).findViewById<ThemeTextView>(R.id.hintTextView).text = findViewById<View>(R.id.freeGiftTierView).findViewById<ThemeTextView>(R.id.titleView).text
            } else {
                findViewById<View>(R.id.freeGiftTierView).findViewById<ThemeTextView>(R.id.titleView).visibility = View.VISIBLE
                findViewById<View>(R.id.freeGiftTierView).findViewById<ThemeTextView>(R.id.hintTextView).visibility = View.GONE
            }

            // purchase requirement view
            if (createCampaignModel.isTierRequirementEmpty()) {
                findViewById<View>(R.id.purchaseRequirementTierView).findViewById<ThemeTextView>(R.id.titleView).visibility = View.GONE
                findViewById<View>(R.id.purchaseRequirementTierView).findViewById<ThemeTextView>(R.id.hintTextView).visibility = View.VISIBLE
                findViewById<View>(R.id.purchaseRequirementTierView).findViewById<ThemeTextView>(R.id.hintTextView).text = findViewById<View>(R.id.purchaseRequirementTierView).findViewById<ThemeTextView>(R.id.titleView).text
            } else {
                findViewById<View>(R.id.purchaseRequirementTierView).findViewById<ThemeTextView>(R.id.titleView).visibility = View.VISIBLE
                findViewById<View>(R.id.purchaseRequirementTierView).findViewById<ThemeTextView>(R.id.hintTextView).visibility = View.GONE
            }
        }
    }

    /**
     * The start picker is the default. The end picker is opened by passing false.
     */
    private fun showDatePickerDialog(isSelectedStart: Boolean = true) {
        // The picker opens on the stored date when one exists, with -1 meaning unset. Otherwise it
        // uses the startDate or endDate field defaults. Stored end dates are shown with the
        // end-of-day time fields.
        val datePickerStartDate = if (isSelectedStart) {
            if (createCampaignModel.startDate.toInt() == -1) {
                startDate
            } else {
                initDateByDay(createCampaignModel.startDate.toDate)
            }
        } else {
            if (createCampaignModel.endDate.toInt() == -1) {
                endDate
            } else {
                initDateByDay(createCampaignModel.endDate.toDate, 23, 59, 59, 59)
            }
        }

        // Runs on each date change in the dialog. Because the dialog's month is one-based and
        // Calendar's is zero-based, a callback month of 3 becomes Calendar index 2, with the time
        // at 00:00.
        val callbackDate: (year: Int, month: Int, day: Int) -> Unit = { year, month, day ->
            val calendar = Calendar.getInstance()
            calendar.set(year, month - 1, day, 0, 0)

            val dateSelected = calendar.time
            if (isSelectedStart) {
                // A start date is stored only when it is after today and not after serviceEndDate.
                // A rejected pick shows a message and keeps the previous value.
                if (!dateSelected.isDateBigger(today)) {
                    showMessageDialog(R.string.TXT_Promotion_Campaign_Create_StartDate_Validate_Desc)
                } else if (serviceEndDate != null && dateSelected.isDateBigger(serviceEndDate!!)) {
                    showMessageDialog(R.string.TXT_Promotion_Campaign_Check_StartDate_Title)
                } else {
                    createCampaignModel.startDate = initDateByDay(dateSelected).time
                }
            } else {
                // An end date must be after the stored start date and not after serviceEndDate. It
                // is then stored with the end-of-day time fields.
                if (!dateSelected.isDateBigger(createCampaignModel.startDate.toDate)) {
                    showMessageDialog(R.string.TXT_Promotion_Campaign_Create_EndDate_Validate_Hint)
                } else if (serviceEndDate != null && dateSelected.isDateBigger(serviceEndDate!!)) {
                    showMessageDialog(R.string.TXT_Promotion_Campaign_Check_EndDate_Title)
                } else {
                    createCampaignModel.endDate = initDateByDay(dateSelected, 23, 59, 59, 59).time
                }
            }
        }

        // On confirm, a date left unset, for example because no valid change was picked, is filled
        // from the date the picker opened on. An already-set date is simply written to its row
        // label.
        datePickerDialog = DateSelectDialog.create(context = this,
            date = datePickerStartDate,
            changeDateCallBack = callbackDate,
            completion = { _, isConfirmation ->
                if (isConfirmation) {
                    if (isSelectedStart) {
                        if (createCampaignModel.startDate.toInt() == -1) {
                            createCampaignModel.startDate = initDateByDay(datePickerStartDate).time
                            findViewById<InfoTwoLineTextView>(R.id.startDateView).setContentText(datePickerStartDate.formatterDate)
                        } else {
                            findViewById<InfoTwoLineTextView>(R.id.startDateView).setContentText(createCampaignModel.startDate.toDate.formatterDate)
                        }
                    } else {
                        if (createCampaignModel.endDate.toInt() == -1) {
                            createCampaignModel.endDate = initDateByDay(datePickerStartDate, 23, 59, 59, 59).time
                            findViewById<InfoTwoLineTextView>(R.id.endDateView).setContentText(datePickerStartDate.formatterDate)
                        } else {
                            findViewById<InfoTwoLineTextView>(R.id.endDateView).setContentText(createCampaignModel.endDate.toDate.formatterDate)
                        }
                    }
                }
            })
        datePickerDialog.show()
    }
    /**
     * The email screen opens only after the whole form passes verificationData. A failure shows
     * its message instead.
     */
    private fun openSettingEmail(){
        try{
            verificationData()
            startActivity<CampaignCreateEmailActivity>("CREATECAMPAIGNFORMMODELKEY" to createCampaignModel)
        }catch (e:BTThrowable){
            showMessageDialog(e.message)
        }
    }
    /**
     * Checks run in a fixed order and stop at the first failure, which is thrown as a BTThrowable
     * carrying a user-facing message and a numeric code. Example: a seasonal campaign with an
     * empty name fails on the name check before the target is ever checked.
     */
    private fun verificationData(){
        hideKB()

        /// campaign name
        if (createCampaignModel.campaignName.isEmpty()) {
            throw BTThrowable("${getString(R.string.TXT_APP_Msg_input_field)} : ${getString(R.string.TXT_Promotion_Campaign_Edit_Name)}", 669)
        }

        /// target selected
        if (listOf(CreateCampaignFormType.seasonal, CreateCampaignFormType.feeShipping, CreateCampaignFormType.freeGift, CreateCampaignFormType.productDiscount).contains(createCampaignModel.editItemType)) {
            if (createCampaignModel.selectedTarget == null) {
                throw BTThrowable(getString(R.string.TXT_PROMOTION_Please_Select) + " : " + getString(R.string.TXT_Promotion_Campaign_Detail_Target_Customer), 669)
            }

            if (createCampaignModel.selectedTarget?.targetType == TargetType.individual) {
                if (createCampaignModel.selectedTarget?.selectedMember != null && createCampaignModel.selectedTarget?.selectedMember!!.isEmpty()) {
                    throw BTThrowable(getString(R.string.TXT_PROMOTION_Please_Select) + " : " + getString(R.string.TXT_Promotion_Campaign_Member_List_Header), 669)
                }
            }
        }

        /// delivery select
        if (createCampaignModel.editItemType == CreateCampaignFormType.feeShipping) {
            if (createCampaignModel.selectedDeliveries.isNullOrEmpty()) {
                throw BTThrowable(getString(R.string.TXT_Promotion_Campaign_Create_Discount_Hint) + " : " + getString(R.string.TXT_Promotion_Campaign_Edit_Delivery_Covered_Title), 669)
            }

            if (createCampaignModel.deliveryDiscountModel == null) {
                throw BTThrowable(getString(R.string.TXT_Promotion_Campaign_Create_Discount_Hint) + " : " + getString(R.string.TXT_Promotion_Campaign_Fee_Shipping_Off), 669)
            }
        }
        /// discount select
        else if (!(createCampaignModel.editItemType == CreateCampaignFormType.freeGift || createCampaignModel.editItemType == CreateCampaignFormType.productDiscount)) {
            if (!(createCampaignModel.discountModel != null || createCampaignModel.tierDiscountMode != null)) {
                throw BTThrowable(getString(R.string.TXT_Promotion_Campaign_Create_Discount_Hint) + " : " + getString(R.string.TXT_Promotion_Campaign_Seasonal_Off), 669)
            }
        }
        // For a tier target on discount-type campaigns, each tier's offer must be a number above 0
        // and below 100. Example: "12.5" passes, while "", "0.0", "abc", "0" and "100" each fail
        // with their own message.
        if (createCampaignModel.selectedTarget?.targetType == TargetType.tier) {
            if ((createCampaignModel.editItemType != CreateCampaignFormType.freeGift && createCampaignModel.editItemType != CreateCampaignFormType.productDiscount)) {
                createCampaignModel.tierDiscountMode?.forEach {
                    val tier = it.tier
                    val discount = it.discount
                    if (discount.discountOffer.isEmpty() || discount.discountOffer == "0.0") {
                        throw BTThrowable(injects(getString(R.string.TXT_SSM_Campaign_Tier_Discount_Offer_Title), hashMapOf("tierName" to tier.tierName)), 699)
                    }

                    if (!discount.discountOffer.isNumber()) {
                        throw BTThrowable(injects(getString(R.string.TXT_SSM_Campaign_Tier_Minimum_Purchase_Title), hashMapOf("tierName" to tier.tierName)), 699)
                    }

                    if (discount.discountOffer.toDouble() <= 0) {
                        throw BTThrowable(getString(R.string.TXT_PROMOTION_Error_Require_Discount_Percent) + " [" + tier.tierName + "]", 699)
                    }

                    if (discount.discountOffer.toDouble() >= 100) {
                        throw BTThrowable(getString(R.string.TXT_PROMOTION_Error_Invalid_Discount_Percent) + " [" + tier.tierName + "]", 699)
                    }

                    // handle other discount
                    if (discount.isOtherDiscount) {
                        if (!discount.otherDiscountAmount.isNumber()) {
                            throw BTThrowable(getString(R.string.TXT_PROMOTION_Error_Require_Minimal_Order), 699)
                        } else if (discount.otherDiscountAmount.toDouble() <= 0) {
                            throw BTThrowable(getString(R.string.TXT_PROMOTION_Error_Require_Minimal_Order), 699)
                        }
                    }
                }
            }
        }

        /// purchase requirement & offer
        if (listOf(CreateCampaignFormType.freeGift, CreateCampaignFormType.productDiscount).contains(createCampaignModel.editItemType)) {
            val purchaseRequierment = getString(R.string.TXT_PROMOTION_Please_Select) + " : " + getString(R.string.TXT_Promotion_Campagin_Purchase_Requirement)
            val offerRequirement = if (createCampaignModel.editItemType == CreateCampaignFormType.freeGift) {
                getString(R.string.TXT_PROMOTION_Please_Select) + " : " + getString(R.string.TXT_Promotion_Campaign_Free_Gift_Offer)
            } else {
                getString(R.string.TXT_Promotion_Campagin_Offer_Requriement_Header)
            }
            if (createCampaignModel.selectedTarget?.targetType == TargetType.tier) {
                if (createCampaignModel.tierRequirementModel == null || createCampaignModel.tierRequirementModel!!.any { it.option == null }) {
                    throw BTThrowable(purchaseRequierment, 699)
                }

                if (createCampaignModel.tierOfferModel == null || createCampaignModel.tierOfferModel!!.any { it.option == null }) {
                    throw BTThrowable(offerRequirement, 699)
                }
            } else {
                if (createCampaignModel.requirementModel == null) {
                    throw BTThrowable(purchaseRequierment, 699)
                }

                if (createCampaignModel.offerDiscountModel == null) {
                    throw BTThrowable(offerRequirement, 699)
                }
            }
        }

        /// start date
        if (createCampaignModel.startDate == -1L) {
            throw BTThrowable(getString(R.string.TXT_PROMOTION_Please_Select) + " : " + getString(R.string.TXT_Promotion_Campaign_Create_StartDate_Hint), 699)
        }

        /// end date
        if (createCampaignModel.endDate == -1L) {
            throw BTThrowable(getString(R.string.TXT_PROMOTION_Please_Select) + " : " + getString(R.string.TXT_Promotion_Campaign_Create_EndDate_Hint), 699)
        }

        if (createCampaignModel.startDate.toDate.isDateBigger(createCampaignModel.endDate.toDate)) {
            throw BTThrowable(getString(R.string.TXT_Promotion_Campaign_Create_EndDate_Validate_Hint), 669)
        }
    }

    // preview campaign
    private fun onViewData(){
        try{
            verificationData()

            // Every type other than seasonal and fee shipping is tracked under
            // "first_time_preview".
            var eventTitle = "first_time_preview"
            if ( createCampaignModel.editItemType == CreateCampaignFormType.seasonal) {
                eventTitle = "order_discount_preview"
            } else if ( createCampaignModel.editItemType == CreateCampaignFormType.feeShipping) {
                eventTitle = "fee_shipping_preview"
            }
            setTrackEvent(eventTitle, "Campaign")


            startActivity<SummaryCampaignActivity>("PARAMSKEY" to createCampaignModel)
        }catch (e:BTThrowable){
            showMessageDialog(e.message)
        }
    }

    /**
     * Clears the discount section and adds one row per discount, with icon and name taken from the
     * same index. Missing entries become empty strings. A row with neither icon nor name hides its
     * tier-info container.
     */
    private fun onCreateDiscountDetailView(iconPaths: MutableList<String> = mutableListOf(), names: MutableList<String> = mutableListOf(), discountModelArray: MutableList<CampaignDiscountModel>) {
        findViewById<View>(R.id.discountOfferView).findViewById<ThemeLinearLayout>(R.id.discountItemLayout).removeAllViews()

        discountModelArray.forEachIndexed { index, it: CampaignDiscountModel ->
            val view = LayoutInflater.from(this).inflate(R.layout.widget_campaign_discount_item, findViewById<View>(R.id.discountOfferView).findViewById<ThemeLinearLayout>(R.id.discountItemLayout), false)
            if (it.discountOffer.toDouble() > -1) {
                val currency = App.me.account?.currency ?: CurrencyType.HKD.currencyName
                val conditionType = if (it.isExclude) {
                    getString(R.string.TXT_Promotion_Campaign_Create_Offer_Exculde)
                } else {
                    getString(R.string.TXT_Promotion_Campaign_Create_Offer_Inculde)
                }

                // An empty or non-positive other-discount amount is shown as "0.00". Otherwise the
                // amount is formatted by formattedPrice.
                val otherDiscountNumber = if (it.otherDiscountAmount.isNotEmpty() && it.otherDiscountAmount.toDouble() > 0) {
                    it.otherDiscountAmount.formattedPrice
                } else {
                    "0.00"
                }

                // The include/exclude wording comes from isExclude and fills the "exclude/include"
                // placeholder.
                val discountDesc = injects(getString(R.string.TXT_Promotion_Campaign_Create_Offer_Details), hashMapOf("discount" to it.discountOffer, "currency" to currency, "price" to otherDiscountNumber, "exclude/include" to conditionType))
                val iconPath = if (iconPaths.isNotEmpty() && index <= iconPaths.size - 1) iconPaths[index] else ""
                val tierName = if (names.isNotEmpty() && index <= names.size - 1) names[index] else ""

                // icon & name view
                if (iconPath.isEmpty() && tierName.isEmpty()) {
                    view.findViewById<ThemeLinearLayout>(R.id.tierInfoContainerView).visibility = View.GONE
                } else {
                    view.findViewById<View>(R.id.tierInfoView).findViewById<AppCompatImageView>(R.id.tierIcon).visibility = View.GONE
                    view.findViewById<View>(R.id.tierInfoView).findViewById<ThemeButton>(R.id.changeTierButton).visibility = View.GONE
                    if (iconPath.isNotEmpty()) {
                        // loadSVG is called only when there is a non-empty icon path.
                        ImageUtils.loadSVG(url = iconPath, imageView = view.findViewById<View>(R.id.tierInfoView).findViewById<AppCompatImageView>(R.id.tierIcon))
                    }
                    view.findViewById<View>(R.id.tierInfoView).findViewById<ThemeTextView>(R.id.tierNameView).text = tierName
                }

                // discount desc view
                view.findViewById<ThemeTextView>(R.id.discountDescView).text = discountDesc
                findViewById<View>(R.id.discountOfferView).findViewById<ThemeLinearLayout>(R.id.discountItemLayout).addView(view)
            }
        }
    }

    /**
     * Builds, but does not attach, one row per tier option. The caller adds the rows to the
     * container; the container is used here only as the inflation parent. A null or empty list
     * returns an empty list.
     */
    private fun onCreateTierOfferRequireView(models: MutableList<TierOfferRequirementModel>?, container: ViewGroup): MutableList<View> {
        val views = mutableListOf<View>()

        if (models.isNullOrEmpty() ) return views

        val imgViewArray = models.map { it.tier.displayIcon ?: "" }
        val tierNameArray = models.map { it.tier.tierName }
        // Entries with a null option are dropped. Of the rest, an option is kept only if it is
        // noRequirement, has product options or has a value above 0.
        val options = models.mapNotNull { it.option }.filter { it.formOption == OfferRequirementFormOption.noRequirement || it.productOptions.isNotEmpty() || it.value > 0 }

        options.forEachIndexed { index, it: OfferRequirementType ->
            val tierName = if (tierNameArray.isNotEmpty() && index < tierNameArray.size) tierNameArray[index] else ""
            val imgView = if (imgViewArray.isNotEmpty() && index < imgViewArray.size) imgViewArray[index] else ""

            // offer and requireProduct show the selected-product count. Every other option shows
            // currency and value. A null formOption gives an empty description.
            val description = it.formOption?.let { option ->
                when (option) {
                    OfferRequirementFormOption.offer, OfferRequirementFormOption.requireProduct -> {
                        injects(getString(option.getDescription()), hashMapOf("count" to it.selectedProducts.size.toString()))
                    }
                    else -> {
                        val currency = App.me.account?.currency ?: CurrencyType.HKD.currencyName
                        injects(getString(option.getDescription()), hashMapOf("currency" to currency, "value" to it.value.toString()))
                    }
                }
            } ?: ""

            val view = LayoutInflater.from(this).inflate(R.layout.widget_campaign_discount_item, container, false)

            // icon & name view
            if (imgView.isEmpty() && tierName.isEmpty()) {
                view.findViewById<ThemeLinearLayout>(R.id.tierInfoContainerView).visibility = View.GONE
            } else {
                view.findViewById<View>(R.id.tierInfoView).findViewById<AppCompatImageView>(R.id.tierIcon).visibility = View.GONE
                view.findViewById<View>(R.id.tierInfoView).findViewById<ThemeButton>(R.id.changeTierButton).visibility = View.GONE
                if (imgView.isNotEmpty()) {
                    ImageUtils.loadSVG(url = imgView, imageView = view.findViewById<View>(R.id.tierInfoView).findViewById<AppCompatImageView>(R.id.tierIcon))
                }
                view.findViewById<View>(R.id.tierInfoView).findViewById<ThemeTextView>(R.id.tierNameView).text = tierName
            }

            // discount desc view
            view.findViewById<ThemeTextView>(R.id.discountDescView).text = description
            views.add(view)
        }

        return views
    }

}
