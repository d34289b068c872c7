/*
 * Reuses the Facebook ad product picker for Google ads. It swaps in its own view model and hides
 * the header's sort and view-count parts. When the shared GoogleAdCreateRepository is in oneByOne
 * mode, the selection is seeded from the repository. onChangeItem forwards edits to the view
 * model, and updateChangeItem reflects the new count in the header and toolbar. Confirming writes
 * the products back to the repository, optionally signals the caller through LiveEventBus, and
 * closes.
 */
package com.garmerel.boutir.activity.google

import com.jeremyliao.liveeventbus.LiveEventBus
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.facebook.FaceBookAd.CreateAdSelectProductActivity
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.CreateAdProductModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.widgets.CreateAdSelectedItemHeaderView
import com.garmerel.boutir.activity.google.tools.GoogleAdCreateRepository
import com.garmerel.boutir.activity.google.viewModels.CreateGAdSelectItemViewModel
import com.garmerel.boutir.manager.ChangeProductSetType
import com.garmerel.boutir.utils.inject
import com.garmerel.boutir.widget.NToolbar
import org.koin.androidx.viewmodel.ext.android.viewModel

class CreateGAdSelectItemActivity : CreateAdSelectProductActivity() {

    // view model
    override val selectProductViewModel: CreateGAdSelectItemViewModel by viewModel()

    // intent
    private val confirmSelectedRefresh: String? by lazy {
        // Null when the caller passes no key, in which case no refresh event is posted.
        this.intent.getStringExtra("ConfirmSelectedRefreshKey")
    }

    // repository
    private val createAdRepository: GoogleAdCreateRepository by lazy {
        // A shared instance, so products chosen here are seen by the other Google ad screens using
        // the same repository.
        GoogleAdCreateRepository.shared
    }

    // region - custom

    override fun initCommon() {
        super.initCommon()

        findViewById<CreateAdSelectedItemHeaderView>(R.id.headerView).hiddenSortView(true, true)

        findViewById<CreateAdSelectedItemHeaderView>(R.id.headerView).hiddenViewCountView(true, true)
        findViewById<CreateAdSelectedItemHeaderView>(R.id.headerView).hiddenViewSelectedView(false, false)
        findViewById<CreateAdSelectedItemHeaderView>(R.id.headerView).hiddenViewSelectedAllView(false, true)


        // Only in oneByOne mode is the selection replaced by the repository's products, each
        // wrapped in CreateAdProductModel. Clearing first makes the list mirror the repository
        // instead of appending to what the superclass set up.
        if (createAdRepository.changeProductSetType == ChangeProductSetType.oneByOne) {
            selectProductViewModel.selectedProductList.clear()
            val selectedProductList = createAdRepository.selectedProducts.map {
                CreateAdProductModel(adProductModel = it)
            }
            selectProductViewModel.selectedProductList.addAll(selectedProductList)
        }


    }

    override fun onConfirmSelectItem() {
        // Unwraps the selection back to plain ad product models in the same order before handing
        // them to the repository.
        val adProductModels = selectProductViewModel.selectedProductList.map {
            it.adProductModel
        }

        if (adProductModels.count() >= 0) {
            createAdRepository.confirmChangeProducts(adProductModels, true)

            // refresh _ select product
            confirmSelectedRefresh?.let {
                // Posted before finish so the listening screen can refresh. Without a key the
                // repository is still updated but nobody is told.
                LiveEventBus.get(it, Boolean::class.java).post(true)
            }

            finish()
        } else {
            showMessageDialog(R.string.TXT_Promotion_Google_Check_Product_Count)
        }
    }

    /**
     * For example, with 3 selected the toolbar text gets count "3", and the header's view button
     * and toolbar item are enabled at full alpha. With 0 both are disabled and the toolbar item is
     * dimmed to 0.25.
     */
    override fun updateChangeItem(newSelectCount: Int) {
        findViewById<CreateAdSelectedItemHeaderView>(R.id.headerView).isSelectedAll = selectProductViewModel.isSelectedPageAll
        findViewById<CreateAdSelectedItemHeaderView>(R.id.headerView).updateLeftSelectedCount(newSelectCount)

        val rightText =
            getString(R.string.TXT_Promotion_Facebook_Ad_Create_Select_Product_Add_Count_Text).inject(
                hashMapOf("count" to newSelectCount.toString())
            )
        findViewById<NToolbar>(R.id.toolbar).rightTextView.text = rightText
        findViewById<CreateAdSelectedItemHeaderView>(R.id.headerView).isEnableViewButton = newSelectCount > 0

        // toolbar item
        findViewById<NToolbar>(R.id.toolbar).rightTextView.apply {
            alpha = if (newSelectCount > 0) 1.0f else 0.25f
            isEnabled = newSelectCount > 0
        }
    }

    override fun onChangeItem(index: Int, item: CreateAdProductModel) {
        // Delegates to the view model, which owns selectedProductList and isSelectedPageAll read
        // above.
        selectProductViewModel.onChangeItem(index, item)
    }

    //endregion

}
