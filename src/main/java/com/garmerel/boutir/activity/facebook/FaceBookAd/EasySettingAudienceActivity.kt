/*
 * Lets the user edit an ad audience: age range, male and female flags, locales, locations and
 * interests. The view model supplies a SavedAudiencesModel through getAudienceData(), and bindData
 * paints the whole form from it. After that, clicks and slider releases are forwarded to the view
 * model. The two sex indicators are then repainted by the updateSexMaleData and
 * updateSexFemaleData observers. Locale, location and interest rows open picker activities seeded
 * from getEditAudienceModel. Leaving the screen always goes through confirmBack or saveAndBack,
 * and saving also posts an "UpdateTargetAudiences" event before finishing.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle

import androidx.lifecycle.Observer

import com.jakewharton.rxbinding4.appcompat.navigationClicks
import com.jaygoo.widget.OnRangeChangedListener
import com.jaygoo.widget.RangeSeekBar
import com.jeremyliao.liveeventbus.LiveEventBus
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.SavedAudiencesModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.SettingAudiencesType
import com.garmerel.boutir.activity.facebook.FaceBookAd.viewModels.creation.EasySettingAudienceViewModel
import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.utils.showConfirmDialog
import com.garmerel.boutir.widget.custom.InfoTwoLineTextView
import com.garmerel.boutir.widget.theme.ThemeTextView
import com.garmerel.boutir.widget.theme.ThemeToolbar

import org.jetbrains.anko.startActivity
import org.koin.androidx.viewmodel.ext.android.viewModel

class EasySettingAudienceActivity: BasicActivity() {

    /**
     * Obtained through Koin's viewModel delegate, so it is created lazily on first access and tied
     * to this activity's ViewModelStore.
     */
    private val viewModel: EasySettingAudienceViewModel by viewModel()

    override fun setLayout(): Int? = R.layout.activity_easy_setting_audience

    override fun onBindView(savedInstanceState: Bundle?) {
        // Observers are registered before listeners are attached, so view-model emissions already
        // have somewhere to land when the user starts interacting.
        initCommon()
        initEvent()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the return from the interests picker started in
        // initEvent, so the view model gets a chance to refresh interests after each visit there.
        viewModel.updateInterests()
    }

    override fun onBackPressed() {
        // super is deliberately not called, so the hardware back key never closes the screen
        // directly; only confirmBack decides whether to finish.
        confirmBack()
    }

    private fun initCommon() {
        needBackButton = true
        findViewById<ThemeTextView>(R.id.rightItem).run {
            text = getString(R.string.TXT_APP_Done)
        }

        // Each emission repaints the entire form, overwriting anything shown before.
        viewModel.getAudienceData().observe(this, Observer { model ->
            bindData(model)
        })

        // Handle loading status
        viewModel.loadingStatus.observe(this, Observer { status ->
            when (status) {
                // Loading
                is OutputProtocolType.Loading -> {
                    showLoading()
                }

                // Failure
                is OutputProtocolType.Failure -> {
                    hideLoading()
                    // A failure whose throwable has a null message only hides the spinner and
                    // shows no dialog.
                    status.throwable.message?.let {
                        showMessageDialog(it)
                    }
                }

                // Success
                is OutputProtocolType.Success -> {
                    hideLoading()
                }
                else -> {}
            }
        })

        // A selected state shows as_ic_select tinted with the theme primary colour using SRC_IN.
        // An unselected state shows the blank choice drawable and sets no tint. bindData repeats
        // this same logic, so a change to the look must be made in both places.
        viewModel.updateSexMaleData.observe(this, Observer { isSelect ->
            if(isSelect) {
                findViewById<ThemeTextView>(R.id.maleSelectView).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.as_ic_select, 0)
                // compoundDrawables always has four slots (left, top, right, bottom), and only the
                // right one is set here, so the safe call skips the three null slots.
                findViewById<ThemeTextView>(R.id.maleSelectView).compoundDrawables.forEach {
                    it?.colorFilter = PorterDuffColorFilter(ColorUtils.shared.queryThemePrimaryColor(this@EasySettingAudienceActivity), PorterDuff.Mode.SRC_IN)
                }
            }
            else {
                findViewById<ThemeTextView>(R.id.maleSelectView).setCompoundDrawablesWithIntrinsicBounds(
                    0,
                    0,
                    R.drawable.bc_btn_choice_blank,
                    0
                )
            }
        })

        // Mirrors the male observer above for the female indicator.
        viewModel.updateSexFemaleData.observe(this, Observer { isSelect ->
            if(isSelect) {
                findViewById<ThemeTextView>(R.id.femaleSelectView).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.as_ic_select, 0)
                findViewById<ThemeTextView>(R.id.femaleSelectView).compoundDrawables.forEach {
                    it?.colorFilter = PorterDuffColorFilter(ColorUtils.shared.queryThemePrimaryColor(this@EasySettingAudienceActivity), PorterDuff.Mode.SRC_IN)
                }
            }
            else {
                findViewById<ThemeTextView>(R.id.femaleSelectView).setCompoundDrawablesWithIntrinsicBounds(
                    0,
                    0,
                    R.drawable.bc_btn_choice_blank,
                    0
                )
            }
        })
    }

    private fun initEvent() {

        findViewById<ThemeToolbar>(R.id.newToolbar).run {
            // Toolbar navigation shares the hardware back path, so both show the same save prompt.
            navigationClicks().subscribe {
                confirmBack()
            }.addTo()
        }

        findViewById<ThemeTextView>(R.id.maleSelectView).setOnClickListener {
            // The click only asks the view model to toggle the flag; the icon changes later, when
            // updateSexMaleData emits.
            viewModel.onUpdateMaleStatus()
        }

        findViewById<ThemeTextView>(R.id.femaleSelectView).setOnClickListener {
            viewModel.onUpdateFemaleStatus()
        }

        findViewById<InfoTwoLineTextView>(R.id.localesView).setOnShakeProofClickListener {
            // Opens ChangeAudiencesActivity with the view model's edit model for locales and a
            // localized title.
            toChangeAudiences(
                SettingAudiencesType.locales,
                getString(R.string.TXT_Facebook_Setting_Ad_Target_Locales_Title)
            )
        }.addTo()

        findViewById<InfoTwoLineTextView>(R.id.locationView).setOnShakeProofClickListener {
            toChangeAudiences(
                SettingAudiencesType.geoLocations,
                getString(R.string.TXT_Facebook_Setting_Ad_Target_Location_Title)
            )
        }.addTo()

        findViewById<InfoTwoLineTextView>(R.id.interestsView).setOnShakeProofClickListener {
            // Interests use a different picker activity and intent key, and pass no
            // IsRootChangePage flag, unlike toChangeAudiences.
            startActivity<ChangeAudiencesForEasySettingActivity>(
                "ChangeAudienceEasySettingFromModelKey" to viewModel.getEditAudienceModel(
                    SettingAudiencesType.interests,
                    getString(R.string.TXT_Facebook_Setting_Ad_Target_Interests_Title)
                )
            )
        }.addTo()

        findViewById<RangeSeekBar>(R.id.rangeSeekBar).run {
            setOnRangeChangedListener(object : OnRangeChangedListener {
                override fun onRangeChanged(
                    view: RangeSeekBar?,
                    leftValue: Float,
                    rightValue: Float,
                    isFromUser: Boolean
                ) {
                    // While dragging, labels show truncated floats, so 17.8 displays "17". The max
                    // label shows the plain number here, so 65.0 reads "65", whereas bindData
                    // would show "65+".
                    this@EasySettingAudienceActivity.findViewById<ThemeTextView>(R.id.minAgeTextView).run {
                        text = leftValue.toInt().toString()
                    }
                    this@EasySettingAudienceActivity.findViewById<ThemeTextView>(R.id.maxAgeTextView).run {
                        text = rightValue.toInt().toString()
                    }
                }

                override fun onStartTrackingTouch(view: RangeSeekBar?, isLeft: Boolean) {
                }

                override fun onStopTrackingTouch(view: RangeSeekBar?, isLeft: Boolean) {
                    // The view model hears about the age range only when a thumb is released, not
                    // during the drag. Index 0 of the state is the left thumb and index 1 is the
                    // right thumb.
                    view?.rangeSeekBarState?.also {
                        viewModel.onStopTrackingAgeRange(
                            it[0].value,
                            it[1].value
                        )
                    }
                }
            })
        }

        findViewById<ThemeTextView>(R.id.rightItem).run {
            // Done saves right away without the confirmation that back navigation shows.
            setOnShakeProofClickListener {
                saveAndBack()
            }.addTo()
        }
    }

    /**
     * Opens ChangeAudiencesActivity with a fresh edit model for the given type. It also passes
     * IsRootChangePage as true for the receiving screen.
     */
    private fun toChangeAudiences(
        audienceType: SettingAudiencesType,
        navigationTitle: String
    ) {
        startActivity<ChangeAudiencesActivity>(
            "ChangeAudienceFromModelKey" to viewModel.getEditAudienceModel(
                audienceType,
                navigationTitle
            ),
            "IsRootChangePage" to true
        )
    }

    private fun bindData(formModel: SavedAudiencesModel) {
        findViewById<ThemeTextView>(R.id.minAgeTextView).run {
            text = formModel.ageMin.toString()
        }
        findViewById<ThemeTextView>(R.id.maxAgeTextView).run {
            // Ages of 65 or more collapse into one label, so 70 shows "65+" and 64 shows "64".
            val maxAge = if (formModel.ageMax >= 65) "65+" else formModel.ageMax.toString()
            text = maxAge
        }
        findViewById<RangeSeekBar>(R.id.rangeSeekBar).run {
            // The seek bar gets the raw model values, so a stored ageMax of 70 is passed on as 70f
            // and is not capped at 65.
            setProgress(formModel.ageMin.toFloat(), formModel.ageMax.toFloat())
        }

        if (formModel.male) {
            findViewById<ThemeTextView>(R.id.maleSelectView).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.as_ic_select, 0)
            findViewById<ThemeTextView>(R.id.maleSelectView).compoundDrawables.forEach {
                it?.colorFilter = PorterDuffColorFilter(ColorUtils.shared.queryThemePrimaryColor(this), PorterDuff.Mode.SRC_IN)
            }

        }
        else {
            findViewById<ThemeTextView>(R.id.maleSelectView).setCompoundDrawablesWithIntrinsicBounds(
                0,
                0,
                R.drawable.bc_btn_choice_blank,
                0
            )
        }

        if (formModel.female) {
            findViewById<ThemeTextView>(R.id.femaleSelectView).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.as_ic_select, 0)
            findViewById<ThemeTextView>(R.id.femaleSelectView).compoundDrawables.forEach {
                it?.colorFilter = PorterDuffColorFilter(ColorUtils.shared.queryThemePrimaryColor(this), PorterDuff.Mode.SRC_IN)
            }
        }
        else {
            findViewById<ThemeTextView>(R.id.femaleSelectView).setCompoundDrawablesWithIntrinsicBounds(
                0,
                0,
                R.drawable.bc_btn_choice_blank,
                0
            )
        }

        findViewById<InfoTwoLineTextView>(R.id.localesView).run {
            // Only the names of each list reach formatData, which turns them into the row's
            // content text.
            setContentText(formModel.formatData(formModel.locales.map { it.name }))
        }

        findViewById<InfoTwoLineTextView>(R.id.locationView).run {
            setContentText(formModel.formatData(formModel.geoLocations.map { it.name }))
        }

        findViewById<InfoTwoLineTextView>(R.id.interestsView).run {
            setContentText(formModel.formatData(formModel.interests.map { it.name }))
        }
    }

    private fun confirmBack() {
        // When the check returns true, the user is asked whether to save. Answering yes saves and
        // closes. Answering no leaves the screen open, because the callback does nothing in that
        // case. When the check returns false, the screen closes at once without saving.
        if(viewModel.backAndUpdateChecking()) {
            showConfirmDialog(getString(R.string.TXT_STORE_Save_Before_Back), true) {
                if (it) {
                    saveAndBack()
                }
            }
        }
        else {
            finish()
        }
    }

    private fun saveAndBack() {
        // Saving is requested first, then true is posted on the "UpdateTargetAudiences" bus for
        // listeners elsewhere, and only then does the activity finish.
        viewModel.confirmSaveAudience()
        LiveEventBus.get("UpdateTargetAudiences", Boolean::class.java).post(true)
        finish()
    }

}
