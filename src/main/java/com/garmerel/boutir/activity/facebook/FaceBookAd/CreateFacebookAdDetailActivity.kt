/*
 * Shows the Facebook ad detail form as a list of cells and sends every edit to other screens,
 * taking their results back over LiveEventBus. onBindView registers bus observers that forward
 * each returned result to CreateFacebookAdDetailVM. It then wires the clicks and the LiveData
 * observers; each form emission from the view model rebuilds the whole list through confirmCell.
 * Cell taps open editor screens and pass a result key, and the matching bus observer here listens
 * on that key. The create button needs a non-empty name and description before it saves the form
 * and opens the setting screen.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import androidx.lifecycle.Observer
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.jakewharton.rxbinding4.view.clicks
import com.jaychang.srv.SimpleCell
import com.jaychang.srv.SimpleCell.OnCellClickListener
import com.jaychang.srv.SimpleRecyclerView
import com.jaychang.srv.SimpleViewHolder
import com.jeremyliao.liveeventbus.LiveEventBus
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.facebook.FaceBookAd.cells.CreateAdInputViewCell
import com.garmerel.boutir.activity.facebook.FaceBookAd.cells.CreateAdProductViewCell
import com.garmerel.boutir.activity.facebook.FaceBookAd.cells.CreateAdSeeAllProductsCell
import com.garmerel.boutir.activity.facebook.FaceBookAd.cells.CreateAdSelectedCategoryCell
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.AdDetailFromCellType
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.CreateAdDetailFormModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.CreateAdFormModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.CreateAdProductModel
import com.garmerel.boutir.activity.facebook.FaceBookAd.tools.EditSettingAdType
import com.garmerel.boutir.activity.facebook.FaceBookAd.viewModels.CreateFacebookAdDetailVM
import com.garmerel.boutir.activity.product.category.EnterPageType
import com.garmerel.boutir.activity.product.category.models.OutputProtocolType
import com.garmerel.boutir.utils.AppUtils
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.widget.CustomizedTextView
import com.garmerel.boutir.widget.NToolbar
import com.garmerel.boutir.widget.theme.ThemeTextView
import io.reactivex.rxjava3.kotlin.subscribeBy
import org.jetbrains.anko.startActivity
import org.koin.androidx.viewmodel.ext.android.viewModel

class CreateFacebookAdDetailActivity : BasicActivity() {

    /**
     * Koin supplies the view model lazily. Its tempCreateAdFormModel and createAdProtocol are the
     * shared state read by validation, back handling and cell building.
     */
    private val detailViewModel: CreateFacebookAdDetailVM by viewModel()

    override fun setLayout(): Int? {
        return R.layout.activity_create_facebook_ad_detail
    }

    override fun onBindView(savedInstanceState: Bundle?) {
        // Bus observers are registered before the click handlers and the LiveData observers. All
        // of them are bound to this activity as lifecycle owner.
        initCommon()
        initEvent()
    }

    /**
     * System back takes the same path as the toolbar back icon, so both clear or post the form
     * before finishing.
     */
    override fun onBackPressed() {
        confirmBack()
    }

    private fun initCommon() {
        LiveEventBus
            .get("UpdateWithSetting", Boolean::class.java)
            .observe(this, Observer {
                // The Boolean on this channel is passed to the view model unchanged, whatever its
                // value.
                detailViewModel.onUpdateCreateAdFormData(it)
            })

        LiveEventBus
            .get(EditResultAdInfoKey, Map::class.java)
            .observe(this, Observer { map ->
                val result = (map["ResultEditInfo"] as? String) ?: ""
                // A missing or non-String result becomes an empty string, and a missing type falls
                // back to editAdName's identifier. For example, a result with no type updates the
                // writeAdName cell.
                val infoTypeString = map["ResultEditInfoType"] as? String
                var formCellType = AdDetailFromCellType.writeAdName
                when(EditAdInfoType.valueOf(infoTypeString ?: EditAdInfoType.editAdName.identifier)) {
                    EditAdInfoType.editAdName -> {
                        formCellType = AdDetailFromCellType.writeAdName
                    }
                    else -> {
                        formCellType = AdDetailFromCellType.writeAdDesc
                    }
                }
                detailViewModel.onEditAdInfo(result, formCellType)
            })

        LiveEventBus
            .get(EditResultProductInfoKey, Map::class.java)
            .observe(this, Observer { map ->
                val productName = map["ResultProductName"] as String
                // These casts are unchecked, so a missing or non-String value throws here.
                val productDesc = map["ResultProductDesc"] as String
                detailViewModel.onEditItemInfo(productName, productDesc)
            })

        LiveEventBus
            .get(EditResultProductListKey, Boolean::class.java)
            .observe(this, Observer { reload ->
                if (reload) {
                    // Only true triggers a reload; false is ignored. This channel is the result
                    // key for product list and one-by-one selection.
                    detailViewModel.onUpdateProductData()
                }
            })

        LiveEventBus
            .get(EditResultProductForCategoryKey, Boolean::class.java)
            .observe(this, Observer { reload ->
                if (reload) {
                    // This channel serves category selection, and it reloads all products instead
                    // of refreshing the current product data.
                    detailViewModel.onReloadAllProduct()
                }
            })
    }

    private fun initEvent() {
        findViewById<NToolbar>(R.id.toolbar).leftIconView.clicks()
            .subscribe {
                confirmBack()
            }.addTo()

        // A preview click only asks the view model for a URL. The URL arrives later through
        // previewAdLiveData, observed below. Stream errors are logged only in debug builds.
        findViewById<CustomizedTextView>(R.id.previewButton).clicks().subscribeBy(
            onNext = {
                detailViewModel.getPreviewUrl()
            },
            onError = {
                val message = "preview action error -> ${it}"
                if (AppUtils.shared.isDebug()) {
                    Log.i(CreateFacebookAdDetailActivity::class.java.simpleName, message)
                }
            }
        ).addTo()
        findViewById<ThemeTextView>(R.id.createAdButton).clicks()
            .subscribe {
                // The name is checked before the description, so with both empty only the name
                // message appears.
                if (detailViewModel.tempCreateAdFormModel.adName.isEmpty()) {
                    showMessageDialog("${getString(R.string.TXT_APP_Msg_input_field)} : ${getString(R.string.TXT_Facebook_Create_Detail_Ad_Title)}")
                    return@subscribe
                }

                if (detailViewModel.tempCreateAdFormModel.adDesc.isEmpty()) {
                    showMessageDialog("${getString(R.string.TXT_APP_Msg_input_field)} : ${getString(R.string.TXT_Facebook_Create_Detail_Ad_Desc)}")
                    return@subscribe
                }

                // The form is committed to the view model before the setting screen opens.
                detailViewModel.onUpdateCreateAdFromData()
                startActivity<SettingFacebookAdActivity>()
            }
        .addTo()

        // Every emission replaces the whole cell list rather than patching it.
        detailViewModel.createAdDetailFromData().observe(this, Observer { dataArray ->
            confirmCell(dataArray)
        })

        // Loading shows the spinner, and Success and Failure hide it. Any other state is ignored.
        detailViewModel.loadingStatus.observe(this, Observer { value ->
            when (value) {
                is OutputProtocolType.Loading -> {
                    showLoading()
                }
                is OutputProtocolType.Success -> {
                    hideLoading()
                }
                is OutputProtocolType.Failure -> {
                    hideLoading()

                    val message = "load data error -> ${value.throwable}"
                    if (AppUtils.shared.isDebug()) {
                        Log.i(CreateFacebookAdDetailActivity::class.java.simpleName, message)
                    }

                    // Retry reloads the data, cancel leaves the screen
                    val loadDataError = getString(R.string.TXT_APP_Load_Data_Error)
                    showConfirmDialog("", loadDataError, R.string.TXT_Subscription_Purchase_Product_Error_Title,
                        R.string.TXT_APP_Cancel, false, false, false) {
                        if (it) {
                            detailViewModel.onReLoadData()
                        } else {
                            finish()
                        }
                    }
                }
                else -> {}
            }
        })

        // The URL reaches the web screen under the "url" extra.
        detailViewModel.previewAdLiveData.observe(this, Observer { url ->
            startActivity<PreviewAdWebActivity>(
                "url" to url
            )
        })
    }

    private fun confirmBack() {
        // The performance type takes priority: it clears the protocol's form data and posts
        // nothing, even when isUpdatePreviousData is true. Otherwise the temp form is posted only
        // when isUpdatePreviousData is set. The screen finishes in every case.
        if (detailViewModel.tempCreateAdFormModel.settingAdType == EditSettingAdType.performance) {
            detailViewModel.createAdProtocol.clearFromData()
        } else if (detailViewModel.isUpdatePreviousData) {
            LiveEventBus
                .get("UpdateWithAdDetail", CreateAdFormModel::class.java)
                .post(detailViewModel.tempCreateAdFormModel)
        }

        finish()
    }

    /**
     * Builds cells in the order of itemArray. An editProduct model with a null editProduct adds no
     * cell. Example: name, description, header and two products with dynamicType true give five
     * cells plus a trailing see-all cell, and both product cells hide their edit control.
     */
    private fun confirmCell(itemArray: List<CreateAdDetailFormModel>) {
        val cells = arrayListOf<SimpleCell<out Any, out SimpleViewHolder>>()

        // This is read once per rebuild and drives two things: the hidden product edit controls
        // and the extra see-all cell.
        val dynamicType = detailViewModel.createAdProtocol.isDynamicType

        itemArray.forEach { model ->
            if (model.formCellType == AdDetailFromCellType.editProduct) {
                val currentEditItem: CreateAdProductModel? = model.editProduct
                currentEditItem?.let { editItem ->
                    val cell = CreateAdProductViewCell(editItem).apply {
                        isHiddenEdit = dynamicType
                        editProductInfoCallback = {
                            toEditProductInfo(evitItem = it)
                        }
                    }
                    cells.add(cell)
                }
            } else if (model.formCellType == AdDetailFromCellType.productHeaderType) {
                val cell = CreateAdSelectedCategoryCell(model.titleMessageId).apply {
                    isHiddenChangeProduct = detailViewModel.createAdProtocol.isHiddenEditProduct
                    changeProductCallback = {
                        openSettingProductDialog()
                    }
                }
                cells.add(cell)
            } else {
                val cell = CreateAdInputViewCell(model).apply {
                    // In the dynamic easy setting type the name cell is read-only: its arrow is
                    // hidden and its click listener does nothing.
                    if (detailViewModel.createAdProtocol.isDynamicEasySettingType && model.formCellType == AdDetailFromCellType.writeAdName) {
                        isHiddenArrowImage = true
                        onCellClickListener = OnCellClickListener { }
                    } else {
                        onCellClickListener = OnCellClickListener {
                            // Cells that are neither name nor description get a listener that does
                            // nothing.
                            if (model.formCellType == AdDetailFromCellType.writeAdName || model.formCellType == AdDetailFromCellType.writeAdDesc) {
                                val editInfoType: EditAdInfoType
                                val inputMaxCount: Int
                                if (model.formCellType == AdDetailFromCellType.writeAdName) {
                                    editInfoType = EditAdInfoType.editAdName
                                    // The input limit comes from the protocol, separately for name
                                    // and description.
                                    inputMaxCount = detailViewModel.createAdProtocol.adNameMaxInputCount
                                } else {
                                    editInfoType = EditAdInfoType.editAdDesc
                                    inputMaxCount = detailViewModel.createAdProtocol.adDescMaxInputCount
                                }

                                // EditResultAdInfoKey is passed as the result key. The initCommon
                                // observer on that key reads "ResultEditInfo" and
                                // "ResultEditInfoType" to decide which cell to update.
                                startActivity<EditFacebookAdInfoActivity>(
                                    "EditInfo" to model.titleMessage,
                                    "EditInfoType" to editInfoType.identifier,
                                    "EditResultKey" to EditResultAdInfoKey,
                                    "MaxInputCountKey" to inputMaxCount,
                                    "InputPlaceHolderKey" to model.placeHolder
                                )
                            }
                        }
                    }
                }
                cells.add(cell)
            }
        }

        if (dynamicType) {
            // The see-all cell carries no model data, only a click action.
            cells.add(CreateAdSeeAllProductsCell(Unit).apply {
                onCellClickListener = OnCellClickListener {
                    // The list screen gets EditResultProductListKey, so a true result triggers
                    // onUpdateProductData.
                    startActivity<CreateAdViewAllProductActivity>(
                        "UpdateDataKey" to EditResultProductListKey
                    )
                }
            })
        }

        findViewById<SimpleRecyclerView>(R.id.recycleView).run {
            // Clearing first makes each rebuild a full replacement, so repeated emissions do not
            // duplicate cells.
            removeAllCells()
            addCells(cells)
        }
    }

    private fun toEditProductInfo(evitItem: CreateAdProductModel) {
        // onEditItemInfo later receives only a name and a description, so the product id is stored
        // here before the editor opens.
        detailViewModel.tempEditProductId = evitItem.productId
        startActivity<EditFacebookAdProductActivity>(
            "CreateAdProductModel" to evitItem,
            "EditProductResultKey" to EditResultProductInfoKey
        )
    }

    private fun openSettingProductDialog() {
        val sheetDialog = BottomSheetDialog(this)
        // The layout is inflated without a parent; setContentView attaches it to the sheet after
        // the listeners are wired.
        val dialogView = LayoutInflater.from(this)
            .inflate(R.layout.bottom_sheet_select_create_ad_product_menu, null, false)
        addSelectProductMenuView(dialogView, sheetDialog)
        sheetDialog.setContentView(dialogView)
        sheetDialog.show()
    }

    private fun addSelectProductMenuView(view: View, sheetDialog: BottomSheetDialog) {
        view.findViewById<ThemeTextView>(R.id.productListView).setOnShakeProofClickListener {
            // Every option dismisses the sheet before acting.
            sheetDialog.dismiss()
            // The all-products flag is set before the reload, so the reload runs with that choice.
            detailViewModel.createAdProtocol.confirmChangeAllProduct(true)
            detailViewModel.onReloadAllProduct()
        }.addTo()

        view.findViewById<ThemeTextView>(R.id.productOneByOneView).setOnShakeProofClickListener {
            sheetDialog.dismiss()
            // One-by-one selection reports on EditResultProductListKey, which leads to
            // onUpdateProductData.
            startActivity<CreateFBAdSelectItemActivity>(
                "IsReloadAdProductListKey" to EditResultProductListKey
            )
        }.addTo()

        view.findViewById<ThemeTextView>(R.id.categoryView).setOnShakeProofClickListener {
            sheetDialog.dismiss()
            // Category selection reports on EditResultProductForCategoryKey, which leads to
            // onReloadAllProduct.
            startActivity<CreateFacebookAdSelectCategory>(
                "ENTERPAGEWITHTYPEKEY" to EnterPageType.createAd.identifier,
                "IsReloadAdProductListKey" to EditResultProductForCategoryKey
            )
        }.addTo()

        view.findViewById<ThemeTextView>(R.id.cancelView).setOnShakeProofClickListener {
            sheetDialog.dismiss()
        }.addTo()
    }

    /**
     * Each key's value equals its own name. Each one serves both as a LiveEventBus channel and as
     * an extra given to a child screen, so the channel the child reports on is decided here.
     */
    val EditResultAdInfoKey = "EditResultAdInfoKey"
    private val EditResultProductInfoKey = "EditResultProductInfoKey"
    private val EditResultProductListKey = "EditResultProductListKey"
    private val EditResultProductForCategoryKey = "EditResultProductForCategoryKey"
}
