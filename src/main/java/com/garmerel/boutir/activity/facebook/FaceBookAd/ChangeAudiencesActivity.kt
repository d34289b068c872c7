/*
 * Shows the audience items for one audience type, read from a serialized model in the intent, so
 * the user can toggle leaf items or open another copy of this page for an item that has children.
 * The Koin view model is built from that model. The page observes three of its LiveData values:
 * the item list, the selected count and the loading status. Before opening another screen the page
 * sets isUpdateData, and onResume reloads everything once when it sees that flag. The page opened
 * with IsRootChangePage posts true on the UpdateAudiences event bus channel when back is pressed.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd

import android.content.res.Resources
import android.os.Bundle
import androidx.cardview.widget.CardView
import androidx.lifecycle.Observer
import com.jakewharton.rxbinding4.view.clicks
import com.jaychang.srv.SimpleRecyclerView
import com.jeremyliao.liveeventbus.LiveEventBus
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.facebook.FaceBookAd.cells.ChooseAudiencesViewCell
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.AudienceItemModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.ChangeAudienceFromModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.SettingAudiencesType
import com.garmerel.boutir.activity.facebook.FaceBookAd.viewModels.creation.ChangeAudiencesViewModel
import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import com.garmerel.boutir.utils.BTThrowable
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.isHidden
import com.garmerel.boutir.widget.NToolbar
import com.garmerel.boutir.widget.theme.ThemeTextView
import org.jetbrains.anko.startActivity
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

class ChangeAudiencesActivity: BasicActivity() {

    override fun setLayout(): Int? {
        return R.layout.activity_change_audiences
    }

    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }

    override fun onResume() {
        super.onResume()
        // This reloads only after returning from a screen this page opened. Clearing the flag
        // keeps later resumes from reloading again.
        if (changeAudienceViewModel.isUpdateData) {
            changeAudienceViewModel.onUpdateAllData()
            changeAudienceViewModel.isUpdateData = false
        }
    }

    /**
     * This is false when the extra is absent. Child pages opened from confirmCell never set it, so
     * they never post the update event.
     */
    private val isRootChangePage: Boolean by lazy { intent.getBooleanExtra("IsRootChangePage", false) }
    /**
     * Callers must store a ChangeAudienceFromModel under this key, or the cast throws on first
     * access.
     */
    private val editAudienceModel: ChangeAudienceFromModel by lazy { intent.getSerializableExtra("ChangeAudienceFromModelKey") as ChangeAudienceFromModel}

    /**
     * The view model is resolved lazily, so the intent model is read when the view model is first
     * used in initCommon.
     */
    private val changeAudienceViewModel: ChangeAudiencesViewModel by viewModel { parametersOf(editAudienceModel) }

    override fun onBackPressed() {
        // The event is posted before super so it goes out even as this page finishes.
        if (isRootChangePage) LiveEventBus.get("UpdateAudiences", Boolean::class.java).post(true)
        super.onBackPressed()
    }

    private fun initCommon() {
        changeAudienceViewModel.observe()
        findViewById<NToolbar>(R.id.toolbar).setTitle(changeAudienceViewModel.fromViewModel.naviTitle)
        // These audience types are edited without the bottom action button
        when(changeAudienceViewModel.fromViewModel.audienceType) {
            SettingAudiencesType.customAudiences,
            SettingAudiencesType.excludedCustomAudiences,
            SettingAudiencesType.locales,
            SettingAudiencesType.geoLocations -> {
                findViewById<CardView>(R.id.buttonActionView).isHidden = true
            }
            else -> {
                findViewById<CardView>(R.id.buttonActionView).isHidden = false
            }
        }
    }

    private fun initEvent() {
        findViewById<NToolbar>(R.id.toolbar)
            .leftIconView.clicks()
            .subscribe { onBackPressed() }
            .addTo()

        findViewById<ThemeTextView>(R.id.viewChangeButton)
            .clicks()
            .subscribe {
                // The flag is set before navigating so that onResume reloads the list when the
                // user comes back.
                changeAudienceViewModel.isUpdateData = true
                startActivity<TotalChooseAudienceActivity>()
            }
            .addTo()

        changeAudienceViewModel.getChangAudienceItemModels().observe(this, Observer {
            confirmCell(it)
        })

        changeAudienceViewModel.viewSelectedCount.observe(this, Observer {
            // A count of 3 gives the title text followed by " : 3 ".
            findViewById<ThemeTextView>(R.id.changeCountView).text = getString(R.string.TXT_Facebook_Setting_Ad_Target_Audiences_Choose_Count_Title) + " : $it "
            // A count of zero disables the button and switches it to the plain background.
            findViewById<ThemeTextView>(R.id.viewChangeButton).isEnabled = it > 0
            if (findViewById<ThemeTextView>(R.id.viewChangeButton).isEnabled) {
                findViewById<ThemeTextView>(R.id.viewChangeButton).setBackgroundResource(ColorUtils.shared.getThemePrimaryColorIds())
            } else {
                findViewById<ThemeTextView>(R.id.viewChangeButton).setBackgroundResource(R.color.facebook_create_product_bg)
            }
        })

        changeAudienceViewModel.loadingStatus.observe(this, Observer {
            when (it) {
                is OutputProtocolType.Loading -> showLoading()
                is OutputProtocolType.Success -> hideLoading()
                is OutputProtocolType.Failure -> {
                    hideLoading()
                    // A BTThrowable carries a string resource id. getString throws
                    // NotFoundException when that id is not a resource.
                    if (it.throwable is BTThrowable) {
                        try {
                            showMessageDialog(getString(it.throwable.messageId))
                        } catch (e: Resources.NotFoundException) {
                            // Fall back to the raw message when the resource id is unknown
                            if(it.throwable.message.isNotEmpty()) {
                                showMessageDialog(it.throwable.message)
                            }
                        }
                    } else {
                        // Other throwables show a dialog only when their message is non-null.
                        it.throwable.message?.let { this.showMessageDialog(it) }
                    }
                }
                else -> {}
            }
        })
    }

    /**
     * The whole list is rebuilt on each emission. A leaf click is passed to the view model. A
     * non-leaf click opens a nested ChangeAudiencesActivity with the model built for that item,
     * and the flag makes this page reload on return.
     */
    private fun confirmCell(items: List<AudienceItemModel>) {
        val cells = mutableListOf<ChooseAudiencesViewCell>()
        items.forEach { item ->
            val cell = ChooseAudiencesViewCell(item)
            cell.setOnCellClickListener { item ->
                if (item.isLeaf) {
                    changeAudienceViewModel.onChangeAudienceStatus(item)
                } else {
                    changeAudienceViewModel.isUpdateData = true
                    startActivity<ChangeAudiencesActivity>("ChangeAudienceFromModelKey" to changeAudienceViewModel.getEditAudienceItemModel(item))
                }
            }
            cells.add(cell)
        }
        findViewById<SimpleRecyclerView>(R.id.recycleView).apply {
            // Old cells are cleared first so repeated emissions do not stack duplicate rows.
            removeAllCells()
            addCells(cells)
        }
    }

}
