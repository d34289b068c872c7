/*
 * Lets the user pick a tier, a member status and a spending amount to filter the people list, then
 * posts the chosen filter as a sticky EventBus event and closes. A filter passed in the intent
 * seeds selectedFilterModel. The screen then hides every section and loads the full filter options
 * from DataRepository. bindData rebuilds each section from the loaded model, carrying over
 * selections and spending from the seeded filter before replacing it. Row taps go through
 * onUpdateTierStatus or onUpdateStatus, which move the single selected flag inside
 * selectedFilterModel and rebuild that section's rows; the spending field writes into the same
 * object, and the done button checks it before posting.
 */
package com.garmerel.boutir.activity.people

import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.jakewharton.rxbinding4.view.clicks
import com.jakewharton.rxbinding4.widget.textChanges
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.people.models.CommonFilterModel
import com.garmerel.boutir.activity.people.models.StatusModel
import com.garmerel.boutir.activity.people.models.StatusType
import com.garmerel.boutir.activity.store.models.TierModel
import com.garmerel.boutir.app.App
import com.garmerel.boutir.app.EventConstantForPeople
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.manager.queryCommonFilter
import com.garmerel.boutir.model.CurrencyType
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.isNumber
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.widget.theme.ThemeTextView

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_people_home_filter.*

import org.greenrobot.eventbus.EventBus

class PeopleHomeFilterActivity : BasicActivity() {

    companion object {
        /**
         * Intent extra key under which the caller passes a serialized CommonFilterModel, read in
         * initCommon.
         */
        const val SELECTEDFILTERMODEL = "SELECTEDFILTERMODELKEY"
    }

    /**
     * Working filter: null until the intent supplies one or the load completes. Every selection,
     * reset and spending edit mutates this object, and the done button posts it.
     */
    private var selectedFilterModel: CommonFilterModel? = null

    override fun setLayout(): Int? {
        return R.layout.activity_people_home_filter
    }

    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        newToolbar.inflateMenu(R.menu.menu_common_filter)
        // throttleFirst lets only the first tap in each 500 ms window through, so quick double
        // taps do not reset and rebuild twice. Reset mutates the model in place and rebinds all
        // sections from that same object; the !! relies on selectedFilterModel having been set by
        // the intent or by the load.
        newToolbar.menu.findItem(R.id.filterResetButton).clicks().throttleFirst(500, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread()).subscribe {
            selectedFilterModel?.reSetFilterModel()
            bindData(filterModel = selectedFilterModel!!)
        }.addTo()
        return true
    }

    private fun initCommon() {
        needBackButton = true

        // A missing extra or one of another type leaves selectedFilterModel null until onLoadData
        // binds a result.
        val filterModel = intent.getSerializableExtra(SELECTEDFILTERMODEL)
        if (filterModel is CommonFilterModel) {
            selectedFilterModel = filterModel
        }

        // Sections stay hidden until bindData runs. The tier pair stays hidden for good if the
        // account check in bindData fails.
        tierSectionView.visibility = View.GONE
        tierInfoContainerView.visibility = View.GONE
        statusSectionView.visibility = View.GONE
        statusInfoContainerView.visibility = View.GONE
        spendingSectionView.visibility = View.GONE
        spendingInfoContainerView.visibility = View.GONE

        onLoadData()
    }

    private fun initEvent() {
        doneButton.setOnShakeProofClickListener {
            selectedFilterModel?.totalSpending?.let {
                // Empty text means no spending filter and is accepted. Only non-empty, non-numeric
                // text blocks: "12a" shows the dialog and keeps the screen open, while "" or
                // "12.5" goes on to post.
                if (it.isNotEmpty() && !it.isNumber()) {
                    this.showMessageDialog(R.string.TXT_Change_ShippingFee_Error_Title)
                    return@setOnShakeProofClickListener
                }
            }
            selectedFilterModel?.let {
                // Posted as sticky, so a subscriber that registers after this activity finishes
                // still receives the filter.
                EventBus.getDefault().postSticky(EventConstantForPeople.UpdateDataWithFilter(it))
            }
            finish()
        }.addTo()
    }

    private fun onLoadData() {
        showLoading()
        // On error the message is shown and nothing is bound, so every section stays hidden. A
        // null result without an error falls back to the default filter.
        DataRepository.shared.queryCommonFilter { result ->
            hideLoading()
            val throwable = result.throwable
            if (throwable != null) {
                this.showMessageDialog(throwable.message)
                return@queryCommonFilter
            }
            this.bindData(filterModel = result.result ?: CommonFilterModel.defaultFilter())
        }
    }

    fun onUpdateTierStatus(tierModel: TierModel) {
        // Single selection: every tier is cleared and only the one with the tapped id is set, so
        // tapping the selected tier keeps it selected. The rebuild below passes this same list, so
        // the copy step in onBindTierData reads each tier from itself.
        selectedFilterModel?.tiers?.forEach { filter ->
            filter.isSelected = false
            if (tierModel.id == filter.id) {
                filter.isSelected = true
            }
        }
        selectedFilterModel?.tiers?.let {
            onBindTierData(it)
        }
    }

    fun onUpdateStatus(statusModel: StatusModel) {
        selectedFilterModel?.status?.forEach { filter ->
            filter.isSelected = false
            // Statuses are matched by displayName, not by id, so entries sharing a displayName are
            // selected together.
            if (statusModel.displayName == filter.displayName) {
                filter.isSelected = true
            }
        }
        selectedFilterModel?.status?.let {
            onBindStatus(it)
        }
    }

    private fun bindData(filterModel: CommonFilterModel) {
        // The tier section is built only when both checks hold. Otherwise it stays GONE from
        // initCommon and the tier rows are never bound.
        if (App.me.account?.isActivatedTier == true && App.me.currentSubscription?.isPlusPlan() == true) {
            tierSectionView.visibility = View.VISIBLE
            tierInfoContainerView.visibility = View.VISIBLE
            // Headers are removed and inflated again, so a second bindData call, as on reset, does
            // not stack duplicate headers.
            tierSectionView.removeAllViews()
            val newView = LayoutInflater.from(this).inflate(R.layout.cell_common_filter, tierSectionView, false)
            newView.findViewById<ConstraintLayout>(R.id.filterRootView).setBackgroundResource(ColorUtils.shared.getThemeLightBg())
            newView.findViewById<TextView>(R.id.filterTitleTextView).setTextColor(ColorUtils.shared.queryThemeHeaderTextColor(this))
            newView.findViewById<TextView>(R.id.filterTitleTextView).text = this.getString(R.string.TXT_SSM_Member_Filter_Section_Tier)
            newView.findViewById<ImageView>(R.id.selectedImageView).visibility = View.GONE
            tierSectionView.addView(newView)

            onBindTierData(filterModel.tiers)
        }

        statusSectionView.visibility = View.VISIBLE
        statusInfoContainerView.visibility = View.VISIBLE
        statusSectionView.removeAllViews()
        val newStatusView = LayoutInflater.from(this).inflate(R.layout.cell_common_filter, statusSectionView, false)
        newStatusView.findViewById<ConstraintLayout>(R.id.filterRootView).setBackgroundResource(ColorUtils.shared.getThemeLightBg())
        newStatusView.findViewById<TextView>(R.id.filterTitleTextView).setTextColor(ColorUtils.shared.queryThemeHeaderTextColor(this))
        newStatusView.findViewById<TextView>(R.id.filterTitleTextView).text = this.getString(R.string.TXT_SSM_Member_Filter_Section_Status)
        newStatusView.findViewById<ImageView>(R.id.selectedImageView).visibility = View.GONE
        statusSectionView.addView(newStatusView)

        onBindStatus(filterModel.status)

        spendingSectionView.visibility = View.VISIBLE
        spendingInfoContainerView.visibility = View.VISIBLE
        spendingSectionView.removeAllViews()
        val newSpendingView = LayoutInflater.from(this).inflate(R.layout.cell_common_filter, spendingSectionView, false)
        newSpendingView.findViewById<ConstraintLayout>(R.id.filterRootView).setBackgroundResource(ColorUtils.shared.getThemeLightBg())
        newSpendingView.findViewById<TextView>(R.id.filterTitleTextView).setTextColor(ColorUtils.shared.queryThemeHeaderTextColor(this))
        newSpendingView.findViewById<TextView>(R.id.filterTitleTextView).text = this.getString(R.string.TXT_SSM_Member_Info_NetSpending_Title)
        newSpendingView.findViewById<ImageView>(R.id.selectedImageView).visibility = View.GONE
        spendingSectionView.addView(newSpendingView)

        // Spending is shown from the previously held filter before it is replaced
        onBindSpend(selectedFilterModel?.totalSpending)

        // Assigned last so that onBindTierData and onBindStatus above can still read the seeded
        // filter's selections and copy them onto the loaded options. Assigning earlier would make
        // each option copy from itself and drop the selection passed in the intent.
        selectedFilterModel = filterModel
    }

    private fun onBindTierData(tiers: List<TierModel>) {
        if (tierInfoContainerView.childCount > 0) {
            tierInfoContainerView.removeAllViews()
        }
        // tiers must be non-empty because first() throws on an empty list. The first entry's name
        // is overwritten in place with the localized "all" label, so that entry acts as the all
        // option.
        tiers.first().tierName = this.getString(R.string.TXT_Common_Filter_All_Title)
        tiers.forEach { tier ->
            val newView = LayoutInflater.from(this).inflate(R.layout.cell_common_filter, tierInfoContainerView, false)
            newView.findViewById<ConstraintLayout>(R.id.filterRootView).setBackgroundResource(R.color.COLOR_White)

            // Copies isSelected from the tier with the same id in selectedFilterModel; a tier with
            // no match keeps its own flag.
            selectedFilterModel?.tiers?.filter { it.id == tier.id }?.also {
                if (it.isNotEmpty()) {
                    val oldFilter = it.first { old -> old.id == tier.id }
                    tier.isSelected = oldFilter.isSelected
                }
            }

            if (tier.isSelected) {
                newView.findViewById<TextView>(R.id.filterTitleTextView).setTextColor(ColorUtils.shared.queryThemePrimaryColor(this))
                newView.findViewById<TextView>(R.id.filterTitleTextView).setTypeface(Typeface.defaultFromStyle(Typeface.BOLD))
                newView.findViewById<ImageView>(R.id.selectedImageView).visibility = View.VISIBLE
            } else {
                newView.findViewById<TextView>(R.id.filterTitleTextView).setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL))
                newView.findViewById<TextView>(R.id.filterTitleTextView).setTextColor(ContextCompat.getColor(this, R.color.COLOR_Main_Blue_Text))
                newView.findViewById<ImageView>(R.id.selectedImageView).visibility = View.GONE
            }

            var title = tier.tierName
            // The count is appended only when the upper-cased name differs from the all identifier
            // and the count is positive. For example, "Gold" with 3 members shows "Gold (3) ", and
            // with 0 members shows "Gold".
            if (tier.tierName.toUpperCase() != StatusType.all.identifier && tier.memberCount > 0) {
                title += " (${tier.memberCount}) "
            }
            newView.findViewById<TextView>(R.id.filterTitleTextView).text = title
            // The tag carries the row's model, so the click handler reports the tapped tier
            // object.
            newView.tag = tier
            tierInfoContainerView.addView(newView)

            newView.setOnShakeProofClickListener {
                val tierModel = newView.tag
                if (tierModel is TierModel) {
                    onUpdateTierStatus(tierModel)
                }
            }.addTo()
        }
    }

    private fun onBindStatus(status: List<StatusModel>) {
        if (statusInfoContainerView.childCount > 0) {
            statusInfoContainerView.removeAllViews()
        }
        status.forEach { filter ->
            val newView = LayoutInflater.from(this).inflate(R.layout.cell_common_filter, statusInfoContainerView, false)
            newView.findViewById<ConstraintLayout>(R.id.filterRootView).setBackgroundResource(R.color.COLOR_White)

            // Same carry-over as for tiers, but keyed by displayName.
            selectedFilterModel?.status?.filter { it.displayName == filter.displayName }?.also {
                if (it.isNotEmpty()) {
                    val oldFilter = it.first { old -> old.displayName == filter.displayName }
                    filter.isSelected = oldFilter.isSelected
                }
            }

            if (filter.isSelected) {
                newView.findViewById<TextView>(R.id.filterTitleTextView).setTextColor(ColorUtils.shared.queryThemePrimaryColor(this))
                newView.findViewById<TextView>(R.id.filterTitleTextView).setTypeface(Typeface.defaultFromStyle(Typeface.BOLD))
                newView.findViewById<ImageView>(R.id.selectedImageView).visibility = View.VISIBLE
            } else {
                newView.findViewById<TextView>(R.id.filterTitleTextView).setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL))
                newView.findViewById<TextView>(R.id.filterTitleTextView).setTextColor(ContextCompat.getColor(this, R.color.COLOR_Main_Blue_Text))
                newView.findViewById<ImageView>(R.id.selectedImageView).visibility = View.GONE
            }

            val title = filter.displayName
            newView.findViewById<TextView>(R.id.filterTitleTextView).text = title
            newView.tag = filter
            statusInfoContainerView.addView(newView)

            newView.setOnShakeProofClickListener {
                val statusModel = newView.tag
                if (statusModel is StatusModel) {
                    onUpdateStatus(statusModel)
                }
            }.addTo()
        }
    }

    private fun onBindSpend(editSpending: String?) {
        if (spendingInfoContainerView.childCount > 0) {
            spendingInfoContainerView.removeAllViews()
        }
        // Falls back to the HKD currency name when there is no account or it has no currency.
        val currency = App.me.account?.currency ?: CurrencyType.HKD.currencyName
        val spent = editSpending ?: "0.0"

        val newView = LayoutInflater.from(this).inflate(R.layout.cell_common_spending, spendingInfoContainerView, false)
        newView.findViewById<ThemeTextView>(R.id.spendingCurrency).text = currency
        newView.findViewById<AppCompatEditText>(R.id.editSpending).setText(
            when (spent.toDoubleOrNull() ?: 0.0) {
                0.0 -> ""
                else -> spent
            }
        )
        spendingInfoContainerView.addView(newView)

        // textChanges emits the current text as soon as it is subscribed. skip(1) drops that
        // emission so the prefilled value is not written back, and debounce(10 ms) keeps only the
        // last change in each 10 ms burst.
        newView.findViewById<AppCompatEditText>(R.id.editSpending)
                .textChanges()
                .skip(1)
                .debounce(10, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .map { it.toString() }
                .subscribe {
                    // selectedFilterModel is read when the text changes, not when the row is
                    // bound. During the first bindData, edits therefore land in the loaded model
                    // assigned after this call.
                    selectedFilterModel?.totalSpending = it.trim()
                }.addTo()
    }
}
