/*
 * Lets the user pick products for a Facebook ad, reusing the shared select-product screen with a
 * Koin-injected view model. On start it titles the toolbar from the chosen child category and
 * hides header parts by ad type. Each selection change refreshes the header count, the select-all
 * state and the toolbar add button. Confirming commits the selection in the view model, then
 * either opens the ad detail screen (creation flow) or posts a reload signal and closes
 * (performance flow).
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd

import com.jeremyliao.liveeventbus.LiveEventBus
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.CreateAdProductModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.viewModels.creation.CreateFBAdSelectProductViewModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.widgets.CreateAdSelectedItemHeaderView
import com.garmerel.boutir.utils.inject
import com.garmerel.boutir.widget.NToolbar
import org.jetbrains.anko.startActivity
import org.koin.androidx.viewmodel.ext.android.viewModel

class CreateFBAdSelectItemActivity : CreateAdSelectProductActivity() {
    /**
     * Overrides the base property, so base-class code that reads selectProductViewModel gets this
     * view model; Koin resolves it lazily on first access.
     */
    override val selectProductViewModel by viewModel<CreateFBAdSelectProductViewModel>()

    override fun initCommon() {
        super.initCommon()

        // The title is replaced only when a child category is set; otherwise the existing toolbar
        // title stays.
        selectProductViewModel.createAdProtocol.checkChildCategory?.let {
            findViewById<NToolbar>(R.id.toolbar).setTitle(it.value.name)
        }

        findViewById<CreateAdSelectedItemHeaderView>(R.id.headerView)
            .hiddenViews(selectProductViewModel.createAdProtocol.createAdType)
    }

    override fun onConfirmSelectItem() {
        selectProductViewModel.onConfirmSelectedProduct()

        // Confirm has three outcomes: creation type opens the detail screen; otherwise performance
        // type signals a reload and finishes; any other type returns and leaves the screen open.
        if (!selectProductViewModel.createAdProtocol.isCreationType) {
            if (!selectProductViewModel.createAdProtocol.isPerformanceType) {
                return
            }
            // With a null key no event is posted, but the screen still finishes.
            IsReloadAdProductListKey?.let {
                LiveEventBus.get(it, Boolean::class.java).post(true)
            }

            finish()
        } else {
            startActivity<CreateFacebookAdDetailActivity>()
        }
    }

    override fun updateChangeItem(count: Int) {
        findViewById<CreateAdSelectedItemHeaderView>(R.id.headerView).let {
            it.updateSelectedCount(count, selectProductViewModel.createAdProtocol.createAdType)
            // Viewing is allowed only once at least one product is selected.
            it.isEnableViewButton = count > 0
            it.isSelectedAll = selectProductViewModel.isSelectedPageAll
        }

        findViewById<NToolbar>(R.id.toolbar).rightTextView.apply {
            text = getString(R.string.TXT_Promotion_Facebook_Ad_Create_Select_Product_Add_Count_Text).inject(hashMapOf("count" to "$count"))
        }

        // Carousel ads need at least 3 products, dynamic ads at least 5
        if (selectProductViewModel.createAdProtocol.isCarouselType) {
            findViewById<NToolbar>(R.id.toolbar).rightTextView.apply {
                // Example: a carousel with 2 selected items shows the add button at alpha 0.25 and
                // disabled, while 3 restores full alpha and enables it.
                alpha = if (count < 3) 0.25f else 1f
                isEnabled = if (count < 3) false else true
            }
        } else if (selectProductViewModel.createAdProtocol.isDynamicType) {
            // Types that are neither carousel nor dynamic never have the button's alpha or enabled
            // state changed here.
            findViewById<NToolbar>(R.id.toolbar).rightTextView.apply {
                alpha = if (count < 5) 0.25f else 1f
                isEnabled = if (count < 5) false else true
            }
        }
    }

    override fun onChangeItem(position: Int, item: CreateAdProductModel) {
        // Selection bookkeeping lives in the view model, which is expected to call
        // updateChangeItem back with the new count.
        selectProductViewModel.onChangProduct(position, item)
    }
}
