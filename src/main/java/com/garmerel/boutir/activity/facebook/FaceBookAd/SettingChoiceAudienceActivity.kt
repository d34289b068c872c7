/*
 * Edits the targeting of a saved Facebook ad audience: age range, gender and a set of category
 * lists. Each tap or slider release is handed to the view model, and the screen is redrawn only
 * from the LiveData it emits (age range, gender flags, category summaries, loading status and
 * whether there is something to save). Category rows open a child activity with a model built by
 * the view model. The child reports back through the "UpdateAudiences" event-bus key, which makes
 * the view model refresh. Leaving either posts the edited model on "SynchronizeAudiences" and
 * finishes, or first asks how to save.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText

import androidx.lifecycle.Observer

import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.jakewharton.rxbinding4.widget.textChanges
import com.jaygoo.widget.OnRangeChangedListener
import com.jaygoo.widget.RangeSeekBar
import com.jeremyliao.liveeventbus.LiveEventBus
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.SavedAudiencesModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.SettingAudiencesType
import com.garmerel.boutir.activity.facebook.FaceBookAd.viewModels.creation.SettingChoiceAudienceViewModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.widgets.CreateAudienceDialog
import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import com.garmerel.boutir.activity.product.category.widget.CategoryInputView
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.utils.showConfirmDialog
import com.garmerel.boutir.widget.theme.ThemeImageView
import com.garmerel.boutir.widget.theme.ThemeTextView

import kotlinx.android.synthetic.main.activity_setting_choice_audience.*

import org.jetbrains.anko.startActivity
import org.koin.androidx.viewmodel.ext.android.viewModel

class SettingChoiceAudienceActivity : BasicActivity() {
    /**
     * Read once on first use; if the extra is missing, the toolbar gets a null title.
     */
    private val navigationTitle: String? by lazy {
        intent.getStringExtra("AudienceNavigationTitle")
    }

    /**
     * The "save as" name dialog, built in initEvent. openActionDialog and the SuccessAndBack
     * branch both use it, so it must be created before either can run or the lateinit access
     * throws.
     */
    private lateinit var dialog: MaterialDialog

    internal val choiceAudienceViewModel: SettingChoiceAudienceViewModel by viewModel()

    override fun setLayout(): Int? {
        return R.layout.activity_setting_choice_audience
    }

    /**
     * initCommon runs before initEvent, so the view model's observe() and the bus listener are set
     * up before the click handlers and LiveData observers are attached.
     */
    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }

    /**
     * Back is routed through the same unsaved-changes check as the toolbar's left icon.
     */
    override fun onBackPressed() {
        confirmBack()
    }

    override fun onDestroy() {
        // Clears the view model's createAudienceTemplate before the activity is torn down.
        choiceAudienceViewModel.createAdProtocol.createAudienceTemplate = null
        super.onDestroy()
    }

    private fun initCommon() {
        choiceAudienceViewModel.observe()
        // The Boolean payload is ignored. Any post only tells the view model to reload the
        // category data. The observer is bound to this activity's lifecycle.
        LiveEventBus
            .get("UpdateAudiences", Boolean::class.java)
            .observe(this, {
                choiceAudienceViewModel.onUpdateOtherAudience()
            })
        toolbar.setTitle(navigationTitle)
        // This row is hidden, although initEvent still wires its click handler.
        productAudiencesView.visibility = View.GONE
    }

    private fun initEvent() {
        toolbar.leftIconView.setOnShakeProofClickListener { confirmBack() }.addTo()
        toolbar.rightTextView.setOnShakeProofClickListener { openActionDialog() }.addTo()
        // While dragging, the labels show the raw thumb values cut to Int (70 shows as "70", not
        // "65+"). The view model is told only when the touch ends.
        rangeSeekBar.setOnRangeChangedListener(object : OnRangeChangedListener {
            override fun onRangeChanged(
                view: RangeSeekBar,
                leftValue: Float,
                rightValue: Float,
                isFromUser: Boolean
            ) {
                minAgeTextView.text = leftValue.toInt().toString()
                maxAgeTextView.text = rightValue.toInt().toString()
            }

            override fun onStartTrackingTouch(view: RangeSeekBar?, isLeft: Boolean) { }
            override fun onStopTrackingTouch(view: RangeSeekBar?, isLeft: Boolean) {
                // State index 0 is the left (minimum) thumb and index 1 the right (maximum) thumb.
                // Nothing is sent if the view is null.
                view?.rangeSeekBarState?.let {
                    choiceAudienceViewModel.onStopTrackingAgeRange(it[0].value, it[1].value)
                }
            }
        })

        // The audience name and the "serviceKey is null or empty" flag are read once, here. Later
        // changes to tempSaveAudienceModel do not reach the dialog.
        dialog = CreateAudienceDialog
            .create(this, choiceAudienceViewModel.tempSaveAudienceModel.name, choiceAudienceViewModel.tempSaveAudienceModel.serviceKey.isNullOrEmpty())

        dialog.view.findViewById<ThemeImageView>(R.id.closeButton).setOnShakeProofClickListener { dialog.dismiss() }.addTo()

        // Keeps the create button disabled at 0.25 alpha while the name is empty. Typing "A"
        // enables it at full opacity, and clearing the text disables it again.
        dialog.view.findViewById<CategoryInputView>(R.id.inputView).findViewById<EditText>(R.id.editTextView).textChanges()
            .subscribe {
                dialog.view.findViewById<ThemeTextView>(R.id.createButton).isEnabled = it.isNotEmpty()
                dialog.view.findViewById<ThemeTextView>(R.id.createButton).alpha = if (it.isNotEmpty()) 1F else 0.25F
            }.addTo()

        dialog.view.findViewById<ThemeTextView>(R.id.createButton).setOnShakeProofClickListener {
            choiceAudienceViewModel.onSaveChangeAudience(dialog.view.findViewById<CategoryInputView>(R.id.inputView).getContent())
        }.addTo()

        // Same save as the create button, but with true as the second argument; the create button
        // uses the default.
        dialog.view.findViewById<ThemeTextView>(R.id.coverButton).setOnShakeProofClickListener {
            choiceAudienceViewModel.onSaveChangeAudience(dialog.view.findViewById<CategoryInputView>(R.id.inputView).getContent(), true)
        }.addTo()

        // The toolbar's right action is enabled at full opacity only when the view model reports
        // unsaved changes. Otherwise it is disabled at half opacity.
        choiceAudienceViewModel.isNeedToSave.observe(this, {
            toolbar.rightTextView.alpha = if (it) 1F else 0.5F
            toolbar.rightTextView.isEnabled = it
        })

        maleSelectView.setOnShakeProofClickListener { choiceAudienceViewModel.onUpdateMaleStatus() }.addTo()
        femaleSelectView.setOnShakeProofClickListener { choiceAudienceViewModel.onUpdateFemaleStatus() }.addTo()

        // These rows go through toChangeAudiences, and their summaries are refreshed by
        // onUpdateFromData.
        behaviorsView.setOnShakeProofClickListener {
            toChangeAudiences(SettingAudiencesType.behaviors, getString(R.string.TXT_Facebook_Setting_Ad_Target_Behaviors_Title))
        }.addTo()

        familyStatusesView.setOnShakeProofClickListener {
            toChangeAudiences(SettingAudiencesType.familyStatuses, getString(R.string.TXT_Facebook_Setting_Ad_Target_Family_Statuses_Title))
        }.addTo()

        incomeView.setOnShakeProofClickListener {
            toChangeAudiences(SettingAudiencesType.income, getString(R.string.TXT_Facebook_Setting_Ad_Target_Income_Title))
        }.addTo()

        industriesView.setOnShakeProofClickListener {
            toChangeAudiences(SettingAudiencesType.industries, getString(R.string.TXT_Facebook_Setting_Ad_Target_Industries_Title))
        }.addTo()

        interestsView.setOnShakeProofClickListener {
            toChangeAudiences(SettingAudiencesType.interests, getString(R.string.TXT_Facebook_Setting_Ad_Target_Interests_Title))
        }.addTo()

        lifeEventsView.setOnShakeProofClickListener {
            toChangeAudiences(SettingAudiencesType.lifeEvents, getString(R.string.TXT_Facebook_Setting_Ad_Target_Life_Events_Title))
        }.addTo()

        productAudiencesView.setOnShakeProofClickListener {
            toChangeAudiences(SettingAudiencesType.productAudiences, getString(R.string.TXT_Facebook_Setting_Ad_Target_Product_Audiences_Title))
        }.addTo()

        includeCustomerAudienceView.setOnShakeProofClickListener {
            toChangeAudiences(SettingAudiencesType.customAudiences, getString(R.string.TXT_Facebook_Setting_Ad_Target_Custom_Audiences_Include_Desc))
        }.addTo()

        excludeCustomerAudienceView.setOnShakeProofClickListener {
            toChangeAudiences(SettingAudiencesType.excludedCustomAudiences, getString(R.string.TXT_Facebook_Setting_Ad_Target_Custom_Audiences_Exclude_Des))
        }.addTo()

        localesView.setOnShakeProofClickListener {
            toChangeAudiences(SettingAudiencesType.locales, getString(R.string.TXT_Facebook_Setting_Ad_Target_Locales_Title))
        }.addTo()

        locationView.setOnShakeProofClickListener {
            toChangeAudiences(SettingAudiencesType.geoLocations, getString(R.string.TXT_Facebook_Setting_Ad_Target_Location_Title))
        }.addTo()

        // These four rows open EditOtherAudienceActivity instead, and onUpdateFromData does not
        // write any summary for them.
        employersView.setOnShakeProofClickListener {
            toEditOtherAudiences(SettingAudiencesType.employers, getString(R.string.TXT_Facebook_Setting_Ad_Target_Employers_Title))
        }.addTo()

        jobTitlesView.setOnShakeProofClickListener {
            toEditOtherAudiences(SettingAudiencesType.jobTitles, getString(R.string.TXT_Facebook_Setting_Ad_Target_Job_Titles_Title))
        }.addTo()

        schoolsView.setOnShakeProofClickListener {
            toEditOtherAudiences(SettingAudiencesType.schools, getString(R.string.TXT_Facebook_Setting_Ad_Target_Schools_Title))
        }.addTo()

        majorsView.setOnShakeProofClickListener {
            toEditOtherAudiences(SettingAudiencesType.majors, getString(R.string.TXT_Facebook_Setting_Ad_Target_Majors_Title))
        }.addTo()

        // The pair is (min, max). Any max of 65 or more is shown as "65+": (18, 70) shows "18" and
        // "65+" while the seek bar is set to 18 and 70.
        choiceAudienceViewModel.updateAgeRang.observe(this, {
            minAgeTextView.text = it.first.toString()
            maxAgeTextView.text = if(it.second >= 65) "65+" else it.second.toString()
            rangeSeekBar.setProgress(it.first.toFloat(), it.second.toFloat())
        })

        // Selected shows the check icon tinted with the theme's primary color. Unselected swaps in
        // the blank icon, which gets no tint.
        choiceAudienceViewModel.updateSexMaleData.observe(this, {
            if (it) {
                maleSelectView.setCompoundDrawablesWithIntrinsicBounds(
                    0,
                    0,
                    R.drawable.as_ic_select,
                    0
                )
                // Only the end drawable is set, so the null checks skip the other three slots.
                maleSelectView.compoundDrawables.forEach { drawable ->
                    drawable?.colorFilter =
                        PorterDuffColorFilter(
                            ColorUtils.shared.queryThemePrimaryColor(this),
                            PorterDuff.Mode.SRC_IN
                        )
                }
            } else {
                maleSelectView.setCompoundDrawablesWithIntrinsicBounds(
                    0,
                    0,
                    R.drawable.bc_btn_choice_blank,
                    0
                )
            }
        })

        choiceAudienceViewModel.updateSexFemaleData.observe(this, {
            if (it) {
                femaleSelectView.setCompoundDrawablesWithIntrinsicBounds(
                    0,
                    0,
                    R.drawable.as_ic_select,
                    0
                )
                femaleSelectView.compoundDrawables.forEach { drawable ->
                    drawable?.colorFilter =
                        PorterDuffColorFilter(
                            ColorUtils.shared.queryThemePrimaryColor(this),
                            PorterDuff.Mode.SRC_IN
                        )
                }
            } else {
                femaleSelectView.setCompoundDrawablesWithIntrinsicBounds(
                    0,
                    0,
                    R.drawable.bc_btn_choice_blank,
                    0
                )
            }
        })

        choiceAudienceViewModel.updateOtherAudiences.observe(this, {
            onUpdateFromData(it)
        })

        // Maps each status to loading-indicator changes. Statuses not listed fall through to the
        // empty else.
        choiceAudienceViewModel.loadingStatus.observe(this, Observer {
            when (it) {
                is OutputProtocolType.Loading -> {
                    showLoading()
                }

                is OutputProtocolType.Success -> {
                    hideLoading()
                }

                is OutputProtocolType.Failure -> {
                    hideLoading()
                    val message = it.throwable.message
                    // A failure without a message only hides the loading indicator; no dialog is
                    // shown.
                    if (message != null) {
                        showMessageDialog(message)
                    }
                }

                is OutputProtocolType.SuccessAndBack -> {
                    // The name dialog is dismissed before leaving, so it is not left open while
                    // the activity finishes.
                    dialog.dismiss()
                    hideLoading()
                    backAndRefresh()
                }

                // Matched by equality rather than type, so SuccessRefresh is a single instance.
                OutputProtocolType.SuccessRefresh -> {
                    hideLoading()
                }
                else -> {}
            }
        })
    }

    /**
     * Hands the edited model to listeners on the "SynchronizeAudiences" key, then closes this
     * screen. This runs whether the model was saved under a name or kept for one use.
     */
    internal fun backAndRefresh() {
        LiveEventBus
            .get("SynchronizeAudiences", SavedAudiencesModel::class.java)
            .post(choiceAudienceViewModel.tempSaveAudienceModel)
        this.finish()
    }

    /**
     * Fills ten summary rows, each from the names in its list joined by the model's formatData.
     * Rows with no data get whatever formatData returns for an empty list.
     */
    private fun onUpdateFromData(audience: SavedAudiencesModel) {
        behaviorsView.setContentText(audience.formatData(audience.behaviors.map { it.name }))
        familyStatusesView.setContentText(audience.formatData(audience.familyStatuses.map { it.name }))
        incomeView.setContentText(audience.formatData(audience.income.map { it.name }))
        industriesView.setContentText(audience.formatData(audience.industries.map { it.name }))
        interestsView.setContentText(audience.formatData(audience.interests.map { it.name }))
        lifeEventsView.setContentText(audience.formatData(audience.lifeEvents.map { it.name }))
        localesView.setContentText(audience.formatData(audience.locales.map { it.name }))
        locationView.setContentText(audience.formatData(audience.geoLocations.map { it.name }))
        includeCustomerAudienceView.setContentText(audience.formatData(audience.customAudiences.map { it.name }))
        excludeCustomerAudienceView.setContentText(audience.formatData(audience.excludedCustomAudiences.map { it.name }))
    }

    /**
     * The view model builds the model for the given type and title. "IsRootChangePage" is always
     * true from here.
     */
    private fun toChangeAudiences(audienceType: SettingAudiencesType, title: String) {
        startActivity<ChangeAudiencesActivity>("ChangeAudienceFromModelKey" to choiceAudienceViewModel.getEditAudienceModel(audienceType, title), "IsRootChangePage" to true)
    }

    /**
     * Unlike toChangeAudiences, no root-page flag is passed.
     */
    private fun toEditOtherAudiences(audienceType: SettingAudiencesType, title: String) {
        startActivity<EditOtherAudienceActivity>("EditAudienceFromModelKey" to choiceAudienceViewModel.getEditAudienceModel(audienceType, title))
    }

    /**
     * If backAndUpdateChecking reports pending changes, a confirmation dialog that cannot be
     * dismissed by touching outside is shown. Confirming opens the save options, and declining
     * keeps the user here. With no pending changes the screen just closes.
     */
    private fun confirmBack() {
        if (choiceAudienceViewModel.backAndUpdateChecking()) {
            showConfirmDialog(
                text = getString(R.string.TXT_STORE_Save_Before_Back),
                touchCancel = false,
                completion = {
                    if (it) {
                        openActionDialog()
                    }
                })
        } else {
            finish()
        }
    }

    private fun openActionDialog() {
        // A new bottom sheet is built on each call. This local `dialog` shadows the field, which
        // is why the name dialog is reached below as this.dialog.
        val dialog = BottomSheetDialog(this)
        val view = LayoutInflater.from(dialog.context)
            .inflate(R.layout.bottom_sheet_facebook_action, null)

        view.findViewById<ThemeTextView>(R.id.onceView).visibility = View.VISIBLE
        view.findViewById<ThemeTextView>(R.id.saveAsView).visibility = View.VISIBLE

        view.findViewById<ThemeTextView>(R.id.onceView).setOnClickListener {
            dialog.dismiss()
            // "Once" drops the serviceKey so the model posted to listeners is not tied to a saved
            // audience.
            choiceAudienceViewModel.tempSaveAudienceModel.serviceKey = null
            backAndRefresh()
        }

        view.findViewById<ThemeTextView>(R.id.saveAsView).setOnClickListener {
            // Opens the name dialog, then closes the sheet. The actual save happens from that
            // dialog's buttons.
            this.dialog.show()
            dialog.dismiss()
        }

        // Cancel only closes the sheet and leaves the edits in place.
        view.findViewById<ThemeTextView>(R.id.cancelView).setOnClickListener {
            dialog.dismiss()
        }

        dialog.setContentView(view)
        dialog.show()
    }
}
