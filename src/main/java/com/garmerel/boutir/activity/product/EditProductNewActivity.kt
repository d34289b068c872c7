/*
 * Drives a form screen that creates a new product or edits an existing one. initCommon reads the
 * product and flags from the intent, sets create or edit mode and fills the views; initEvent then
 * wires the clicks. Results come back two ways: onActivityResult matches the request codes below,
 * and sticky EventBus events arrive while the screen is registered between onStart and onStop.
 * Each event handler removes its event, changes the shared product, productPhotos, productFABs or
 * editCategories state, and then rebinds the matching view. Enterprise and child-store accounts
 * get extra restrictions, applied after the create or edit setup.
 */
package com.garmerel.boutir.activity.product

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.text.TextUtils
import android.view.View
import com.jeremyliao.liveeventbus.LiveEventBus
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.EditProductDescriptionActivity
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.base.OnShowErrorMessageListener
import com.garmerel.boutir.activity.product.category.AssignCategoriesActivity
import com.garmerel.boutir.activity.product.category.EnterPageType
import com.garmerel.boutir.activity.product.category.models.CategoryTreeModel
import com.garmerel.boutir.activity.product.models.ProductModel
import com.garmerel.boutir.activity.product.models.ProductPhoto
import com.garmerel.boutir.activity.product.widget.AddPhotoBottomSheet
import com.garmerel.boutir.activity.product.widget.AddProductView
import com.garmerel.boutir.app.App
import com.garmerel.boutir.app.EventConstant
import com.garmerel.boutir.app.EventConstantForProduct
import com.garmerel.boutir.model.CurrencyType
import com.garmerel.boutir.model.ProductOption
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.OpenUrlUtils
import com.garmerel.boutir.utils.isNumber
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.widget.recycler.OnCellMoveListener
import kotlinx.android.synthetic.main.activity_edit_product.*
import okhttp3.ResponseBody
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult
import retrofit2.Call
import java.util.Collections

class EditProductNewActivity : BasicActivity() {

    companion object {
        /**
         * initCommon reads this key as a serialized ProductModel; if it is absent or of another
         * type, a fresh ProductModel is built.
         */
        const val EXTRA_PRODUCT = "EXTRA_PRODUCT_DESCRIPTION"
        const val EXTRA_PRODUCT_OPTION = "EXTRA_PRODUCT_OPTION"
        const val EXTRA_PRODUCT_ENTER_PAGE_TYPE = "EXTRA_PRODUCT_ENTER_PAGE_TYPE"
        /**
         * These three flags are read once in initCommon and only acted on in create mode, inside
         * initWithNewProduct.
         */
        const val EXTRA_SHOW_CAERMA = "EXTRA_SHOW_CAERMA"
        const val EXTRA_SHOW_LIBRARY = "EXTRA_SHOW_LIBRARY"
        const val EXTRA_SHOW_DROPBOX_CHOOSER = "EXTRA_SHOW_DROPBOX_CHOOSER"

    }

    /**
     * Assigned in initCommon, the first step of onBindView; the event handlers and click handlers
     * that read it rely on that having run.
     */
    lateinit var product: ProductModel// product that being edited
    /**
     * Set once in initCommon: true when the product's itemId is empty, which selects
     * initWithNewProduct over initWithExistingProduct.
     */
    var isCreateMode: Boolean = false
    /**
     * Becomes true in initWithExistingProduct when the first item option's quantity is -1.
     */
    var isUnlimitedSupply: Boolean = false
    var isUploadingPhoto: Boolean = false
    var isUploadingInstagramPhoto: Boolean = false
    /**
     * Set to the number of picked URIs in onPhotosPicked and passed to bindPhotoStartUploading.
     */
    var totalPhotosNeedToUpload: Int = 0
    var photosLeftToUpload: Int = 0
    /**
     * Kept equal to whether product.optionList is non-empty; bindProductOptions sets it.
     */
    var isItemOptionAdded: Boolean = false
    var needShowLibrary: Boolean = false
    var needShowCamera: Boolean = false
    var needShowDropboxChooser: Boolean = false

    /**
     * onActivityResult forwards every result to the active picker before it matches these codes,
     * so a code a picker also uses would be handled twice.
     */
    private val RESULT_EDIT_PRODUCT_DESCRIPTION = 1001
    private val RESULT_EDIT_PRODUCT_KEYWORDS = 1002
    private val RESULT_EDIT_PRODUCT_FAB = 1003
    private val RESULT_EDIT_PRODUCT_FAB_LIST = 1004
    private val RESULT_EDIT_PRODUCT_CATEGORY = 1005

    /**
     * Holds the FAB texts; productFABView shows the first entry, or the latest one added through
     * the single-FAB editor.
     */
    val productFABs: ArrayList<String> = ArrayList()

    /**
     * Order matters: drag-and-drop swaps entries here, and an existing product's video entry is
     * inserted at its stored youtubeIdx.
     */
    var productPhotos: MutableList<ProductPhoto> =
        mutableListOf()      // product photos (both already uploaded and newly added)

    var addPhotoBottomSheet: AddPhotoBottomSheet? = null
    var addProductDialog: AddProductView? = null

    /**
     * onPhotosPicked adds one call per picked URI; the stop button runs cancelUploadPhotoTasks.
     */
    val uploadPhotoTasks: MutableList<Call<ResponseBody>> =
        mutableListOf()  // photo upload tasks ( need to abort at anytime )

    var categoryDisplayText: String = ""
    var isCategoryChange: Boolean = false

    /**
     * Seeded from product.categoryTrees for an existing product, sent to AssignCategoriesActivity,
     * and replaced wholesale by OnUpdateEditProductCategories.
     */
    var editCategories: MutableList<CategoryTreeModel> = ArrayList()

    /**
     * The intent string must match an EnterPageType constant name exactly, because valueOf throws
     * IllegalArgumentException for an unknown name. A missing extra falls back to productList.
     */
    private val enterPageWithType: EnterPageType by lazy {
        val type =
            intent.getStringExtra(EXTRA_PRODUCT_ENTER_PAGE_TYPE)
                ?.let { EnterPageType.valueOf(it) }
                ?: EnterPageType.productList
        type
    }
    /**
     * Null when the intent carries no "RefreshPreviousKey" string.
     */
    val RefreshPreviousKey: String? by lazy {
        intent.getStringExtra("RefreshPreviousKey")
    }

    /**
     * Observed in initEvent through LiveEventBus; a posted true opens the Instagram import screen
     * for this product.
     */
    internal val oauthInstagramResultKey = "oauthInstagramResultKey_EditProduct"

    override fun setLayout(): Int? = R.layout.activity_edit_product

    /**
     * initCommon must run first: the click handlers wired in initEvent read product,
     * editCategories and productFABs.
     */
    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }

    override fun onStart() {
        super.onStart()
        // Registering here delivers any sticky event posted while another screen was on top, such
        // as option or category edits, once this screen is visible again.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    override fun onBackPressed() {
        // Every back press goes through confirmBack, never straight to the default finish.
        confirmBack()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // forward to whichever picker is currently in use
        if (addProductDialog != null && addProductDialog?.imagePicker != null) {
            addProductDialog?.imagePicker?.onRequestPermissionsResult(requestCode, permissions, grantResults)
        } else if (addPhotoBottomSheet != null && addPhotoBottomSheet?.getImagePicker() != null) {
            addPhotoBottomSheet?.getImagePicker()?.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (addPhotoBottomSheet != null) {
            addPhotoBottomSheet?.onActivityResult(requestCode, resultCode, data)
        } else if (addProductDialog != null) {
            addProductDialog?.onActivityResult(requestCode, resultCode, data)
        }

        // Cancelled or failed results leave every field unchanged.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                RESULT_EDIT_PRODUCT_DESCRIPTION -> {
                    data?.getStringExtra("EXTRA_PRODUCT_DESCRIPTION")?.let {
                        productDescriptionView.setContentText(it)
                    }
                }
                RESULT_EDIT_PRODUCT_KEYWORDS -> {
                    data?.getStringExtra("EXTRA_PRODUCT_KEYWORDS")?.let {
                        keywordsView.setContentText(it)
                    }
                }
                RESULT_EDIT_PRODUCT_FAB -> {
                    data?.getStringExtra("EXTRA_PRODUCT_FAB")?.let {
                        productFABView.setContentText(it)
                        // The text is appended even if productFABs already contains it.
                        productFABs.add(it)
                    }
                }
                RESULT_EDIT_PRODUCT_FAB_LIST -> {
                    data?.getStringArrayListExtra(ProductFABListNewActivity.EXTRA_PRODUCT_FAB_LIST)?.let { fabs ->
                        productFABs.clear()
                        productFABs.addAll(fabs)
                        if (fabs.size > 0) {
                            productFABView.setContentText(fabs[0])
                        } else {
                            productFABView.setContentText("")
                        }
                    }
                }
            }
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onUpdateNewProductImageWithIG(event: EventConstant.AddednewProductImageForIG) {
        // Removing the sticky event first keeps it from being delivered again on the next
        // registration in onStart.
        EventBus.getDefault().removeStickyEvent(event)

        // Ids and URLs are paired by index, so a length mismatch drops the whole event. For
        // example, 3 ids and 2 URLs add nothing.
        if (event.imageIdArray.size != event.imageUrlArray.size) {
            return
        }

        for (i in 0 until event.imageIdArray.size) {
            val photo =
                ProductPhoto.fromProductPhoto(event.imageIdArray[i], event.imageUrlArray[i])
            productPhotos.add(photo)
        }

        bindProductPhotos()
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onProductPhotosUpdated(event: EventConstant.ProductPhotosUpdated) {
        EventBus.getDefault().removeStickyEvent(event)

        val photoUrls = event.photoUrls
        updateProductPhotos(photoUrls)
        bindProductPhotos()
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onIntagramPhotoUploaded(event: EventConstant.InstagramPhotoUploaded) {
        // The flag is set before checkProductPhotoStatus runs with the event's photo count.
        isUploadingInstagramPhoto = true
        checkProductPhotoStatus(event.photoNumber)
        EventBus.getDefault().removeStickyEvent(event)
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onProductVideoDeleted(event: EventConstant.ProductVideoDeleted) {
        EventBus.getDefault().removeStickyEvent(event)
        // Both video fields are cleared, and every photo entry flagged isVideo is dropped, keeping
        // the order of the remaining photos.
        product.youtubeUrl = ""
        product.youtubeThumb = ""

        val newPhotos = productPhotos.filter {
            !it.isVideo
        }
        productPhotos.clear()
        productPhotos.addAll(newPhotos)
        bindProductPhotos()
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onProductPhotoCannotBeDeleted(event: EventConstant.ProductPhotoCannotBeDeleted) {
        EventBus.getDefault().removeStickyEvent(event)
        showMessageDialog(getString(R.string.TXT_APP_Msg_item_image_atleast_one))
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onUpdateItemOptionDiscount(event: EventConstant.OnUpdateItemOptionDiscount) {
        EventBus.getDefault().removeStickyEvent(event)
        val productOption = event.productOption
        // Only the first item option is written: an empty list gets the option appended, otherwise
        // index 0 is overwritten and any later options are kept.
        if (product.itemOptions.size == 0) {
            product.itemOptions.add(productOption.onTransFormItemOption())
        } else {
            product.itemOptions[0] = productOption.onTransFormItemOption()
        }
        updateDiscountForm()
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun OnUpdateProductItemOptions(event: EventConstantForProduct.OnUpdateProductItemOptions) {
        EventBus.getDefault().removeStickyEvent(event)
        val productOptions = event.productOptions
        val productOptionTypes = event.productOptionTypes
        // The option screen sends complete lists, so both lists are cleared and refilled instead
        // of merged.
        product.optionList.clear()
        product.optionList.addAll(productOptions)
        product.optionTypeList.clear()
        product.optionTypeList.addAll(productOptionTypes)
        bindProductOptions()
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun OnUpdateEditProductCategories(event: EventConstantForProduct.OnUpdateEditProductCategories) {
        EventBus.getDefault().removeStickyEvent(event)

        // The list is cleared even when the event carries no nodes, which removes every category.
        // isCategoryChange is set even if the same categories come back.
        editCategories.clear()
        if (event.categoryTreeNodes.isNotEmpty()) {
            editCategories.addAll(event.categoryTreeNodes)
        }

        bindProductCategory()
        isCategoryChange = true
    }

    private fun bindProductOptions() {
        // Without options, price and stock are edited directly. With options those rows are
        // hidden, and the option view lists the option type names joined by commas, for example
        // "Size,Color".
        if (product.optionList.isEmpty()) {
            isItemOptionAdded = false
            priceLinearLayout.visibility = View.VISIBLE
            stockLinearLayout.visibility = View.VISIBLE
            editItemOptionView.setContentText("")
        } else {
            isItemOptionAdded = true
            priceLinearLayout.visibility = View.GONE
            stockLinearLayout.visibility = View.GONE
            editItemOptionView.setContentText(product.optionTypeList.joinToString(",") {
                it.name
            })
        }
    }

    private fun initCommon() {
        product = intent.getSerializableExtra(EXTRA_PRODUCT) as? ProductModel ?: ProductModel()  // 不為null 就是 更新,否則為新增
        needShowLibrary = intent.getBooleanExtra(EXTRA_SHOW_LIBRARY, false)
        needShowCamera = intent.getBooleanExtra(EXTRA_SHOW_CAERMA, false)
        needShowDropboxChooser = intent.getBooleanExtra(EXTRA_SHOW_DROPBOX_CHOOSER, false)
        // Create mode depends only on itemId, so a passed-in product with an empty itemId is also
        // treated as new.
        isCreateMode = product.itemId.isEmpty()

        background.setBackgroundResource(ColorUtils.shared.getThemeLightBg())
        scrollView.setBackgroundResource(ColorUtils.shared.getThemeLightBg())
        photoHintView.setTextColor(ColorUtils.shared.queryThemeHeaderTextColor(this))
        photoHintView.text = getString(R.string.TXT_PRODUCT_Product_Photos_Drag_Reorder)

        // Only enterprise accounts may type a signed price; initWithEnterprise shows a text
        // instead of the price when the original price is -1.0.
        if (App.me.isEnterpriseUser()) {
            priceView.setInputType(InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED)
        } else {
            priceView.setInputType(InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
        }
        recyclerView.useHorizontalLinearMode()
        recyclerView.setCellSpacing(8)

        // A null account gives null == false, which is false, so drag stays off as it does for
        // child stores.
        if (App.me.account?.isChildStore == false) {
            recyclerView.enableDragBehavior()
        }

        recyclerView.setOnCellMoveListener(object : OnCellMoveListener {
            override fun onCellMoved(from: Int, to: Int) {
                // A target at or past productPhotos.size has no photo to swap with, so the move is
                // ignored. For example, with 3 photos a drop at index 3 changes nothing.
                if (to >= productPhotos.size) {
                    return
                }
                Collections.swap(productPhotos, from, to)
            }
        })

        bindProductPhotos()

        productNameView.contentView.maxLines = 1
        productNameView.contentView.ellipsize = TextUtils.TruncateAt.END
        productNameView.contentView.setSelection(0)

        val defaultCurrencyCode = CurrencyType.HKD.currencyName
        // Falls back to HKD when the account or its currency is null, so the hint reads as the
        // price label followed by " (HKD)".
        val currencyCode = App.me.account?.currency ?: defaultCurrencyCode    // 幣別 ( 好像是用來顯示 e.g. HKD )
        priceView.hintLabel.text = getString(R.string.TXT_ITEM_Item_price) + " ($currencyCode)"

        updateDiscountForm()

        // update unlimitSupplyView
        unlimitSupplyView.getSwitchView().setOnCheckedChangeListener { _, isChecked ->
            toggleUnlimitedSupplyView(isChecked)
        }

        // update publishSwitchView
        publishSwitchView.getSwitchView().setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                // A null subscription skips the check. On a free plan, an existing product can be
                // published only with no options or with its single default option whose id is
                // itemId + "-default". For item "42", an option "42-default" passes, but two
                // options reset the switch and show the upgrade dialog.
                App.me.currentSubscription?.let { subscription ->
                    if (subscription.isFreePlan()) {
                        if (product.itemId.isNotEmpty() &&
                            product.optionList.isNotEmpty() &&
                            !(product.optionList.size == 1 && product.optionList[0].id == product.itemId + "-default")
                        ) {
                            // Unchecking re-enters this listener with isChecked false, which does
                            // nothing, so it does not loop.
                            publishSwitchView.getSwitchView().isChecked = false
                            showPublishOptionsUpgradePlanDialog()
                        }
                    }
                }
            }
        }

        // update enableSeoView
        enableSeoView.getSwitchView().setOnCheckedChangeListener { _, isChecked ->
            toggleSeoView(isChecked)
        }

        keywordsView.visibility = View.GONE

        // Saving and deleting are hidden unless the account is known and canEditItem is true.
        if (App.me.account?.canEditItem() == true) {
            toolbar.rightTextView.visibility = View.VISIBLE
            deleteProductView.visibility = View.VISIBLE
        } else {
            toolbar.rightTextView.visibility = View.GONE
            deleteProductView.visibility = View.GONE
        }

        // initWithEnterprise runs last so its read-only settings override what the create or edit
        // setup enabled.
        if (isCreateMode) {
            initWithNewProduct()
        } else {
            initWithExistingProduct()
        }

        if (App.me.isEnterpriseUser()) {
            initWithEnterprise()
        }
    }

    private fun initEvent() {

        toolbar.leftIconView.setOnShakeProofClickListener { confirmBack() }.addTo()
        toolbar.rightTextView.setOnShakeProofClickListener {
            hideKB()
            save()
        }.addTo()
        previewBtn.setOnShakeProofClickListener {
            hideKB()
            OpenUrlUtils.shared.openBrowser(product.itemUrl)
        }.addTo()
        productDescriptionView.setOnShakeProofClickListener {  // 編輯 產品描述
            hideKB()
            startActivityForResult<EditProductDescriptionActivity>(
                RESULT_EDIT_PRODUCT_DESCRIPTION,
                "EXTRA_PRODUCT_DESCRIPTION" to (productDescriptionView.getContentText() ?: "")
            )
        }.addTo()
        discountPriceView.setOnShakeProofClickListener {
            hideKB()
            // A null subscription is not treated as free, so the discount screen opens.
            if (App.me.currentSubscription?.isFreePlan() == true) {
                showProductOptionUpgradePlanDialog()
            } else {
                val priceString = priceView.content.trim()
                // The discount screen needs a numeric original price. The first item option is
                // copied, or a blank one is built, and the typed price is set on it; if parsing
                // still fails, 0.0 is used.
                if (priceString.isNotEmpty() && priceString.isNumber()) {
                    val productOption = if (product.itemOptions.isNotEmpty()) {
                        product.itemOptions[0].onTransFormItemOption()
                    } else {
                        ProductOption()
                    }
                    productOption.original_price = priceString.toDoubleOrNull() ?: 0.0
                    startActivity<ProductDiscountActivity>("ITEM_OPTION" to productOption)
                } else {
                    showMessageDialog(R.string.TXT_ITEM_Option_Origin_Price_Tip)
                }
            }
        }.addTo()

        editItemOptionView.setOnShakeProofClickListener {
            hideKB()
            if (App.me.currentSubscription?.isFreePlan() == true) {
                showProductOptionUpgradePlanDialog()
            } else {
                startActivity<ProductOptionActivity>("EXTRA_PRODUCT" to product)
            }
        }.addTo()

        keywordsView.setOnShakeProofClickListener {  // 編輯 產品關键詞
            hideKB()

            // New products have no itemId, so only the current keyword text is sent; existing ones
            // also send their id.
            if (product.itemId.isEmpty()) {
                startActivityForResult<EditProductKeywordsActivity>(
                    RESULT_EDIT_PRODUCT_KEYWORDS,
                    "EXTRA_PRODUCT_KEYWORDS" to ((keywordsView.getContentText() ?: ""))
                )
            } else {
                startActivityForResult<EditProductKeywordsActivity>(
                    RESULT_EDIT_PRODUCT_KEYWORDS,
                    "EXTRA_PRODUCT_ID" to product.itemId,
                    "EXTRA_PRODUCT_KEYWORDS" to (keywordsView.getContentText() ?: "")
                )
            }
        }.addTo()

        categoryView.setOnShakeProofClickListener {
            hideKB()
            // onActivityResult has no branch for this request code; editCategories is updated
            // through OnUpdateEditProductCategories.
            startActivityForResult<AssignCategoriesActivity>(RESULT_EDIT_PRODUCT_CATEGORY,
                "EDITSUBCATEGORYMODELKEY" to editCategories,
                "ENTERPAGEWITHTYPEKEY" to enterPageWithType.identifier)
        }.addTo()

        deleteProductView.setOnShakeProofClickListener {
            hideKB()
            // deleteProduct runs only after the user confirms the dialog.
            showMessageDialog(
                R.string.TXT_APP_Done, R.string.TXT_APP_Cancel,
                R.string.TXT_PRODUCT_Delete_this_Product
            ) { isOK ->
                if (isOK) {
                    deleteProduct()
                }
            }
        }.addTo()

        stopUploadingBtnView.setOnShakeProofClickListener {
            hideKB()
            // Clears the flag and cancels the pending calls before swapping the covers back and
            // rebinding the photos.
            isUploadingPhoto = false
            cancelUploadPhotoTasks()
            uploadPhotosCover.visibility = View.GONE
            productPhotosCover.visibility = View.VISIBLE
            bindProductPhotos()
        }.addTo()

        productFABView.setOnShakeProofClickListener {
            hideKB()
            // With no FABs, only master accounts get the single-FAB editor, using key fab1; other
            // accounts get no response. Otherwise the list editor receives the current list.
            if (productFABs.isEmpty()) {
                if (App.me.account?.isMaster == true) {
                    startActivityForResult<EditProductFABActivity>(
                        RESULT_EDIT_PRODUCT_FAB,
                        "EXTRA_PRODUCT_ID" to product.itemId,
                        "EXTRA_PRODUCT_FAB_KEY" to "fab1"
                    )
                }
            } else {
                startActivityForResult<ProductFABListNewActivity>(
                    RESULT_EDIT_PRODUCT_FAB_LIST,
                    ProductFABListNewActivity.EXTRA_PRODUCT_ID to product.itemId,
                    ProductFABListNewActivity.EXTRA_PRODUCT_FAB_LIST to productFABs
                )
            }
        }.addTo()

        // The observer is bound to this activity's lifecycle, and only a true value opens the
        // import screen, in non-import mode for this product.
        LiveEventBus.get(oauthInstagramResultKey, Boolean::class.java)
            .observe(this, { it ->
                if (it) {
                    startActivity<ImportProductFromIgSelectItemsActivity>(
                        "EXTRA_IS_IMPORT_MODE" to false,
                        "EXTRA_PRODUCT_ID" to product.itemId,
                    )
                }

            })

    }

    private fun initWithNewProduct() {
        addProductDialog = AddProductView.create(this)
        addProductDialog?.setOnPhotosPickedListener(object : AddProductView.OnPhotosPickedListener {
            override fun onPhotosPicked(uris: List<Uri>) {
                // Each picked URI starts its own upload call, and each call is tracked so the stop
                // button can cancel it.
                totalPhotosNeedToUpload = uris!!.size
                bindPhotoStartUploading(totalPhotosNeedToUpload)
                for (uri in uris) {
                    val task = uploadProductPhoto(uri)
                    uploadPhotoTasks.add(task)
                }
            }

        })

       addProductDialog?.setOnShowErrorListener(object : OnShowErrorMessageListener{
           override fun showMessage(message: String) {
               showMessageDialog(message)
           }

       })

        // Each of the three intent flags leads to the same createProductForImageLib call; when
        // none is set, no picker opens here.
        if(needShowLibrary){
            createProductForImageLib()
        }else if (needShowCamera){
            createProductForImageLib()
        }else if (needShowDropboxChooser){
            createProductForImageLib()
        }

        // New products start published. This hides the delete view even when initCommon showed it
        // for editors.
        publishSwitchView.setChecked(true) // 最初設為 true
        previewBtn.visibility = View.GONE
        deleteProductView.visibility = View.GONE
    }

    private fun initWithExistingProduct() {

        for (photoUrl in product.itemPhotos) {
            // Photos that were already uploaded carry only their URL, with an empty id.
            val photo = ProductPhoto.fromProductPhoto("", photoUrl)
            productPhotos.add(photo)
        }

        val youtubeThumb = product.youtubeThumb ?: ""
        val youtubeUrl = product.youtubeUrl ?: ""

        // A video entry is added only when both thumbnail and URL are non-empty. If youtubeIdx is
        // within 0..size, the entry is inserted there; a larger index appends it. With 2 photos,
        // index 2 or 5 both place the video last.
        if (youtubeThumb.isNotEmpty() && youtubeUrl.isNotEmpty()) {
            val videoPhoto = ProductPhoto.fromProductVideo(youtubeThumb, youtubeUrl)
            if (product.youtubeIdx != null) {
                val index = product.youtubeIdx?.toInt() ?: 0
                if (index <= productPhotos.size) {
                    productPhotos.add(index, videoPhoto)
                } else {
                    productPhotos.add(videoPhoto)
                }

            } else {
                productPhotos.add(videoPhoto)
            }
        }

        bindProductPhotos()

        productDescriptionView.setContentText(product.itemDescription ?: "")
        productNameView.setContent(product.itemTitle)
        // The price field first gets the product's original price; a differing option price below
        // may replace it.
        priceView.setContent(product.getItemOriginalPrice().toString())

        if (product.itemOptions.size > 0) {
            val item = product.itemOptions[0]
            // A quantity of -1 marks unlimited supply and hides the stock field; any other value
            // is shown as stock.
            isUnlimitedSupply = item.option_quantity == -1
            unlimitSupplyView.setChecked(isUnlimitedSupply)

            if (isUnlimitedSupply) {
                stockView.visibility = View.GONE
            } else {
                stockView.visibility = View.VISIBLE
                stockView.setContent(item.option_quantity.toString())
            }

            // When the option's original and sale prices differ, as in a discount, the original is
            // shown. For example, original 100 and price 80 show 100.
            if (item.option_original_price != item.option_price) {
                priceView.setContent(item.option_original_price.toString())
            }

            // The first FAB is shown only when the product has at least one item option.
            if (product.getFabs().size > 0) {
                productFABView.setContentText(product.getFabs()[0])
            }
        }

        // note this is for assign category
        editCategories.clear()
        if (product.categoryTrees.isNotEmpty()) {
            editCategories.addAll(product.categoryTrees)
        }
        bindProductCategory()

        // Keywords
        if (App.me.currentSubscription?.isFreePlan() == false) {
            val keywords = product.metaKeywords
            if (!keywords.isNullOrEmpty()) {
                enableSeoView.getSwitchView().isChecked = true
                keywordsView.setContentText(keywords)
            }
        }

        val isChecked = product.isPublished
        publishSwitchView.getSwitchView().isChecked = isChecked
        // The preview button is shown only for published products.
        previewBtn.visibility = if (isChecked) View.VISIBLE else View.GONE

        // Enterprise users skip the option fetch, and initWithEnterprise hides the option editor
        // for them.
        if (!App.me.isEnterpriseUser()) {
            // get product option
            getProductOption()
        }
    }

    private fun initWithEnterprise() {

        // Child stores see the product read-only: input fields lose focus, switches and the
        // category view are disabled, and the save action is hidden. A stored original price of
        // -1.0 is replaced by a text label.
        if (App.me.account?.isChildStore == true) {
            productNameView.contentView.isFocusable = false
            priceView.contentView.isFocusable = false
            if (product.getItemOriginalPrice() == -1.0) {
                priceView.setContent(getString(R.string.TXT_Product_Price_On_Result_Title))
            }
            unlimitSupplyView.getSwitchView().isEnabled = false
            discountPriceView.isEnabled = false
            enableSeoView.visibility = View.GONE
            keywordsView.visibility = View.GONE
            stockView.contentView.isFocusable = false
            publishSwitchView.getSwitchView().isEnabled = false
            categoryView.isEnabled = false
            toolbar.rightTextView.visibility = View.GONE
            weightView.contentView.isFocusable = false
            photoHintView.visibility = View.GONE
        }

        // The product's FABs are appended to the list that the FAB click handler and the list
        // editor use.
        productFABs.addAll(product.getFabs())
        productFABView.visibility = View.VISIBLE
        editItemOptionView.visibility = View.GONE

    }
}
