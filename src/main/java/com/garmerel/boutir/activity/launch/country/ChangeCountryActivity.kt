/*
 * Shows a country picker whose list is built from the view model's getCountries() result, split
 * into a "commonly used" section and an "other regions" section. The view model is created through
 * Koin with the country passed in the intent. Search text is forwarded to the view model's filter,
 * and cell taps go to onChangeCountry. Observers on updateChangCountry and isNeedToUpdated redraw
 * the current-country row and enable the save button. Saving calls onSaveChangeCountry, and the
 * loadingStatus observer hands the result back through EventBus or LiveEventBus and then finishes
 * the activity.
 */
package com.garmerel.boutir.activity.launch.country

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer

import com.jakewharton.rxbinding4.view.focusChanges
import com.jakewharton.rxbinding4.widget.textChanges
import com.jaychang.srv.SimpleCell
import com.jeremyliao.liveeventbus.LiveEventBus
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.launch.country.cells.ChangeCountrySectionViewCell
import com.garmerel.boutir.activity.launch.country.cells.ChangeCountryViewCell
import com.garmerel.boutir.activity.launch.country.models.Country
import com.garmerel.boutir.activity.launch.country.viewModel.ChangeCountryViewModel
import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import com.garmerel.boutir.activity.product.category.models.Resource
import com.garmerel.boutir.app.App
import com.garmerel.boutir.app.EventConstantForStore
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.equalsIgnoreCase
import com.garmerel.boutir.utils.setOnShakeProofClickListener

import kotlin.LazyThreadSafetyMode

import kotlinx.android.synthetic.main.activity_change_country.*

import org.greenrobot.eventbus.EventBus
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.parameter.parametersOf

class ChangeCountryActivity : BasicActivity() {

  /**
   * Is null when the extra is missing or is not a Country, because the `as?` cast yields null
   * instead of throwing.
   */
  private val selectedCountry: Country? by lazy {
    intent.getSerializableExtra("country") as? Country
  }

  /**
   * Defaults to true when the extra is absent. It decides whether back-press asks to save, and it
   * is passed unchanged to onSaveChangeCountry.
   */
  private val isSyncSave: Boolean by lazy {
    intent.getBooleanExtra("isSyncSave", true)
  }


  /**
   * A null or empty key makes SuccessRefresh post a sticky EventBus event instead of using a
   * LiveEventBus channel.
   */
  private val changeDataResultKey: String? by lazy {
    intent.getStringExtra("ChangeDataResultKey")
  }


  /**
   * Created on first access, which is the observe() call in initCommon. By then the intent is
   * readable, so selectedCountry can be passed as the Koin parameter. NONE mode fits because it is
   * only touched from the main thread.
   */
  private val changeCountryViewModel: ChangeCountryViewModel by lazy(mode = LazyThreadSafetyMode.NONE) {
    getViewModel<ChangeCountryViewModel> {
      parametersOf(selectedCountry)
    }
  }

  override fun setLayout(): Int? {
    return R.layout.activity_change_country
  }

  /**
   * Prompts only when isSyncSave is true and isNeedToUpdated is exactly true; a null value counts
   * as no changes. Choosing to save does not leave right away. The activity closes later from the
   * loadingStatus observer, once saving reaches SuccessRefresh or SuccessAndBack.
   */
  override fun onBackPressed() {
    if (isSyncSave) {
      if (changeCountryViewModel.isNeedToUpdated.value == true) {
        showConfirmDialog("", getString(R.string.TXT_STORE_Save_Before_Back)) {
          if (it) {
            changeCountryViewModel.onSaveChangeCountry(isSyncSave)
          } else {
            super.onBackPressed()
          }
        }
      } else {
        super.onBackPressed()
      }
    } else {
      super.onBackPressed()
    }
  }

  override fun onBindView(savedInstanceState: Bundle?) {
    initCommon()
    initEvent()
  }

  private fun initCommon(){
    changeCountryViewModel.observe()
    headerActionView.getCreateView().visibility = View.GONE
    headerActionView.getCancelView().visibility = View.GONE

    refreshBaseView.isHiddenLoadingStatus()
    refreshBaseView.addItemDecoration()
    refreshBaseView.onRefreshEnabled(false)

    val context = this
    (currentCountryBaseView.findViewById(R.id.selectedImageView) as ImageView).setImageDrawable(
        ContextCompat.getDrawable(
            context,
            R.drawable.as_ic_select
        )
    )
    // SRC_IN keeps the check icon's shape and replaces its colour with the theme primary colour,
    // only for enterprise users.
    if (App.me.isEnterpriseUser()) {
      (currentCountryBaseView.findViewById(R.id.selectedImageView) as ImageView)
          .colorFilter =
          PorterDuffColorFilter(
              ColorUtils.shared.queryThemePrimaryColor(context),
              PorterDuff.Mode.SRC_IN
          )
    }
  }

  private fun initEvent(){

    // Calls finish() directly, so the left icon skips the unsaved-changes prompt in onBackPressed.
    addTo(toolbar.leftIconView.setOnShakeProofClickListener {
      finish()
    })
    addTo(toolbar.rightTextView.setOnShakeProofClickListener {
      changeCountryViewModel.onSaveChangeCountry(isSyncSave)
    })
    // Gaining focus enters search mode, but losing focus does not leave it; only the cancel view
    // does.
    addTo(
        headerActionView.getSearchView()
            .focusChanges()
            .subscribe { isFocus ->
              if(isFocus) headerActionView.setMode(true)
            })
    // RxBinding's textChanges emits the current text on subscribe, so filter runs once with the
    // initial text right away.
    addTo(
        headerActionView.getSearchView()
            .textChanges()
            .subscribe {
              changeCountryViewModel.filter(it.toString())
            })
    // Clears the filter before leaving search mode, so the full list comes back with the header
    // reset.
    addTo(headerActionView.getCancelView().setOnShakeProofClickListener {
      hideKB()
      changeCountryViewModel.noFilter()
      headerActionView.setMode(false, true)
    })
    changeCountryViewModel.loadingStatus.observe(this, Observer {
      when (it) {
        is OutputProtocolType.Loading -> {
          hideKB()
          showLoading()
        }
        is OutputProtocolType.Failure -> {
          hideLoading()
          // A failure whose throwable has no message hides the loader without showing a dialog.
          it.throwable.message?.let { showMessageDialog(it) }
        }
        is OutputProtocolType.Success -> {
          hideLoading()
        }
        is OutputProtocolType.SuccessRefresh -> {
          hideLoading()
          // If no country is selected, nothing is posted, but the activity still finishes.
          changeCountryViewModel.updateChangCountry.value?.let {
            // a non-empty result key delivers the country through LiveEventBus, otherwise a sticky event is posted
            if (changeDataResultKey.isNullOrEmpty()) {
              EventBus.getDefault().postSticky(EventConstantForStore.OnChangeCountryAfterBack(it))
            } else {
              LiveEventBus.get(changeDataResultKey!!, Country::class.java).post(it)
            }

          }


          finish()


        }
        is OutputProtocolType.SuccessAndBack -> {
          hideLoading()
          // This path posts only a refresh flag rather than the chosen country, and always as a
          // sticky EventBus event.
          EventBus.getDefault().postSticky(EventConstantForStore.OnRefreshChangeCountry(true))
          finish()
        }
      }
    })


    changeCountryViewModel.getCountries().observe(this) {
      when (it) {
        is Resource.Success -> {
          // A null list becomes empty, so only the two section headers are shown.
          onConfirmCell(it.data ?: emptyList())
        }
        is Resource.Failure -> {
          showMessageDialog(it.throwable.message + "")
        }
      }
    }
    changeCountryViewModel.updateChangCountry.observe(this, {
      // With no country selected, both the section title and the current-country row are hidden.
      if (it == null) {
        headerTitleLabel.visibility = View.GONE
        currentCountryBaseView.visibility = View.GONE
      } else {
        headerTitleLabel.visibility = View.VISIBLE
        currentCountryBaseView.visibility = View.VISIBLE
        (currentCountryBaseView.findViewById(R.id.image) as ImageView).setImageResource(
            it.getResId()
        )
        (currentCountryBaseView.findViewById(R.id.country_name) as TextView).text =
            "${it.getDisplayName()} (${it.countryCodeStr})"
      }
    })

    // The save button is enabled only while there are unsaved changes, and is drawn at 25% alpha
    // when disabled.
    changeCountryViewModel.isNeedToUpdated.observe(this, {
      toolbar.rightTextView.isEnabled = it
      toolbar.rightTextView.alpha = if (it) 1f else 0.25f
    })
  }


  /**
   * Builds the cells in order: a header, the HK/MY/ID countries, a second header, then everyone
   * else. Both filters keep the source order, and short names are matched case-insensitively. The
   * two filters are exact complements, so each country appears once. For example, [US, hk, JP, MY]
   * yields header, hk, MY, header, US, JP. Headers are added even when their group is empty.
   */
  private fun onConfirmCell(data: List<Country>) {

    val cells: ArrayList<SimpleCell<*, *>> = ArrayList()

    val commons = data.filter {
      (it.countryShortName.equalsIgnoreCase("HK") || it.countryShortName.equalsIgnoreCase("MY") || it.countryShortName.equalsIgnoreCase("ID"))
    }

    val others = data.filter {
      (!it.countryShortName.equalsIgnoreCase("HK") && !it.countryShortName.equalsIgnoreCase("MY") && !it.countryShortName.equalsIgnoreCase("ID"))
    }


    // commonly used
    run {
      cells.add(ChangeCountrySectionViewCell(getString(R.string.TXT_Store_Setup_Select_Location_Commonly_Used_Title)))
      for (element in commons) {
        val cell = ChangeCountryViewCell(element)
        // The listener receives the tapped country and hands it to the view model, which owns the
        // selection state.
        cell.setOnCellClickListener(SimpleCell.OnCellClickListener {
          changeCountryViewModel.onChangeCountry(it)
        })
        cells.add(cell)
      }

    }


    // others
    run {
      cells.add(ChangeCountrySectionViewCell(getString(R.string.TXT_Store_Country_Other_Regions_Title)))
      for (element in others) {
        val cell = ChangeCountryViewCell(element)
        cell.setOnCellClickListener(SimpleCell.OnCellClickListener {
          changeCountryViewModel.onChangeCountry(it)
        })
        cells.add(cell)
      }

    }

    refreshBaseView.setCells(cells, true)


  }

}
