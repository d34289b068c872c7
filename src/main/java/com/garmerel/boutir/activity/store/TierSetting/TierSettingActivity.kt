/*
 * Runs a multi-step tier setup screen that keeps every tier in the shared createTierFormModel list
 * and renders it into the tierInfoView container. In the begin state each non-basic tier gets a
 * plain name field, and Next validates the tiers and opens UpgradeConditionActivity. When that
 * screen posts a sticky TierUpdateConditionType event, the subscriber copies the condition type
 * onto all tiers and switches the form to the end state. updateUI then redraws every tier as an
 * editable card with name, spending and condition fields. Next and the toolbar save action both
 * run verificationData first and show any BTThrowable as a message dialog.
 */
package com.garmerel.boutir.activity.store.TierSetting

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat

import com.google.android.material.textfield.TextInputLayout
import com.jakewharton.rxbinding4.widget.textChanges
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.store.TierSetting.Dialog.TierCommonDialog
import com.garmerel.boutir.activity.store.models.ConditionType
import com.garmerel.boutir.activity.store.models.TierCreateFormModel
import com.garmerel.boutir.activity.store.models.TierModel
import com.garmerel.boutir.activity.store.models.TierSettingStatusType
import com.garmerel.boutir.app.App
import com.garmerel.boutir.app.EventConstantForStore
import com.garmerel.boutir.model.CurrencyType
import com.garmerel.boutir.utils.BTThrowable
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.ScreenSizeUtil
import com.garmerel.boutir.utils.inject
import com.garmerel.boutir.utils.isNumber
import com.garmerel.boutir.utils.isEditTextEnable
import com.garmerel.boutir.utils.setHintColor
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.utils.setTrackEvent
import com.garmerel.boutir.widget.NToolbar
import com.garmerel.boutir.widget.custom.OmegaCenterIconButton
import com.garmerel.boutir.widget.theme.ThemeButton
import com.garmerel.boutir.widget.theme.ThemeLinearLayout
import com.garmerel.boutir.widget.theme.ThemeTextInputEditText
import com.garmerel.boutir.widget.theme.ThemeTextInputLayout

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

import java.util.concurrent.TimeUnit

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivity

class TierSettingActivity : BasicActivity() {

    /**
     * Guards onStart so the intro screen opens only once per activity instance, not on every
     * return from another screen.
     */
    private var isFirstTimeLoad = true
    /**
     * Single source of truth for the tiers; every view writes its edits straight back into the
     * TierModel objects held here.
     */
    private val createTierFormModel: TierCreateFormModel by lazy {
        TierCreateFormModel()
    }

    override fun setLayout(): Any {
        return R.layout.activity_tier_setting
    }
    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }
    /**
     * Registering here and unregistering in onStop means events only arrive while the screen is
     * visible. Sticky events posted while it was covered by UpgradeConditionActivity are still
     * delivered on the next onStart.
     */
    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
        if (isFirstTimeLoad) {
            isFirstTimeLoad = !isFirstTimeLoad
            startActivity<SettingIntroActivity>()
        }
    }
    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }
    /**
     * Sticky so the result from UpgradeConditionActivity survives until this activity
     * re-registers. The event is removed first so a later onStart does not apply it a second time.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun tierUpdateConditionType(event: EventConstantForStore.TierUpdateConditionType) {
        EventBus.getDefault().removeStickyEvent(event)
        val conditionType = event.conditionType
        // Every tier shares one condition type. A new tier added later copies the last tier's
        // type, which keeps them in step.
        createTierFormModel.tierCreateModel.forEach { tierModel ->
            tierModel.conditionType = conditionType
        }
        createTierFormModel.settingStatusType = TierSettingStatusType.end
        updateUI()
    }
    /**
     * Indexing [1] needs the form model to already hold an entry at index 0 before this add.
     * Otherwise it throws IndexOutOfBoundsException. Index 0 gets the fixed basic label and the
     * new tier gets an editable name field.
     */
    private fun initCommon() {
        createTierFormModel.tierCreateModel.add(TierModel.createTier("", 11002))
        onCreateBasicTierNameView()
        onCreateTierNameView(createTierFormModel.tierCreateModel[1], getString(R.string.TXT_Store_Tier_Placeholder_Sample))
    }
    private fun initEvent() {
        addTo(findViewById<NToolbar>(R.id.toolbar).leftIconView.setOnShakeProofClickListener {
            finish()
        })
        addTo(findViewById<com.garmerel.boutir.widget.custom.OmegaCenterIconButton>(R.id.addOtherTier).setOnShakeProofClickListener {
            // With four tiers already present, size is 4 > 3, so the add is refused; the list
            // therefore never grows past four entries.
            if (createTierFormModel.tierCreateModel.size > 3) {
                showMessageDialog(R.string.TXT_APP_Store_Tier_Masimun_Title)
                return@setOnShakeProofClickListener
            }
            val lastModel = createTierFormModel.tierCreateModel.last()
            val tierModel = TierModel()
            tierModel.tierName = ""
            // Taking the last createId plus one gives each new tier an id one higher than the
            // current tail. For example, after 5 the next tier gets 6. These ids are later stored
            // as view tags on its card fields.
            tierModel.createId = lastModel.createId + 1
            tierModel.conditionType = lastModel.conditionType
            createTierFormModel.tierCreateModel.add(tierModel)
            // The new tier's view must match the current layout: a name-only field before the
            // condition step, a full card after it.
            if (createTierFormModel.settingStatusType == TierSettingStatusType.begin) {
                onCreateTierNameView(tierModel, getString(R.string.TXT_Store_Tier_Placeholder_Sample))
            } else {
                onCreateTierCardView(tierModel)
            }
        })
        addTo(findViewById<ThemeButton>(R.id.nextButton).setOnShakeProofClickListener {
            hideKB()

            setTrackEvent("setup tier_proceed to criteria", "SSM")

            // Validation failures arrive as BTThrowable and stop navigation; only a fully valid
            // form reaches UpgradeConditionActivity.
            try {
                verificationData()
                // The first tier's condition type is passed as the starting value. Because all
                // tiers share one type, any tier would give the same value.
                startActivity<UpgradeConditionActivity>("EDITCONDITIONTYPEKEY" to createTierFormModel.tierCreateModel.first().conditionType.identifier, "ISENTERWITHDEITKEY" to EditConditionType.create.identifier)
            } catch (error: BTThrowable) {
                showMessageDialog("${error.message} [${error.errorCode}] ")
            }
        })
        // The save path runs the same validation as Next but can be reached in either state.
        addTo(findViewById<NToolbar>(R.id.toolbar).rightTextView.setOnShakeProofClickListener {
            callServiceSaveTierLevel()

            setTrackEvent("setup tier_save", "SSM")
        })
    }
    @Throws(Exception::class)
    private fun verificationData() {
        // Falls back to the HKD currency name when the account or its currency is null, so the
        // message template always has a value.
        val currency = App.me.account?.currency ?: CurrencyType.HKD.currencyName
        var previousName = ""
        var previousSpending = "0.0"
        // Basic tiers are skipped entirely and never update previousName or previousSpending, so
        // comparisons are only between consecutive non-basic tiers.
        createTierFormModel.tierCreateModel.forEach { tierModel ->
            if (!tierModel.isBasic) {
                if (tierModel.tierName.isEmpty()) {
                    val msg = getString(R.string.TXT_Store_Tier_Name_Empty_Hint)
                    throw BTThrowable(msg, 699)
                }
                // Spending is only checked after the condition step, since the begin-state views
                // have no spending field.
                if (createTierFormModel.settingStatusType == TierSettingStatusType.end) {
                    // Only the literal "0.0" is caught here. An input of "0" passes this check,
                    // but it then equals the initial previousSpending of 0.0 on the first
                    // non-basic tier and fails the next equality check.
                    if (tierModel.totalSpending.isEmpty() || tierModel.totalSpending == "0.0") {
                        val dict = linkedMapOf("currency" to currency)
                        val errorTitle = getString(R.string.TXT_APP_Msg_input_field)
                        val name = tierModel.tierName
                        val title = getString(R.string.TXT_Promotion_Campaign_Seasonal_Member_Filter_Spending)
                        val errorMsg = "$errorTitle( $name )${title.inject(dict)}"
                        throw BTThrowable(errorMsg, 699)
                    }
                    if (!tierModel.totalSpending.isNumber()) {
                        val msg = "${getString(R.string.TXT_Change_ShippingFee_Error_Title)} (${tierModel.tierName}) "
                        throw BTThrowable(msg, 699)
                    }
                    // Compares numerically, so "500" and "500.0" count as equal and raise the
                    // duplicate-spending message naming both tiers. Only equality is rejected; a
                    // lower value than the previous tier passes.
                    if (tierModel.totalSpending.toDouble() == previousSpending.toDouble()) {
                        val dict = linkedMapOf("tierName1" to tierModel.tierName, "tierName2" to previousName)
                        val msg = getString(R.string.TXT_Store_Tier_Verification_Spending_Hint)
                        throw BTThrowable(msg.inject(dict), 699)
                    }
                }
                previousSpending = tierModel.totalSpending
                previousName = tierModel.tierName
            }
        }
    }
    private fun onCreateTierNameView(tierModel: TierModel, hintTitle: String) {
        // Inflating with the parent but without attaching gives the view LinearLayout params. That
        // makes the cast after addView valid.
        val contentView = LayoutInflater.from(this).inflate(R.layout.view_info_edit_text, findViewById<ThemeLinearLayout>(R.id.tierInfoView), false)
        contentView.setBackgroundResource(R.color.greyF5)
        contentView.findViewById<ImageView>(R.id.rightArrowView).visibility = View.GONE
        contentView.findViewById<ThemeTextInputLayout>(R.id.contentInputLayout).hint = hintTitle
        contentView.findViewById<ThemeTextInputEditText>(R.id.contentInputView).apply {
            setTextColor(ColorUtils.shared.queryMainBlueTextColor(this@TierSettingActivity))
        }
        findViewById<ThemeLinearLayout>(R.id.tierInfoView).addView(contentView)
        (contentView.layoutParams as LinearLayout.LayoutParams).topMargin = ScreenSizeUtil.shared.dpToPx(19)
        // Reassigning the same params object makes the view pick up the new top margin.
        contentView.layoutParams = contentView.layoutParams as LinearLayout.LayoutParams
        // skip(1) drops the initial emission of the field's current text. The 50 ms debounce
        // stores only the settled value.
        val disposable = contentView.findViewById<ThemeTextInputEditText>(R.id.contentInputView).textChanges().skip(1).debounce(50, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread())
                .map { it.toString() }
                .compose(provider.bindToLifecycle())
                .subscribe {
                    // Names are trimmed here, unlike the card fields, which store raw text.
                    tierModel.tierName = it.trim()
                }
        addTo(disposable)
    }
    /**
     * The basic tier is shown as a fixed, non-editable label in the begin state, so its name never
     * needs validation.
     */
    private fun onCreateBasicTierNameView() {
        val view = AppCompatTextView(this)
        view.text = getString(R.string.TXT_Store_Tier_Level_SetUp_Basic_Name)
        view.textSize = 16f
        view.setTextColor(ContextCompat.getColor(this, R.color.COLOR_Main_Blue_Text))
        view.background = ContextCompat.getDrawable(this, R.drawable.bg_border_grey)
        view.gravity = Gravity.CENTER_VERTICAL
        view.setPadding(15, 0, 10, 0)
        view.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        view.minimumHeight = ScreenSizeUtil.shared.dpToPx(50)
        findViewById<ThemeLinearLayout>(R.id.tierInfoView).addView(view)
    }
    private fun updateUI() {
        // Does nothing outside the end state. It is only called after the condition event sets
        // that state.
        if (createTierFormModel.settingStatusType == TierSettingStatusType.end) {
            findViewById<AppCompatImageView>(R.id.progressImageView).setImageResource(R.drawable.icon_progress_step3)
            findViewById<AppCompatTextView>(R.id.titleLabel).visibility = View.GONE
            findViewById<AppCompatTextView>(R.id.descriptionLabel).gravity = Gravity.CENTER
            findViewById<AppCompatTextView>(R.id.descriptionLabel).text = getString(R.string.TXT_Store_Tier_Completion_Desc)
            // Hiding Next leaves the toolbar's Save text as the way to finish from this state.
            findViewById<ThemeButton>(R.id.nextButton).visibility = View.GONE
            val params = findViewById<com.garmerel.boutir.widget.custom.OmegaCenterIconButton>(R.id.addOtherTier).layoutParams as LinearLayout.LayoutParams
            params.gravity = Gravity.CENTER
            findViewById<com.garmerel.boutir.widget.custom.OmegaCenterIconButton>(R.id.addOtherTier).layoutParams = params
            findViewById<NToolbar>(R.id.toolbar).setRightText(R.string.TXT_APP_Save)
            // Replaces the begin-state name fields with full cards for every tier.
            createTierCardViews()
        }
    }
    /**
     * Clearing first prevents duplicate views. Each rebuild produces exactly one card per model,
     * in list order.
     */
    private fun createTierCardViews() {
        findViewById<ThemeLinearLayout>(R.id.tierInfoView).removeAllViews()
        createTierFormModel.tierCreateModel.forEach { tierModel ->
            onCreateTierCardView(tierModel)
        }
    }
    private fun onCreateTierCardView(itemModel: TierModel) {
        val contentView = LayoutInflater.from(this).inflate(R.layout.widget_tier_setting_card, findViewById<com.garmerel.boutir.widget.theme.ThemeLinearLayout>(R.id.tierInfoView), false)
        // All three fields carry the tier's createId and the card root carries the model itself,
        // linking each view back to its TierModel.
        contentView.findViewById<EditText>(R.id.editTierCardName).tag = itemModel.createId
        contentView.findViewById<EditText>(R.id.editTierSpending).tag = itemModel.createId
        contentView.findViewById<EditText>(R.id.editTierConditionType).tag = itemModel.createId
        contentView.findViewById<TextInputLayout>(R.id.editTierNameCardLayout).hint = getString(R.string.TXT_Store_Tier_Placeholder_Sample)
        val currency = App.me.account?.currency ?: CurrencyType.HKD.currencyName
        contentView.findViewById<TextInputLayout>(R.id.editSpendingLayout).hint = getString(R.string.TXT_Store_Tier_Card_Spending_Title).inject(hashMapOf("currency" to currency))
        contentView.findViewById<TextInputLayout>(R.id.editConditionTypeLayout).hint = getString(R.string.TXT_Store_Tier_Card_Condition_Title)
        contentView.findViewById<TextInputLayout>(R.id.editTierNameCardLayout).setHintColor(R.color.COLOR_Theme_text)
        contentView.findViewById<TextInputLayout>(R.id.editSpendingLayout).setHintColor(R.color.COLOR_Theme_text)
        contentView.findViewById<TextInputLayout>(R.id.editConditionTypeLayout).setHintColor(R.color.COLOR_Theme_text)
        contentView.tag = itemModel
        findViewById<com.garmerel.boutir.widget.theme.ThemeLinearLayout>(R.id.tierInfoView).addView(contentView)
        // The basic tier's name and spending are read-only and it cannot be removed. Other tiers
        // always get a visible remove button.
        if (itemModel.isBasic) {
            contentView.findViewById<EditText>(R.id.editTierCardName).isEditTextEnable(false)
            contentView.findViewById<EditText>(R.id.editTierSpending).isEditTextEnable(false)
            contentView.findViewById<TextInputLayout>(R.id.editTierNameCardLayout).setBackgroundResource(R.color.COLOR_White)
            contentView.findViewById<TextInputLayout>(R.id.editSpendingLayout).setBackgroundResource(R.color.COLOR_White)
            contentView.findViewById<TextInputLayout>(R.id.editConditionTypeLayout).setBackgroundResource(R.color.COLOR_White)
            contentView.findViewById<com.garmerel.boutir.widget.custom.OmegaCenterIconButton>(R.id.removeButton).visibility = View.GONE
        } else {
            contentView.findViewById<com.garmerel.boutir.widget.custom.OmegaCenterIconButton>(R.id.removeButton).visibility = View.VISIBLE
        }
        // The condition field is never typed into; it acts as a button that opens the condition
        // screen.
        contentView.findViewById<EditText>(R.id.editTierConditionType).isEditTextEnable(false)
        contentView.findViewById<EditText>(R.id.editTierCardName).setText(itemModel.tierName)
        if (itemModel.isBasic) {
            contentView.findViewById<EditText>(R.id.editTierSpending).setText(itemModel.totalSpending)
        } else {
            // A spending of zero leaves the field empty so the hint shows instead of "0.0".
            if (itemModel.totalSpending.toDouble() > 0) {
                contentView.findViewById<EditText>(R.id.editTierSpending).setText(itemModel.totalSpending)
            }
        }
        // Any condition type other than singlePurchase is labelled as accumulated purchases.
        when (itemModel.conditionType) {
            ConditionType.singlePurchase -> {
                contentView.findViewById<EditText>(R.id.editTierConditionType).setText(R.string.TXT_Store_Tier_Single_Purchase_Title)
            }
            else -> {
                contentView.findViewById<EditText>(R.id.editTierConditionType).setText(R.string.TXT_Store_Tier_Accumulated_Purchases_Title)
            }
        }
        // These watchers are added after the initial setText calls, so filling the card does not
        // write back into the model.
        contentView.findViewById<EditText>(R.id.editTierCardName).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                itemModel.tierName = s.toString()
            }
        })
        contentView.findViewById<EditText>(R.id.editTierSpending).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                itemModel.totalSpending = s.toString()
            }
        })
        // Opens the condition screen in edit mode. The result comes back through the sticky event
        // and is applied to every tier.
        contentView.findViewById<EditText>(R.id.editTierConditionType).setOnClickListener {
            if (itemModel.isBasic) return@setOnClickListener
            startActivity<UpgradeConditionActivity>("EDITCONDITIONTYPEKEY" to itemModel.conditionType.identifier, "ISENTERWITHDEITKEY" to EditConditionType.edit.identifier)
        }
        contentView.findViewById<com.garmerel.boutir.widget.custom.OmegaCenterIconButton>(R.id.removeButton).setOnClickListener {
            // After removal the whole card list is rebuilt, so the remaining tiers keep their
            // order. The basic tier cannot be removed because its button is hidden.
            createTierFormModel.tierCreateModel.remove(itemModel)
            createTierCardViews()
        }
    }
    private fun callServiceSaveTierLevel() {
        try {
            verificationData()
            // The dialog only appears when validation passes, and its callback finishes the
            // activity.
            TierCommonDialog.create(this, R.drawable.icon_tier_warning, R.string.TXT_APP_Store_Tier_Add_Other_Desc) {
                finish()
            }.show()
        } catch (error: BTThrowable) {
            showMessageDialog("${error.message} [${error.errorCode}] ")
        }
    }
}
