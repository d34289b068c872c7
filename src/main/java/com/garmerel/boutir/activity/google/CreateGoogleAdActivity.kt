/*
 * Drives the screen where a Google ad is set up or edited: the user names the ad, picks which
 * products it covers, sees a preview of one product, then moves on to the detail-setting page.
 * State lives in CreateGoogleAdViewModel and its temCreateAdRepository, whose settingAdType picks
 * between creation and Performance (edit) mode for the title, the first-resume product menu and
 * back handling. Child pages are started with string keys and report back on LiveEventBus channels
 * observed here, each of which triggers a view-model update. The view model then pushes a form
 * snapshot through updateCreateAdFormLiveData, which redraws the preview and the next button,
 * while loadingStatus drives the loading indicator and error dialogs.
 */
package com.garmerel.boutir.activity.google

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.jakewharton.rxbinding4.view.clicks
import com.jeremyliao.liveeventbus.LiveEventBus
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.facebook.FaceBookAd.EditAdInfoType
import com.garmerel.boutir.activity.facebook.FaceBookAd.EditFacebookAdInfoActivity
import com.garmerel.boutir.activity.google.tools.SettingAdType
import com.garmerel.boutir.activity.google.viewModels.CreateGoogleAdViewModel
import com.garmerel.boutir.activity.google.widgets.AdAccountItemView
import com.garmerel.boutir.activity.product.category.EnterPageType
import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import com.garmerel.boutir.manager.ChangeProductSetType
import com.garmerel.boutir.utils.ImageUtils
import com.garmerel.boutir.utils.inject
import com.garmerel.boutir.utils.setHidden
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.widget.NToolbar
import com.garmerel.boutir.widget.custom.InfoTextView
import com.garmerel.boutir.widget.theme.ThemeImageView
import com.garmerel.boutir.widget.theme.ThemeTextView
import org.jetbrains.anko.startActivity
import org.koin.androidx.viewmodel.ext.android.viewModel

class CreateGoogleAdActivity: BasicActivity() {
    private val createGoogleAdViewModel: CreateGoogleAdViewModel by viewModel()
    /**
     * These three strings name LiveEventBus channels; each is handed to a child page as an extra
     * and also observed in initEvent, so the value sent and the value observed must stay
     * identical.
     */
    private val EditResultAdInfoKey = "EditResultGoogleAdInfoKey"
    private val ConfirmSelectedRefreshKey = "ConfirmSelectedRefreshKey_CreateGoogle_Ad"
    private val ConfirmSelectedCateRefresh = "ConfirmSelectedCateRefresh_CreateGoogle_Ad"
    /**
     * Read lazily on the first next-button tap; it is null when the launching intent carries no
     * such extra.
     */
    private val changeAdContentResultRefreshKey by lazy {
        intent.getStringExtra("ChangeAdContentResultRefreshKey")
    }
    override fun setLayout(): Int {
        return R.layout.activity_create_google_ad
    }

    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the return from the name editor or the product and
        // category pickers, so the form is refreshed after those pages close.
        createGoogleAdViewModel.updateData()
        // Open the product menu once, when a new ad is being created
        if(!createGoogleAdViewModel.isFirstTimeInitial){
            createGoogleAdViewModel.isFirstTimeInitial = true
            if (createGoogleAdViewModel.temCreateAdRepository.settingAdType == SettingAdType.creation){
                openSelectProductMenu()
            }
        }
    }

    override fun onBackPressed() {
        // In Performance mode the shared repository is emptied before leaving; in creation mode
        // its data is kept.
        if (createGoogleAdViewModel.temCreateAdRepository.settingAdType == SettingAdType.Performance){
            createGoogleAdViewModel.temCreateAdRepository.onClearData()
        }
        finish()
    }
    private fun initCommon (){
        findViewById<NToolbar>(R.id.toolbar).setTitle(getString(R.string.TXT_Google_Ad_Create_Setting_Nav_Title))
        // 编辑
        if (createGoogleAdViewModel.temCreateAdRepository.settingAdType == SettingAdType.Performance){
            findViewById<NToolbar>(R.id.toolbar).setTitle(getString(R.string.TXT_Google_Ad_Edit_Setting_Nav_Title))
        }

        // The product-group row is reused as a plain description: its hint is hidden, the message
        // gets smaller text, and its right image becomes an info icon that opens an explanation
        // dialog in initEvent.
        findViewById<AdAccountItemView>(R.id.productGroupView).getHintView().setHidden(true)
        findViewById<AdAccountItemView>(R.id.productGroupView).getMessageView().textSize = 14f
        findViewById<AdAccountItemView>(R.id.productGroupView).getRightImage().setImageResource(R.drawable.icon_info)
        findViewById<AdAccountItemView>(R.id.productGroupView).message = getString(R.string.TXT_Google_Ad_Create_Setting_Product_Group_Desc)
    }

    private fun initEvent() {
        findViewById<NToolbar>(R.id.toolbar).leftIconView.setOnShakeProofClickListener {
            onBackPressed()
        }.addTo()
        findViewById<AdAccountItemView>(R.id.productGroupView).getRightImage().setOnShakeProofClickListener {
            showMessageDialog(R.string.TXT_Google_Ad_Create_Product_Group_Dialog_Desc)
        }.addTo()
        findViewById<ThemeTextView>(R.id.emptyPreview).setOnShakeProofClickListener {
            openAdShowWearDialog()
        }.addTo()
        findViewById<ThemeTextView>(R.id.adNameView).setOnShakeProofClickListener {
            // Opens the shared text editor with the current campaign name and a 40-character
            // limit; the edited value comes back on the EditResultAdInfoKey channel, not as an
            // activity result.
            startActivity<EditFacebookAdInfoActivity>(
                "EditInfo" to createGoogleAdViewModel.temCreateAdRepository.campaignName,
                "EditInfoType" to EditAdInfoType.editAdName.identifier,
                "MaxInputCountKey" to 40,
                "EditResultKey" to EditResultAdInfoKey
            )
        }.addTo()
        findViewById<InfoTextView>(R.id.chooseProductView).setOnShakeProofClickListener {
            openSelectProductMenu()
        }.addTo()
        findViewById<ThemeTextView>(R.id.nextButton).setOnShakeProofClickListener {
            // When this page was opened with a result key, it is forwarded under a different extra
            // name; otherwise the detail page opens with no extras.
            changeAdContentResultRefreshKey?.let{
                startActivity<SettingAdDetailActivity>(
                    "ResultDataToPreviousPageKey_CreateEdit_Ad" to it
                )
            } ?: startActivity<SettingAdDetailActivity>()
        }.addTo()

        // Only a String under ResultEditInfo is applied; a map without that entry, or holding
        // another type there, is ignored.
        LiveEventBus.get(EditResultAdInfoKey, MutableMap::class.java).observe(this as LifecycleOwner,
            Observer {
                if (it["ResultEditInfo"] is String) {
                    createGoogleAdViewModel.updateAdName(it["ResultEditInfo"] as String)
                }})

        // This channel's key is handed to CreateGAdSelectItemActivity; a true value reloads the
        // products, and false or null does nothing.
        LiveEventBus.get(ConfirmSelectedRefreshKey, Boolean::class.java).observe(this as LifecycleOwner,
            Observer {
                if(it == true){
                    createGoogleAdViewModel.onReloadProducts()
                }
            })

        // Same pattern for the category picker: only true refreshes the selected category.
        LiveEventBus.get(ConfirmSelectedCateRefresh, Boolean::class.java).observe(this as LifecycleOwner,
            Observer {
                if(it == true){
                    createGoogleAdViewModel.updateSelectCate()
                }
            })

        createGoogleAdViewModel.updateCreateAdFormLiveData.observe(this as LifecycleOwner,
            Observer {
                findViewById<ThemeTextView>(R.id.adNameView).text = it.adName
                // A positive count writes the count into the chooser and swaps the empty card for
                // the preview card, filled from selectItemModel; a missing photo or title leaves
                // those views showing whatever they held before.
                if (it.selectItemCount > 0 ){
                    findViewById<InfoTextView>(R.id.chooseProductView).setContent(getString(R.string.TXT_MULTIPLE_SELECT_SELECTED).inject(
                        hashMapOf("count" to it.selectItemCount.toString())))
                    findViewById<CardView>(R.id.emptyPreView).setHidden(true)
                    findViewById<CardView>(R.id.adPreView).setHidden(false)
                    it.selectItemModel?.itemPhotos?.firstOrNull()?.let{
                        ImageUtils.load(it, findViewById<ThemeImageView>(R.id.itemImageView), ImageUtils.ImageType.fitScreen)
                    }
                    it.selectItemModel?.itemTitle?.let {
                        findViewById<ThemeTextView>(R.id.itemNameView).text = it
                    }

                    findViewById<ThemeTextView>(R.id.itemPriceView).text = StringBuilder().append(it.selectItemModel?.itemCurrency).append("$299.00").append('\n').append(getString(R.string.TXT_Google_Ad_Create_Product_Simple_Price)).toString()
                    findViewById<ThemeTextView>(R.id.itemDescView).text = it.selectItemModel?.itemDescription
                }else{
                    findViewById<InfoTextView>(R.id.chooseProductView).setContent("")
                    findViewById<CardView>(R.id.emptyPreView).setHidden(false)
                    findViewById<CardView>(R.id.adPreView).setHidden(true)
                }

                // Both a name and at least one item are required: with adName "Spring" and
                // selectItemCount 3 the button is enabled at full opacity, while an empty name or
                // a count of 0 disables it and draws it at 0.25 alpha.
                if (it.adName.isNotEmpty() && it.selectItemCount > 0){
                    findViewById<ThemeTextView>(R.id.nextButton).alpha = 1f
                    findViewById<ThemeTextView>(R.id.nextButton).isEnabled = true
                }else{
                    findViewById<ThemeTextView>(R.id.nextButton).isEnabled = false
                    findViewById<ThemeTextView>(R.id.nextButton).alpha = 0.25f
                }
            })

        // Failure hides the loader and shows a dialog only when the throwable has a message; a
        // state of any other type leaves the loader as it is.
        createGoogleAdViewModel.loadingStatus.observe(this as LifecycleOwner, Observer {
            if (it is OutputProtocolType.Loading){
                showLoading()
            }else if(it is OutputProtocolType.Failure){
                hideLoading()
                it.throwable.message?.let {
                    showMessageDialog(it)
                }
            }else if(it is OutputProtocolType.Success){
                hideLoading()
            }
        })
    }

    /**
     * Reuses the generic info-dialog layout for the preview-placement explanation, hiding most of
     * its parts and showing only the title, the placement image and an OK button that dismisses
     * it.
     */
    private fun openAdShowWearDialog(){
        val dialog = MaterialDialog.Builder(this)
            .customView(R.layout.dialog_common_info, false)
            .build()
        dialog.view.findViewById<AppCompatImageView>(R.id.imageView).setHidden(true)
        // These two views are made INVISIBLE, which keeps their layout space, while the other
        // parts go through setHidden.
        dialog.view.findViewById<AppCompatImageView>(R.id.middle_imageView).visibility = View.INVISIBLE
        dialog.view.findViewById<ThemeTextView>(R.id.middleButton).setHidden(true)
        dialog.view.findViewById<AppCompatTextView>(R.id.bottomDesc).visibility = View.INVISIBLE
        dialog.view.findViewById<AppCompatTextView>(R.id.title_View).setHidden(false)
        dialog.view.findViewById<AppCompatTextView>(R.id.title_View).setText(R.string.TXT_Google_Ad_PreView_Appear_Title)
        dialog.view.findViewById<AppCompatTextView>(R.id.descriptionView).setHidden(true)
        dialog.view.findViewById<AppCompatImageView>(R.id.otherImageView).setHidden(false)
        dialog.view.findViewById<AppCompatImageView>(R.id.otherImageView).setImageResource(R.drawable.bg_google_ad_wear)
        dialog.view.findViewById<ThemeTextView>(R.id.okButton).setText(R.string.TXT_APP_Ok)
        dialog.view.findViewById<ThemeTextView>(R.id.okButton).setOnShakeProofClickListener {
            dialog.dismiss()
        }.addTo()
        dialog.view.findViewById<ThemeTextView>(R.id.otherButton).setHidden(true)
        dialog.show()
    }

    /**
     * Listeners are wired to the inflated view before it becomes the sheet content; each one
     * captures sheetDialog so every choice dismisses the sheet first.
     */
    private fun openSelectProductMenu() {
        val sheetDialog = BottomSheetDialog(this)
        val view = LayoutInflater.from(this).inflate(R.layout.bottom_sheet_select_create_ad_product_menu, null, false)
        addSelectProductMenuView(view, sheetDialog)
        sheetDialog.setContentView(view)
        sheetDialog.show()
    }

    private fun addSelectProductMenuView(view: View, sheetDialog: BottomSheetDialog) = view.run{
        findViewById<ConstraintLayout>(R.id.productListContainerView).setOnShakeProofClickListener {
            sheetDialog.dismiss()
            // Choosing all products only marks the change and fetches them when the set is not
            // already all, so choosing it again just closes the sheet.
            if (createGoogleAdViewModel.temCreateAdRepository.changeProductSetType != ChangeProductSetType.all){
                createGoogleAdViewModel.temCreateAdRepository.confirmChangeAllProduct(true)
                createGoogleAdViewModel.getAllProducts()
            }
        }.addTo()
        findViewById<ThemeTextView>(R.id.productOneByOneView).setOnShakeProofClickListener {
            sheetDialog.dismiss()
            startActivity<CreateGAdSelectItemActivity>(
                "ConfirmSelectedRefreshKey" to ConfirmSelectedRefreshKey
            )
        }.addTo()
        findViewById<ThemeTextView>(R.id.categoryView).setOnShakeProofClickListener {
            sheetDialog.dismiss()
            // When a category is already selected it is passed as a one-element list under
            // EDITSUBCATEGORYMODELKEY; otherwise that extra is left out, and in both cases the
            // refresh channel key goes along.
            val selectedCategory = createGoogleAdViewModel.temCreateAdRepository.selectCategory
            if (selectedCategory != null){
                startActivity<CreateGoogleAdSelectCategory>(
                    "ENTERPAGEWITHTYPEKEY" to EnterPageType.createAd.identifier,
                    "EDITSUBCATEGORYMODELKEY" to arrayListOf(selectedCategory),
                    "ConfirmSelectedCateRefreshKey" to ConfirmSelectedCateRefresh
                )
            }else {
                startActivity<CreateGoogleAdSelectCategory>(
                    "ENTERPAGEWITHTYPEKEY" to EnterPageType.createAd.identifier,
                    "ConfirmSelectedCateRefreshKey" to ConfirmSelectedCateRefresh
                )
            }
        }.addTo()

        // Cancel only closes the sheet and leaves the repository untouched.
        findViewById<ThemeTextView>(R.id.cancelView).clicks().subscribe {
            sheetDialog.dismiss()
        }.addTo()
   }
}
