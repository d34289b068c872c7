/*
 * Drives the product edit screen, built as extension functions that read and write the activity's
 * shared state. The main fields are `product`, `productPhotos`, `isItemOptionAdded`, the upload
 * flags and counters, and `uploadPhotoTasks`. Photos flow from the bottom sheet's `onPhotosPicked`
 * to one `uploadProductPhoto` call each; every finished upload goes through `bindPhotoUploaded`,
 * which rebuilds the grid once nothing is left to upload. Saving runs `validate`, builds a fresh
 * `ProductModel` from the form views, then calls create or edit. That call is followed by
 * `saveProductOption` or `saveProductDefaultOption`, which end in the share dialog for a new
 * product, or a refresh event and `finish` for an edited one.
 */
package com.garmerel.boutir.activity.product

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.jeremyliao.liveeventbus.LiveEventBus
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.OnShowErrorMessageListener
import com.garmerel.boutir.activity.product.category.models.CategoryTreeModelHelper
import com.garmerel.boutir.activity.product.cell.AddPhotoButtonNewCell
import com.garmerel.boutir.activity.product.cell.ProductPhotoNewCell
import com.garmerel.boutir.activity.product.models.ImageType
import com.garmerel.boutir.activity.product.models.ProductModel
import com.garmerel.boutir.activity.product.models.ProductPhoto
import com.garmerel.boutir.activity.product.widget.AddPhotoBottomSheet
import com.garmerel.boutir.activity.product.widget.ProductAddedShareDialog
import com.garmerel.boutir.activity.store.StoreEditActivity
import com.garmerel.boutir.activity.subscription.billing.SubscriptionWebActivity
import com.garmerel.boutir.app.App
import com.garmerel.boutir.app.EventConstant
import com.garmerel.boutir.app.EventConstantForProduct
import com.garmerel.boutir.data.DataCallback
import com.garmerel.boutir.data.DataManager
import com.garmerel.boutir.data.model.ApiResponse
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.manager.deleteProduct
import com.garmerel.boutir.manager.getItemOptions
import com.garmerel.boutir.manager.getStoreCatItems
import com.garmerel.boutir.manager.onCreateProduct
import com.garmerel.boutir.manager.onEditSellingItemOption
import com.garmerel.boutir.manager.onModifyItemOption
import com.garmerel.boutir.model.CurrencyType
import com.garmerel.boutir.model.ItemOption
import com.garmerel.boutir.model.Option
import com.garmerel.boutir.util.Common
import com.garmerel.boutir.utils.AppUtils
import com.garmerel.boutir.utils.BTThrowable
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.OpenUrlUtils
import com.garmerel.boutir.utils.inject
import com.garmerel.boutir.utils.isNumber
import com.garmerel.boutir.utils.setTrackEvent
import com.garmerel.boutir.widget.NTextView
import com.garmerel.boutir.widget.custom.InfoEditTextView
import com.garmerel.boutir.widget.custom.InfoSwitchView
import com.garmerel.boutir.widget.custom.InfoTwoLineTextView
import com.garmerel.boutir.widget.recycler.BasicRecyclerView
import com.garmerel.boutir.widget.theme.ThemeTextView
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.kotlin.subscribeBy
import java.net.URL
import java.net.URLEncoder
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.startActivity
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import okhttp3.ResponseBody

/**
 * `requestEachCombined` emits one combined result for camera and both storage permissions, so
 * `granted` is true only when all three are granted. Granting opens either the Dropbox chooser or
 * the multi-image library picker, chosen by `needShowDropboxChooser`. Refusing offers a dialog
 * whose confirm button leads to this app's page in system settings.
 */
fun EditProductNewActivity.createProductForImageLib() {
        val observable = rxPermissions.requestEachCombined(
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE)
        val disposable = observable.subscribe(Consumer { permission ->
            if (permission.granted) {
                if (needShowDropboxChooser) {
                    addProductDialog?.showDropboxImageChooser()
                } else {
                    addProductDialog?.pickMultipleImagesFromLibrary()
                }
            } else {
                showMessageDialog(
                    R.string.TXT_MEMBER_Setting,
                    R.string.TXT_APP_Cancel,
                    R.string.TXT_APP_Msg_images_permission_android
                ) { isSure ->
                    if (isSure) {
                        val intent = Intent()
                        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                        // The `package:` URI points `ACTION_APPLICATION_DETAILS_SETTINGS` at this
                        // app's own details page.
                        intent.data = Uri.parse("package:$packageName")
                        startActivity(intent)
                    }
                }
            }
        })
        disposable.addTo()
    }

/**
 * Only the first item option drives the discount text; with no options the method returns before
 * touching any view. The checks run in order, so a member price wins over tier prices, and tier
 * prices win over an apply-all discount. When none is set, the text is cleared. The currency falls
 * back to the HKD name when the account or its currency is missing.
 */
fun EditProductNewActivity.updateDiscountForm() {
        if (product.itemOptions.size == 0) return

        val itemOption = product.itemOptions[0]
        val currency = App.me.account?.currency ?: CurrencyType.HKD.currencyName

        when {
            itemOption.has_member_price -> {
                findViewById<InfoTwoLineTextView>(R.id.discountPriceView).setContentText(getString(R.string.TXT_ITEM_Discount_Member_Price).inject(hashMapOf(
                    "amount" to itemOption.member_price.toString(),
                    "currency" to currency
                )))
            }
            itemOption.hasTierPrice -> {
                // Builds one line per tier under the title. For example, a tier titled "Gold" with
                // price 80.0 in HKD adds "\nGold, HKD 80.0". Tiers with an empty title are
                // skipped.
                var tierPriceDesc = getString(R.string.TXT_SSM_Product_Tier_Discount_Title) + ":"

                itemOption.memberTierPrices?.filter { return@filter it.tierTitle.isNotEmpty() }?.forEach {
                    tierPriceDesc += ("\n" + it.tierTitle + ", " + currency + " " + it.price)
                }
                findViewById<InfoTwoLineTextView>(R.id.discountPriceView).setContentText(tierPriceDesc)
            }
            itemOption.isDiscount -> {
                findViewById<InfoTwoLineTextView>(R.id.discountPriceView).setContentText(getString(R.string.TXT_ITEM_Discount_Apply_All_Price).inject(hashMapOf(
                    "amount" to itemOption.option_price.toString(),
                    "currency" to currency
                )))
            }
            else -> {
                findViewById<InfoTwoLineTextView>(R.id.discountPriceView).setContentText("")
            }
        }

        // A weight of -1.0 means "no weight". In that case the field is left untouched, matching
        // `saveProductDefaultOption`, which sends -1.0 when the weight field is blank or not
        // numeric.
        if (itemOption.weight != -1.0)
            findViewById<InfoEditTextView>(R.id.weightView).setContent("" + itemOption.weight.toString())
    }

/**
 * With unlimited supply checked, the stock field is hidden. `validate` then skips the stock check
 * and saving sends quantity -1, so the hidden field's content is ignored. The tracking event
 * records the new state as "YES" or "NO".
 */
fun EditProductNewActivity.toggleUnlimitedSupplyView(isChecked: Boolean) {
        if (isChecked) {
            findViewById<InfoEditTextView>(R.id.stockView).visibility = View.GONE
        } else {
            findViewById<InfoEditTextView>(R.id.stockView).visibility = View.VISIBLE
        }
        val map = HashMap<String, Any?>()
        map["on"] = if (isChecked) "YES" else "NO"
        setTrackEvent("ItemDetail_tap_unlimited_supply", "ItemDetail_tap_unlimited_supply", map)
    }

fun EditProductNewActivity.showPublishOptionsUpgradePlanDialog() {
        // The GA event is sent for either button, because it sits outside the `isSure` check.
        showMessageDialog(R.string.TXT_SUBSCRIPTION_Upgrade, R.string.TXT_APP_Later, R.string.TXT_item_option_publish_upgrade_alert) { isSure ->
            if (isSure) {
                startActivity<SubscriptionWebActivity>()
            }
            App.me.trackingEventGA("Subscription", "TapUpgradeProductOption")
        }
    }

fun EditProductNewActivity.showSEOUpgradePlanDialog() {
        // The GA event is sent whether the user chose Upgrade or Later.
        showMessageDialog(R.string.TXT_SUBSCRIPTION_Upgrade, R.string.TXT_APP_Later, R.string.TXT_SUBSCRIPTION_PRODUCT_SEO) { isSure ->
            if (isSure) {
                startActivity<SubscriptionWebActivity>()
            }
            App.me.trackingEventGA("Subscription", "TapUpgradeProductSEO")
        }
    }

fun EditProductNewActivity.showProductOptionUpgradePlanDialog() {
        // This upgrade prompt reports through `setTrackEvent` instead of `trackingEventGA`, and it
        // also fires on either choice.
        showMessageDialog(R.string.TXT_SUBSCRIPTION_Upgrade, R.string.TXT_APP_Later, R.string.TXT_SUBSCRIPTION_ITEM_OPTION) { isSure ->
            if (isSure) {
                startActivity<SubscriptionWebActivity>()
            }
            setTrackEvent("TapUpgradeProductOption", "Subscription")
        }
    }

/**
 * Free-plan users who turn SEO on get the upgrade dialog, and the switch is forced back off, so
 * the keywords view stays hidden. Saving reads this same switch to decide whether `metaKeywords`
 * carries the keywords text or an empty string.
 */
fun EditProductNewActivity.toggleSeoView(isChecked: Boolean) {
        if (isChecked) {
            if (App.me.currentSubscription?.isFreePlan() == true) {
                showSEOUpgradePlanDialog()
                findViewById<InfoSwitchView>(R.id.enableSeoView).getSwitchView().isChecked = false
            } else {
                findViewById<InfoTwoLineTextView>(R.id.keywordsView).visibility = View.VISIBLE
            }
        } else {
            findViewById<InfoTwoLineTextView>(R.id.keywordsView).visibility = View.GONE
        }
    }

/**
 * Swaps the photo grid for the upload cover; INVISIBLE keeps the grid's layout space. The counter
 * always starts at the first photo, so picking 3 photos shows "(1/3)".
 */
fun EditProductNewActivity.bindPhotoStartUploading(totalPhotosNeedToUpload: Int) {
        findViewById<LinearLayout>(R.id.uploadPhotosCover).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.productPhotosCover).visibility = View.INVISIBLE
        val message = getString(R.string.TXT_ITEM_Uploading_Images) + "(" + 1 + "/" + totalPhotosNeedToUpload + ")"
        findViewById<TextView>(R.id.uploadTextView).text = message
    }

/**
 * In single mode only the last URL is added, without a duplicate check, and `urls.last()` throws
 * on an empty list. In multi mode each URL not already present (matched by `photoUrl`) is appended
 * in the given order, and existing entries are left as they are. Photos added here carry an empty
 * photo ID, so `getPhotoIdx` leaves them out.
 */
fun EditProductNewActivity.addNewUploadedPhotos(urls: List<String>, isSingle: Boolean = true) {
        if (isSingle) {
            productPhotos.add(ProductPhoto.fromProductPhoto("", urls.last()))
        } else {
            urls.forEach {
                val photoUrl = productPhotos.firstOrNull { photo -> photo.photoUrl == it }
                if (photoUrl == null) {
                    productPhotos.add(ProductPhoto.fromProductPhoto("", it))
                }
            }
        }
    }

/**
 * Rebuilds `productPhotos` in the order of `photoUrls`; URLs with no matching photo are dropped,
 * and so are photos the list does not name.
 */
fun EditProductNewActivity.updateProductPhotos(photoUrls: List<String>) {
        val productList = ArrayList<ProductPhoto>()
        photoUrls.forEach {
            val photo = productPhotos.firstOrNull { photo -> photo.photoUrl == it }
            if (photo != null) {
                productList.add(photo)
            }
        }
        // The first video is then put back at `youtubeIdx` (a non-numeric index counts as 0). For
        // example, `photoUrls` [b, a] with idx "1" gives [b, video, a]. An index past the list end
        // makes `add` throw.
        if ((product.youtubeUrl != null) && (product.youtubeIdx != null)) {
            val youtubeList = productPhotos.filter { photo -> photo.isVideo }
            if (!youtubeList.isNullOrEmpty()) {
                val adjIdx = product.youtubeIdx?.toIntOrNull() ?: 0
                productList.add(adjIdx, youtubeList[0])
            }
        }
        productPhotos.clear()
        productPhotos.addAll(productList)
    }

/**
 * Clears and refills every cell on each call. A video entry gets a thumbnail cell that opens the
 * video page, but only while `youtubeThumb` is set; otherwise it is bound like an ordinary photo
 * by its `photoUrl`.
 */
fun EditProductNewActivity.bindProductPhotos() {
        findViewById<BasicRecyclerView>(R.id.recyclerView).removeAllCells()
        productPhotos.forEach { photo ->
            if (photo.isVideo && product.youtubeThumb != null) {
                val youtubeThumb = product.youtubeThumb ?: ""
                val addCell = ProductPhotoNewCell(youtubeThumb, photo.isVideo)
                addCell.callback = {
                    goToProductVideoPage()
                }
                findViewById<BasicRecyclerView>(R.id.recyclerView).addCell(addCell)
            } else {
                val addCell = ProductPhotoNewCell(photo.photoUrl)
                addCell.callback = {
                    goToProductPhotoPage(it)
                }
                findViewById<BasicRecyclerView>(R.id.recyclerView).addCell(addCell)
            }
        }
        // The add-photo cell always comes last, and only for accounts that are not child stores
        // and whose `canEditItem()` is true. A null account therefore gets no add button.
        if (App.me.account?.isChildStore != true && App.me.account?.canEditItem() == true) {
            val addCell = AddPhotoButtonNewCell("")
            addCell.addPhotoCallBack = {
                showAddPhotoBottomDialog()
            }
            findViewById<BasicRecyclerView>(R.id.recyclerView).addCell(addCell)
        }
        findViewById<BasicRecyclerView>(R.id.recyclerView).adapter?.notifyDataSetChanged()
    }

/**
 * The counter shows the position of the photo being uploaded now: a total of 3 with 2 left reads
 * "(2/3)". When none are left, the grid returns and is rebuilt, and a sticky
 * `OnUpdateProductList(true)` lets product lists reload.
 */
fun EditProductNewActivity.bindPhotoUploaded(photosLeftToUpload: Int, totalPhotosNeedToUpload: Int) {
        findViewById<LinearLayout>(R.id.uploadPhotosCover).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.productPhotosCover).visibility = View.INVISIBLE
        if (photosLeftToUpload > 0) {
            val message = getString(R.string.TXT_ITEM_Uploading_Images) + "(" + (totalPhotosNeedToUpload - photosLeftToUpload + 1) + "/" + totalPhotosNeedToUpload + ")"
            findViewById<TextView>(R.id.uploadTextView).text = message
        } else {
            findViewById<LinearLayout>(R.id.uploadPhotosCover).visibility = View.INVISIBLE
            findViewById<LinearLayout>(R.id.productPhotosCover).visibility = View.VISIBLE
            bindProductPhotos()
            EventBus.getDefault().postSticky(EventConstantForProduct.OnUpdateProductList(true))
        }
    }

/**
 * Returns the Retrofit call so `cancelUploadPhotoTasks` can cancel it. `isUploadingPhoto` is one
 * flag shared by every upload; while it is true, `validate` refuses to save.
 */
fun EditProductNewActivity.uploadProductPhoto(uri: Uri): Call<ResponseBody> {
        isUploadingPhoto = true
        return DataManager.getInstance().uploadProductPhoto(product.itemId, uri, object: DataCallback<String> {
            override fun onSuccess(call: Call<*>, apiResponse: ApiResponse, jsonString: String) {
                // A cancelled call stops here, so it neither changes the counters nor adds a
                // photo.
                if (call.isCanceled) return
                uploadPhotoTasks.remove(call)
                photosLeftToUpload--

                // Update product photo urls
                val parser = Gson()
                val jsonObject = parser.fromJson(jsonString, JsonObject::class.java)
                // In create mode the response carries `servingUrl` and `item_photo_id`, and the
                // photo is stored with its ID, because `getPhotoIdx` sends IDs when a product is
                // created. In edit mode the returned item's photo URLs are merged without
                // duplicates, since edits send URLs through `getOnlyProductPhotos`.
                if (isCreateMode) {
                    val servingUrl = jsonObject.get("servingUrl").asString
                    val photoId = jsonObject.get("item_photo_id").asString
                    val productPhoto = ProductPhoto.fromProductPhoto(photoId, servingUrl)
                    productPhotos.add(productPhoto)
                } else {
                    val itemJson = jsonObject?.get("item")
                    // This local `product` shadows the activity's `product` and is only used to
                    // read the uploaded item's photo list.
                    val product = if (itemJson == null) null else Gson().fromJson(itemJson.asJsonObject, ProductModel::class.java)
                    val itemPhotos = product?.itemPhotos
                    if (itemPhotos != null) {
                        addNewUploadedPhotos(itemPhotos, isSingle = false)
                    }
                }

                // Refresh UI
                bindPhotoUploaded(photosLeftToUpload, totalPhotosNeedToUpload)
                isUploadingPhoto = false
            }

            // On error or network failure the flag is cleared and a dialog is shown. The
            // remaining-photo counter and the task list are left as they are.
            override fun onError(call: Call<*>, message: String) {
                showMessageDialog(message as CharSequence)
                isUploadingPhoto = false
            }

            override fun onFailure(call: Call<*>) {
                showNetworkErrorDialog()
                isUploadingPhoto = false
            }
        })
    }

/**
 * `searchAllSelectedNodes` returns one list per selected path. Each path is joined with " / " and
 * paths are separated by newlines, for example "A / B\nC". The first path is mapped by
 * `BindProductCategoryLabel` and the later ones by `BindProductCategoryLabel2`. With no selection
 * the text is empty.
 */
fun EditProductNewActivity.bindProductCategory() {
        val fullCategoryList = CategoryTreeModelHelper.shared.searchAllSelectedNodes(editCategories)
        var categoryText = if (fullCategoryList.isNotEmpty()) {
            var textStr = ""
            fullCategoryList.forEach { eachArray ->
                textStr = if (textStr.isEmpty()) {
                    eachArray.joinToString(" / ", transform = BindProductCategoryLabel)
                } else {
                    textStr + "\n" + eachArray.joinToString(" / ", transform = BindProductCategoryLabel2)
                }
            }
            textStr
        } else {
            ""
        }

        findViewById<InfoTwoLineTextView>(R.id.categoryView).setContentText(categoryText)
    }

/**
 * Reloads the product's options from the server. On error the loading is hidden, the message is
 * shown, and both option lists keep their old contents. On success both lists are cleared first,
 * so a null `data` leaves them empty.
 */
fun EditProductNewActivity.getProductOption() {
        showLoading()
        val queryParams = hashMapOf<String, String>()
        queryParams["item_id"] = product.itemId
        DataRepository.shared.getItemOptions(product.itemId, queryParams) { data, error ->
            if (error != null && error.message != null) {
                hideLoading()
                showMessageDialog(error.message as CharSequence)
                return@getItemOptions
            }
            product.optionList.clear()
            product.itemOptions.clear()
            data?.let {
                // `optionList` omits the entry whose ID is "<itemId>-default", while `itemOptions`
                // keeps every entry in transformed form, including the default one that
                // `updateDiscountForm` reads.
                product.optionList.addAll(data.filter { it.id != "${product.itemId}-default" })
                product.itemOptions.addAll(data.map {
                    it.onTransFormItemOption()
                })
            }
            product.itemOptions.forEach { item ->
                val countdownMemberPricesWithoutTitle = item.memberTierPrices?.filter { priceObj ->
                    priceObj.tierTitle.isEmpty()
                }
            }
            // Because the default entry was filtered out above, the flag ends up true exactly when
            // at least one non-default option exists. It then hides the plain price and stock rows
            // and shows the option type names instead. `validate` and saving then skip the
            // single-price fields.
            isItemOptionAdded = false
            if (product.optionList.size > 0 &&
                (product.optionList.size != 1 ||
                        product.optionList[0].id != "${product.itemId}-default")) {
                isItemOptionAdded = true
                findViewById<LinearLayout>(R.id.priceLinearLayout).visibility = View.GONE
                findViewById<LinearLayout>(R.id.stockLinearLayout).visibility = View.GONE
                findViewById<InfoTwoLineTextView>(R.id.editItemOptionView).setContentText(product.optionTypeList.joinToString(",", transform = ProductOptionNameLabel))
            }
            updateDiscountForm()
            hideLoading()
        }
    }

/**
 * Polls the server until photos imported from Instagram are served. It shows the cover, hides the
 * stop button, and fetches this item through `getStoreCatItems` with "items".
 */
fun EditProductNewActivity.checkProductPhotoStatus(photoUploaded: Int) {
        findViewById<LinearLayout>(R.id.uploadPhotosCover).visibility = View.VISIBLE
        findViewById<NTextView>(R.id.stopUploadingBtnView).visibility = View.GONE
        findViewById<LinearLayout>(R.id.productPhotosCover).visibility = View.INVISIBLE
        val message = getString(R.string.TXT_ITEM_Uploading_Images)
        findViewById<TextView>(R.id.uploadTextView).text = message

        DataRepository.shared.getStoreCatItems(product.itemId, "items") { data, error ->
            hideLoading()
            if (error != null && error.message != null) {
                showMessageDialog(error.message as CharSequence)
                return@getStoreCatItems
            }
            // An empty `data` list does nothing: no polling, and the cover stays. The import
            // counts as done only when every photo URL's host contains the expected text and at
            // least `photoUploaded` photos are present. For example, 2 served photos with
            // `photoUploaded` 3 keep polling. `URL(it)` throws on a malformed URL.
            if (data.isNotEmpty()) {
                val didGetPhotos = data[0].itemPhotos.all {
                    URL(it).host.contains("googleusercontent")
                }
                if (didGetPhotos && data[0].itemPhotos.size >= photoUploaded) {
                    addNewUploadedPhotos(data[0].itemPhotos, isSingle = false)

                    EventBus.getDefault().postSticky(EventConstant.ProductsUpdated())
                    bindProductPhotos()
                    findViewById<LinearLayout>(R.id.uploadPhotosCover).visibility = View.INVISIBLE
                    findViewById<LinearLayout>(R.id.productPhotosCover).visibility = View.VISIBLE
                    findViewById<NTextView>(R.id.stopUploadingBtnView).visibility = View.VISIBLE
                    isUploadingInstagramPhoto = false
                } else {
                    // Photos are not served yet, poll again while the import is still running
                    if (isUploadingInstagramPhoto) {
                        // The next check is scheduled 5000 ms later, and only while
                        // `isUploadingInstagramPhoto` stays true. Setting that flag to false
                        // anywhere ends the loop.
                        Handler().postDelayed({
                            checkProductPhotoStatus(photoUploaded)
                        }, 5000)
                    }
                }
            }
        }
    }

/**
 * Nothing happens, and no event is tracked, when the product has no ID yet. A null result or a
 * result without a message counts as success: the screen closes and a sticky `OnRemoveProductItem`
 * is posted. The tracking call below runs as soon as the request is sent, before the result
 * arrives.
 */
fun EditProductNewActivity.deleteProduct() {
        val productId = product.itemId
        if (productId.isNotEmpty()) {
            showLoading()
            DataRepository.shared.deleteProduct(hashMapOf("item_id" to productId)) {
                hideLoading()
                if (it?.message == null) {
                    finish()
                    EventBus.getDefault().postSticky(EventConstantForProduct.OnRemoveProductItem())
                } else {
                    it.message?.let { message ->
                        showMessageDialog(message as CharSequence)
                    }
                }
            }
            setTrackEvent("ItemDetail_tap_delete_item", "ItemDetail_tap_delete_item", hashMapOf("itemid" to productId))
        }
    }

/**
 * The checks run in order and the first failure is thrown, so the user sees one message at a time.
 * Every failure uses code 699, and `validateAndSaveProduct` shows only its message.
 */
@Throws(BTThrowable::class)
private fun EditProductNewActivity.validate() {
    if (isUploadingPhoto) {
        val errorMsg = this.getString(R.string.TXT_ITEM_Uploading_Msg)
        throw BTThrowable(errorMsg, 699)
    }

    if (isUploadingInstagramPhoto) {
        val errorMsg = this.getString(R.string.TXT_ITEM_Uploading_Msg)
        throw BTThrowable(errorMsg, 699)
    }

    if (productPhotos.size <= 0) {
        val errorMsg = this.getString(R.string.TXT_APP_Msg_input_field) + ": " + this.getString(R.string.TXT_ITEM_Item_image)
        throw BTThrowable(errorMsg, 699)
    }

    // A photo list whose only entry is a YouTube video counts as having no image. A video next to
    // at least one photo passes.
    if (productPhotos.size == 1 && productPhotos[0].imageType == ImageType.YOUTUBE) {
        val errorMsg = this.getString(R.string.TXT_APP_Msg_input_field) + ": " + this.getString(R.string.TXT_ITEM_Item_image)
        throw BTThrowable(errorMsg, 699)
    }

    if (TextUtils.isEmpty(findViewById<InfoEditTextView>(R.id.productNameView).content)) {
        findViewById<InfoEditTextView>(R.id.productNameView).requestFocus()
        val errorMsg = this.getString(R.string.TXT_APP_Msg_input_field) + ": " + this.getString(R.string.TXT_ITEM_Item_title)
        throw BTThrowable(errorMsg, 699)
    }

    // The price and stock checks apply only when no custom item options exist, because with
    // options those rows are hidden.
    if (!isItemOptionAdded) {
        val originalPrice = findViewById<InfoEditTextView>(R.id.priceView).content.toDoubleOrNull()
        if (originalPrice == null) {
            findViewById<InfoEditTextView>(R.id.priceView).requestFocus()
            val errorMsg = this.getString(R.string.TXT_APP_Msg_input_field) + ": " + this.getString(R.string.TXT_ITEM_Item_price)
            throw BTThrowable(errorMsg, 699)
        }

        // Enterprise users need a price above 0, with the exact value -1.0 also let through. Other
        // users may enter 0 but nothing negative. For example, 0 fails for enterprise and passes
        // otherwise.
        if (App.me.isEnterpriseUser()) {
            if (originalPrice <= 0 && originalPrice != -1.0) {
                findViewById<InfoEditTextView>(R.id.priceView).requestFocus()
                val errorMsg = this.getString(R.string.TXT_APP_Msg_input_field) + ": " + this.getString(R.string.TXT_ITEM_Item_price)
                throw BTThrowable(errorMsg, 699)
            }
        } else {
            if (originalPrice < 0) {
                findViewById<InfoEditTextView>(R.id.priceView).requestFocus()
                val errorMsg = this.getString(R.string.TXT_APP_Msg_input_field) + ": " + this.getString(R.string.TXT_ITEM_Item_price)
                throw BTThrowable(errorMsg, 699)
            }
        }

        // Only emptiness is checked here. Stock text that is not an integer passes, and is later
        // caught by `Integer.parseInt` in `saveProductDefaultOption`.
        if (findViewById<InfoSwitchView>(R.id.unlimitSupplyView).getSwitchView().isChecked != true && TextUtils.isEmpty(findViewById<InfoEditTextView>(R.id.stockView).content)) {
            findViewById<InfoEditTextView>(R.id.stockView).requestFocus()
            val errorMsg = this.getString(R.string.TXT_APP_Msg_input_field) + ": " + this.getString(R.string.TXT_ITEM_Item_stock)
            throw BTThrowable(errorMsg, 699)
        }
    }

    // An invalid weight is cleared quietly instead of raising an error, so saving finds a blank
    // field and sends -1.0.
    if (!Common.isValidNumber(findViewById<InfoEditTextView>(R.id.weightView).content)) {
        findViewById<InfoEditTextView>(R.id.weightView).setContent("")
    }
}

/**
 * Collects the `photoId` of every YouTube-typed entry; saving uses the first one as `youtubeIdx`.
 */
private fun EditProductNewActivity.getYoutubeIdx(): List<String> {
    return this.productPhotos.filter {
        it.imageType == ImageType.YOUTUBE
    }.map {
        it.photoId
    }
}

/**
 * Returns the IDs of non-video photos, skipping entries with an empty ID such as those added by
 * `addNewUploadedPhotos`. Used when creating a product.
 */
private fun EditProductNewActivity.getPhotoIdx(): List<String> {
    return this.productPhotos.filter {
        it.imageType != ImageType.YOUTUBE && it.photoId.isNotEmpty()
    }.map {
        it.photoId
    }
}

/**
 * Returns the URLs of non-video photos, used when saving an existing product and to fill the photo
 * viewer.
 */
private fun EditProductNewActivity.getOnlyProductPhotos(): List<String> {
    return this.productPhotos.filter {
        it.imageType != ImageType.YOUTUBE && it.photoUrl.isNotEmpty()
    }.map {
        it.photoUrl
    }
}

/**
 * A validation failure shows its message and returns before `showLoading`, so no spinner is left
 * on screen. The new `ProductModel` gets an ID only when the product already has one, and that
 * choice picks create or edit below.
 */
private fun EditProductNewActivity.validateAndSaveProduct() {
    try {
        validate()
    } catch (e: BTThrowable) {
        showMessageDialog(e.message as CharSequence)
        return
    }

    val item = ProductModel()
    if (product.itemId.isNotEmpty()) item.itemId = product.itemId
    item.itemTitle = findViewById<InfoEditTextView>(R.id.productNameView).content
    item.itemDescription = findViewById<InfoTwoLineTextView>(R.id.productDescriptionView).getContentText()
    item.itemCurrency = product.itemCurrency

    // One default option, keyed "default", carries the single price and stock; with custom options
    // its numbers are zeroed.
    val itemOption = ItemOption()
    val defaultOption = Option()
    defaultOption.Default = "default"
    itemOption.item_option = defaultOption

    // Discount and member settings are copied from the existing first option. A price still at
    // -1.0 is then taken from the price field, or 0.0 if the field is not a number. For example,
    // "12.5" with `option_original_price` -1.0 gives 12.5. A price that is already set is kept
    // here.
    if (!isItemOptionAdded) {
        if (product.itemOptions.isNotEmpty()) {
            val oldItemOption = product.itemOptions[0]
            itemOption.has_member_price = oldItemOption.has_member_price
            itemOption.member_price = oldItemOption.member_price
            itemOption.option_original_price = oldItemOption.option_original_price
            itemOption.option_price = oldItemOption.option_price
            itemOption.isDiscount = oldItemOption.isDiscount
            itemOption.hasTierPrice = oldItemOption.hasTierPrice
            itemOption.memberTierPrices = oldItemOption.memberTierPrices
        }
        if (itemOption.option_original_price == -1.0) {
            itemOption.option_original_price = findViewById<InfoEditTextView>(R.id.priceView).content.toDoubleOrNull() ?: 0.0
        }
        if (itemOption.option_price == -1.0) {
            itemOption.option_price = findViewById<InfoEditTextView>(R.id.priceView).content.toDoubleOrNull() ?: 0.0
        }
        // Unlimited supply is sent as quantity -1; otherwise the stock text is parsed, with 0 when
        // it is not an integer.
        if (findViewById<InfoSwitchView>(R.id.unlimitSupplyView).getSwitchView().isChecked) {
            itemOption.option_quantity = -1
        } else {
            itemOption.option_quantity = (findViewById<InfoEditTextView>(R.id.stockView).content.toIntOrNull() ?: 0)
        }
    } else {
        itemOption.option_price = 0.0
        itemOption.option_original_price = 0.0
        itemOption.option_quantity = 0
    }

    // `product.itemOptions` gets this option when empty. For a product with no ID it replaces the
    // first entry; for a saved product it is left alone, because `saveProductDefaultOption` reads
    // discount settings from its first entry.
    if (product.itemOptions.isEmpty()) {
        product.itemOptions.add(itemOption)
    } else if (product.itemId.isEmpty()) {
        product.itemOptions[0] = itemOption
    }

    // When the SEO switch is off, keywords are sent as an empty string, which clears any stored
    // keywords.
    if (findViewById<InfoSwitchView>(R.id.enableSeoView).getSwitchView().isChecked) item.metaKeywords = findViewById<InfoTwoLineTextView>(R.id.keywordsView).getContentText()
    else item.metaKeywords = ""
    item.itemOptions = mutableListOf(itemOption)
    item.optionList = product.optionList
    item.optionTypeList = product.optionTypeList
    item.youtubeUrl = product.youtubeUrl
    item.youtubeThumb = product.youtubeThumb
    getYoutubeIdx().let {
        if (it.isNotEmpty()) {
            item.youtubeIdx = it[0]
        }
    }
    // Create requests send photo IDs from the upload responses, and edit requests send photo URLs.
    // `product.itemPhotos` is synced so `isNeedToSave` compares against what was just saved.
    if (product.itemId.isEmpty()) {
        item.itemPhotos = getPhotoIdx().toMutableList()
    } else {
        item.itemPhotos = getOnlyProductPhotos().toMutableList()
    }
    product.itemPhotos = item.itemPhotos

    // The display text is a placeholder that is replaced by comma-joined category IDs whenever
    // categories are selected.
    item.category = categoryDisplayText
    if (findViewById<InfoSwitchView>(R.id.publishSwitchView).getSwitchView().isChecked == true) {
        item.status = "1"
    } else {
        item.status = "-1"
    }
    // Up to five entries fill `fab1` to `fab5` in order; anything past index 4 is ignored, and
    // unused slots keep the new model's values.
    productFABs.forEachIndexed{index: Int, s: String ->
        when(index) {
            0 -> item.fab1 = s
            1 -> item.fab2 = s
            2 -> item.fab3 = s
            3 -> item.fab4 = s
            4 -> item.fab5 = s
        }
    }

    // All selected paths are flattened into one comma list. The first path is mapped by
    // `CategoryIdSelector` and later ones by `CategoryIdSelector2`, so paths [[a, b], [c]] give
    // "a,b,c" when the selectors return those values. The result is stored on both the activity's
    // product and the request.
    if (editCategories.isNotEmpty()) {
        var categoryIds = ""
        val fullCategoryList = CategoryTreeModelHelper.shared.searchAllSelectedNodes(editCategories)
        fullCategoryList.forEach { eachArray ->
            categoryIds = if (categoryIds.isEmpty()) {
                eachArray.joinToString(",", transform = CategoryIdSelector)
            } else {
                categoryIds + "," + eachArray.joinToString(",", transform = CategoryIdSelector2)
            }
        }
        product.category = categoryIds
        item.category = categoryIds
    }

    // Each branch hides the loading on failure. On success the option-saving helpers hide it in
    // their own callbacks.
    showLoading()
    if (item.itemId.isEmpty()) {
        DataRepository.shared.onCreateProduct(item) {
            if (it.throwable != null) {
                hideLoading()
                it.throwable?.let { error ->
                    showMessageDialog(error.message as CharSequence)
                }
            } else {
                if (it.result != null) {
                    // The first option ID in the response, or "" when there is none, names the
                    // default option that `saveProductDefaultOption` updates.
                    val newId = it.result!!.itemOptions.takeIf { it.isNotEmpty() }?.get(0)?.id.orEmpty()
                    setTrackEvent("ItemDetail_tap_save", "ItemDetail_tap_save", hashMapOf("itemid" to it.result!!.itemId))

                    if (item.optionList.isNotEmpty()) {
                        saveProductOption(it.result!!)
                    } else if (!isItemOptionAdded) {
                        saveProductDefaultOption(it.result!!, newId)
                    }

                    // Storing the new ID makes a later save press take the edit path instead of
                    // creating a second product.
                    product.itemId = it.result!!.itemId
                } else {
                    // A response with neither an error nor a result shows a generic failure and
                    // still posts a sticky list refresh.
                    hideLoading()
                    Common.d("Create Product Filed")
                    showMessageDialog(R.string.TXT_STORE_Payment_Submib_Info_Failed)
                    EventBus.getDefault().postSticky(EventConstantForProduct.OnUpdateProductList(true))
                }
            }
        }
    } else {
        // Edit follows the same steps with `isNewProduct` false, so the option helpers refresh and
        // close instead of opening the share dialog. With options flagged but `optionList` empty,
        // the screen closes right away with `RefreshProductListItem`.
        DataRepository.shared.onEditSellingItemOption(item) {
            if (it.throwable != null) {
                hideLoading()
                it.throwable?.let { error ->
                    showMessageDialog(error.message as CharSequence)
                }
            } else {
                if (it.result != null) {
                    val newId = it.result!!.itemOptions.takeIf { it.isNotEmpty() }?.get(0)?.id.orEmpty()
                    setTrackEvent("ItemDetail_tap_save", "ItemDetail_tap_save", hashMapOf("itemid" to it.result!!.itemId))

                    if (item.optionList.isNotEmpty()) {
                        saveProductOption(it.result!!, false)
                    } else if (!isItemOptionAdded) {
                        saveProductDefaultOption(it.result!!, newId, false)
                    } else {
                        hideLoading()
                        finish()
                        EventBus.getDefault().postSticky(EventConstant.RefreshProductListItem(it.result!!))
                    }
                } else {
                    hideLoading()
                    Common.d("Edit Product Filed")
                    showMessageDialog(R.string.TXT_STORE_Payment_Submib_Info_Failed)
                    EventBus.getDefault().postSticky(EventConstantForProduct.OnUpdateProductList(true))
                }
            }
        }
    }
}

/**
 * Builds the option update body. "dimensions" holds one object per option type with its name and
 * values, "inputs" holds one object per option row, and "deleted" is sent empty. A `JSONException`
 * is caught per entry, so a partly filled object is still appended.
 */
private fun EditProductNewActivity.saveProductOption(item: ProductModel,
                                                     isNewProduct: Boolean = true) {
    val dimensions = JSONArray()
    product.optionTypeList.forEach {
        val obj = JSONObject()
        try {
            obj.put("name", it.name)
            val values = JSONArray()
            it.optionList.forEach { value ->
                values.put(value)
            }
            obj.put("values", values)
        } catch (e: JSONException) {}
        dimensions.put(obj)
    }

    val deleteArray = JSONArray()
    val inputArray = JSONArray()
    product.optionList.forEach {
        val obj = JSONObject()
        try {
            // With a member price set, "price" is the original price. With tier prices, only
            // titled tiers are sent and "price" is the original price. Otherwise "price" is the
            // discounted price when `isDiscount` is set, and "member_price" is set to the original
            // price.
            if (it.isHas_member_price) {
                obj.put("has_member_price", true)
                obj.put("member_price", it.member_price)
                obj.put("price", it.original_price)
            } else {
                if (it.hasTierPrice) {
                    obj.put("has_member_tier_prices", true)
                    val priceArray = JSONArray()
                    val countdownMemberPricesWithoutTitle = it.memberTierPrices.filter { priceObj ->
                        priceObj.tierTitle.isNotEmpty()
                    }
                    countdownMemberPricesWithoutTitle.forEach { tierItem ->
                        val tierArray = JSONObject()
                        tierArray.put("tier_level_id", tierItem.tierId)
                        tierArray.put("price", tierItem.price)
                        priceArray.put(tierArray)
                    }
                    obj.put("member_tier_prices", priceArray)
                    obj.put("price", it.original_price)
                } else {
                    obj.put("has_member_price", false)
                    if (it.isDiscount) {
                        obj.put("price", it.price)
                    } else {
                        obj.put("price", it.original_price)
                    }
                    obj.put("member_price", it.original_price)
                }
            }
            obj.put("original_price", it.original_price)
            obj.put("weight", it.weight)
            // Each row's `dimension_values` is copied as an array of arrays, one inner array per
            // dimension.
            val dimension_values = JSONArray()
            it.dimension_values.forEach { values ->
                val valueArray = JSONArray()
                values.forEach { value ->
                    valueArray.put(value)
                }
                dimension_values.put(valueArray)
            }
            obj.put("dimension_values", dimension_values)
            obj.put("id", it.id)
            obj.put("quantity", it.quantity)
        } catch (e: JSONException) {}
        inputArray.put(obj)
    }

    val params = JSONObject()
    params.put("deleted", deleteArray)
    params.put("inputs", inputArray)
    params.put("dimensions", dimensions)
    // The loading is hidden and the `RefreshPreviousKey` channel is signalled before the error
    // check, so both happen even when the update fails. When data arrives, the returned options
    // replace `item.itemOptions`, so the share dialog or list refresh carries the server's option
    // records.
    DataRepository.shared.onModifyItemOption(item.itemId, params) { data, error ->
        hideLoading()
        RefreshPreviousKey?.let { key ->
            LiveEventBus.get(key, Boolean::class.java).post(true)
        }
        if (error != null && error.message != null) {
            showMessageDialog(error.message as CharSequence)
            return@onModifyItemOption
        }
        if (!data.isNullOrEmpty()) {
            item.itemOptions = data.map {
                it.onTransFormItemOption()
            }.toMutableList()
        }
        if (isNewProduct) {
            goToProductAddedPage(item)
        } else {
            EventBus.getDefault().postSticky(EventConstant.RefreshProductListItem(item))
            finish()
        }
    }
}

private fun EditProductNewActivity.saveProductDefaultOption(item: ProductModel,
                                                            itemOptionDefaultId: String,
                                                            isNewProduct: Boolean = true) {
    val dimensions = JSONArray()
    val deleteArray = JSONArray()
    val inputArray = JSONArray()
    val obj = JSONObject()
    val priceArray = JSONArray()
    val price = findViewById<InfoEditTextView>(R.id.priceView).content.toDouble()

    if (product.itemOptions.isNotEmpty()) {
        val it = product.itemOptions[0]
        // A member price of -1.0 is sent as 0.0; "price" is the price field.
        if (it.has_member_price) {
            var member_price = it.member_price
            if (it.member_price == -1.0) {
                member_price = 0.0
            }
            obj.put("has_member_price", true)
            obj.put("member_price", member_price)
            obj.put("price", price)
        } else if (it.hasTierPrice) {
            obj.put("has_member_tier_prices", true)
            val countdownMemberPricesWithoutTitle = it.memberTierPrices?.filter { priceObj ->
                priceObj.tierTitle.isNotEmpty()
            }
            countdownMemberPricesWithoutTitle?.forEachIndexed { _, tierItem ->
                val priceItem = JSONObject()
                priceItem.put("tier_level_id", tierItem.tierId)
                priceItem.put("price", tierItem.price)
                priceArray.put(priceItem)
            }

            obj.put("member_tier_prices", priceArray)
            obj.put("price", price)
        } else {
            obj.put("has_member_price", false)
            obj.put("member_price", price)
            if (it.isDiscount) {
                obj.put("price", it.option_price)
            } else {
                obj.put("price", price)
                product.itemOptions[0].option_price = price
            }
        }
        // "original_price" is always the field price, and the local first option is updated to
        // match.
        obj.put("original_price", price)
        product.itemOptions[0].option_original_price = price
    } else {
        obj.put("original_price", price)
        obj.put("price", price)
        obj.put("has_member_price", false)
        obj.put("member_price", price)
    }

    // Weight is sent as a number only when the field is non-blank and numeric; everything else
    // sends -1.0, which `updateDiscountForm` treats as "no weight".
    if (findViewById<InfoEditTextView>(R.id.weightView).content.isNotEmpty()) {
        if(findViewById<InfoEditTextView>(R.id.weightView).content.isNumber()) {
            obj.put("weight", findViewById<InfoEditTextView>(R.id.weightView).content.toDoubleOrNull() ?: -1.0)
        } else {
            obj.put("weight", -1.0)
        }
    } else {
        obj.put("weight", -1.0)
    }

    if (findViewById<InfoSwitchView>(R.id.unlimitSupplyView).getSwitchView().isChecked) {
        obj.put("quantity", -1)
    } else {
        // Stock that is not an integer stops here with an error dialog. The create or edit call
        // has already succeeded by this point, so only the option update is skipped.
        try {
            obj.put("quantity", Integer.parseInt(findViewById<InfoEditTextView>(R.id.stockView).content))
        } catch (e: NumberFormatException) {
            hideLoading()
            showMessageDialog(R.string.TXT_Product_Detail_Stock_Error_Message)
            return
        }
    }

    obj.put("id", itemOptionDefaultId)
    inputArray.put(obj)
    val params = JSONObject()
    params.put("deleted", deleteArray)
    params.put("inputs", inputArray)
    params.put("dimensions", dimensions)
    // Unlike `saveProductOption`, any non-null error is shown, using its localized message or an
    // empty string.
    DataRepository.shared.onModifyItemOption(item.itemId, params) { data, error ->
        hideLoading()
        RefreshPreviousKey?.let { key ->
            LiveEventBus.get(key, Boolean::class.java).post(true)
        }
        if (error != null) {
            showMessageDialog((error.localizedMessage ?: "") as CharSequence)
            return@onModifyItemOption
        }
        if (!data.isNullOrEmpty()) {
            item.itemOptions = data.map {
                it.onTransFormItemOption()
            }.toMutableList()
        }
        if (isNewProduct) {
            goToProductAddedPage(item)
        } else {
            EventBus.getDefault().postSticky(EventConstant.RefreshProductListItem(item))
            finish()
        }
    }
}

/**
 * Opens the viewer at the tapped URL, with every non-video URL available to it.
 */
private fun EditProductNewActivity.goToProductPhotoPage(photoUrl: String) {
    startActivity<ProductPhotoActivity>(
        "EXTRA_IMAGE_URL" to photoUrl,
        "EXTRA_IMAGE_URLS" to getOnlyProductPhotos(),
        "EXTRA_PRODUCT_ID" to product.itemId
    )
}

/**
 * `youtubeUrl` holds the video ID stored by `onYoutubeAdded`; a missing URL or thumbnail is passed
 * as an empty string.
 */
private fun EditProductNewActivity.goToProductVideoPage() {
    startActivity<ProductVideoActivity>(
        "EXTRA_IMAGE_URL" to (product.youtubeUrl ?: ""),
        "EXTRA_VIDEO_THUMB" to (product.youtubeThumb ?: "")
    )
}

/**
 * Cancels every stored upload call; `uploadProductPhoto`'s `onSuccess` then returns early for
 * them. The list itself is not cleared here.
 */
fun EditProductNewActivity.cancelUploadPhotoTasks() {
        uploadPhotoTasks.forEach {
            it.cancel()
        }
    }

/**
 * Child-store accounts leave at once, without a prompt and without cancelling uploads. With
 * unsaved changes, Done runs `save`, which may stop on a validation message and keep the screen
 * open, while Cancel drops the pending uploads and closes.
 */
fun EditProductNewActivity.confirmBack() {
        if (App.me.account?.isChildStore == true) {
            finish();
        } else if (isNeedToSave()) {
            showMessageDialog(R.string.TXT_APP_Done, R.string.TXT_APP_Cancel, R.string.TXT_STORE_Save_Before_Back) { isSure ->
                if (isSure) {
                    save()
                } else {
                    cancelUploadPhotoTasks()
                    finish()
                }
            }
        } else {
            cancelUploadPhotoTasks()
            finish()
        }
    }

/**
 * Returns false only when `canEditItem()` is explicitly false; a null account goes on to the
 * comparisons. In create mode any photo counts as a change. In edit mode the photo count is
 * compared with the saved photos plus one when a video thumbnail exists. For example, 3 photos
 * plus a video give 4, and removing one photo gives 3, which is a change.
 */
private fun EditProductNewActivity.isNeedToSave(): Boolean {
        if (App.me.account?.canEditItem() == false) {
            return false
        }
        var removedYoutube = 0
        val isRemovedPhoto = if (isCreateMode) {
            productPhotos.size != 0
        } else {
            if (!TextUtils.isEmpty(product.youtubeThumb)) removedYoutube = 1
            val originalPhotoCount = product.itemPhotos.size + removedYoutube
            productPhotos.size != originalPhotoCount
        }

        // The price is compared as text against the `toString()` of the stored original price,
        // together with name, description, unlimited supply and the category flag.
        return isRemovedPhoto
                || findViewById<InfoEditTextView>(R.id.productNameView).content != product.itemTitle
                || findViewById<InfoTwoLineTextView>(R.id.productDescriptionView).getContentText() != product.itemDescription
                || findViewById<InfoEditTextView>(R.id.priceView).content != product.getItemOriginalPrice().toString()
                || findViewById<InfoSwitchView>(R.id.unlimitSupplyView).getSwitchView().isChecked != isUnlimitedSupply
                || isCategoryChange
    }

/**
 * The sheet is built once and reused, so its callbacks are attached only on first use. Whether the
 * YouTube option shows is decided again on every call: it is hidden once a video URL is set.
 */
private fun EditProductNewActivity.showAddPhotoBottomDialog() {
        if (addPhotoBottomSheet == null) {
            addPhotoBottomSheet = AddPhotoBottomSheet(this)
            // Picking photos resets both counters to the number picked, then starts one upload per
            // URI and keeps its call for cancellation.
            addPhotoBottomSheet?.onPhotosPicked = { uris ->
                totalPhotosNeedToUpload = uris.size
                photosLeftToUpload = totalPhotosNeedToUpload
                bindPhotoStartUploading(totalPhotosNeedToUpload)
                uris.forEach {
                    uploadPhotoTasks.add(uploadProductPhoto(it))
                }
            }
            // The lambda passed to `updateInstagramInfo` toggles the loading. An authorized
            // account opens photo selection for this product, not import mode; otherwise the OAuth
            // settings screen opens with `oauthInstagramResultKey`. Errors are only logged, and
            // only in debug builds.
            addPhotoBottomSheet?.changeIGAddPhoto = {
                App.me.updateInstagramInfo {
                    if (it) {
                        showLoading()
                    } else {
                        hideLoading()
                    }
                }.subscribeBy(onError = {
                    val tag = EditProductNewActivity::class.java.simpleName
                    val message = "App.me.updateInstagramInfo.subscribe error -> $it"
                    if (AppUtils.shared.isDebug()) {
                        Log.i(tag, message)
                    }
                }, onNext = { isAuthInstagram ->
                    if (isAuthInstagram) {
                        startActivity<ImportProductFromIgSelectItemsActivity>(
                            "EXTRA_IS_IMPORT_MODE" to false,
                            "EXTRA_PRODUCT_ID" to product.itemId
                        )
                    } else {
                        startActivity<InstagramSettingActivity>(
                            "instagramSettingType" to InstagramSettingType.ImportPhoto.name,
                            "instagramSettingActionType" to InstagramSettingType.isOauth.name,
                            "InstagramSettingResultKey" to oauthInstagramResultKey
                        )
                    }
                }).addTo()
            }
            addPhotoBottomSheet?.setOnShowErrorListener(object: OnShowErrorMessageListener {
                override fun showMessage(msg: String) {
                    showMessageDialog(msg as CharSequence)
                }
            })
            // The video goes right after the first photo when photos exist, otherwise first, and
            // `youtubeIdx` records that position as text. For example, [a, b] becomes [a, video,
            // b] with idx "1", which `updateProductPhotos` later uses.
            addPhotoBottomSheet?.onYoutubeAdded = { videoId, videoThumb ->
                product.youtubeUrl = videoId
                product.youtubeThumb = videoThumb
                val productVideo = ProductPhoto.fromProductVideo(videoThumb ?: "", videoId ?: "")
                if (productPhotos.isNotEmpty()) {
                    productPhotos.add(1, productVideo)
                    product.youtubeIdx = "1"
                } else {
                    productPhotos.add(productVideo)
                    product.youtubeIdx = "0"
                }
                bindProductPhotos()
            }
        }

        if (!TextUtils.isEmpty(product.youtubeUrl)) {
            addPhotoBottomSheet?.setAddFromYoutubeOptionVisible(false)
        } else {
            addPhotoBottomSheet?.setAddFromYoutubeOptionVisible(true)
        }

        addPhotoBottomSheet?.show()
    }

/**
 * Stops only when `canEditItem()` is explicitly false; a null account still saves.
 */
fun EditProductNewActivity.save() {
        if (App.me.account?.canEditItem() == false) {
            return
        }
        validateAndSaveProduct()
    }

/**
 * The dialog's layout depends on whether the account is missing info. Back posts a sticky list
 * refresh and closes the screen. Settings opens store editing and closes. Share and copy keep the
 * dialog open.
 */
fun EditProductNewActivity.goToProductAddedPage(product: ProductModel) {
        val dialog = ProductAddedShareDialog.create(this, App.me.account?.isMissingInfo == true)
        dialog.view.findViewById<ThemeTextView>(R.id.shareToView).setOnClickListener {
            shareProduct(product)
        }
        dialog.view.findViewById<ThemeTextView>(R.id.copyLinkView).setOnClickListener {
            copyToClipboard(product.itemUrl)
        }
        dialog.view.findViewById<ThemeTextView>(R.id.backButton).setOnClickListener {
            EventBus.getDefault().postSticky(EventConstantForProduct.OnUpdateProductList(true))
            finish()
            dialog.dismiss()
        }
        dialog.view.findViewById<ThemeTextView>(R.id.settingButton).setOnClickListener {
            startActivity<StoreEditActivity>()
            finish()
            dialog.dismiss()
        }
        dialog.view.findViewById<ThemeTextView>(R.id.sharePhoneView).setOnClickListener {
            showShareToWhatsappDialog(product)
        }
        dialog.show()
    }

/**
 * The toast shows at most the first 30 characters followed by " ...", while the clipboard gets the
 * whole text. A 45-character link, for example, shows its first 30 characters.
 */
private fun EditProductNewActivity.copyToClipboard(copyTxt: String) {
    val shortTxt = if (copyTxt.length > 30) {
        "${copyTxt.substring(0, 30)} ..."
    } else {
        copyTxt
    }

    AppUtils.shared.copyText(this, copyTxt)
    showToast("\"" + shortTxt + "\" " + App.me.contextWithLocale.getString(R.string.TXT_ORDER_Is_Copied_To_Clipboard))
}

/**
 * The clipboard gets the URL-encoded share text, while the share intent gets the raw text.
 * `EXTRA_TEXT` places the item URL straight after the text, with no separator.
 */
private fun EditProductNewActivity.shareProduct(item: ProductModel) {
    val itemDesc = item.itemShareText ?: ""
    val encodeDesc = URLEncoder.encode(itemDesc, "UTF-8")
    AppUtils.shared.copyText(this, encodeDesc)

    val intent = Intent(Intent.ACTION_SEND)
    intent.type = "text/plain"
    intent.putExtra(Intent.EXTRA_SUBJECT, itemDesc)
    intent.putExtra(Intent.EXTRA_TEXT, itemDesc + item.itemUrl)
    startActivity(Intent.createChooser(intent, item.itemTitle))
}

/**
 * The message is the share text, a newline, then the item URL. The phone field is prefilled with
 * the account's country code. Enterprise users on API 16 and up get a rounded send button in the
 * theme color.
 */
private fun EditProductNewActivity.showShareToWhatsappDialog(item: ProductModel) {
    val itemDesc = item.itemShareText ?: ""
    val activity = this
    val dialogBuilder = AlertDialog.Builder(activity)
    val inflater = this.layoutInflater
    val dialogView = inflater.inflate(R.layout.dialog_share_to_whatsapp, null)

    dialogBuilder.setView(dialogView)

    val alertDialog = dialogBuilder.create()

    val view = dialogView.findViewById(R.id.message_view) as TextView
    val phoneNO = dialogView.findViewById(R.id.phone_number) as EditText
    val phoneNOClear = dialogView.findViewById(R.id.phone_number_clear) as ImageView
    val sendBtn = dialogView.findViewById(R.id.send_button) as Button
    val hint = dialogView.findViewById(R.id.hint) as TextView
    val closeBtn = dialogView.findViewById(R.id.closeBtn) as ImageView

    hint.setTextColor(ColorUtils.shared.queryThemePrimaryColor(activity))
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && App.me.isEnterpriseUser()) {
        val shape = GradientDrawable()
        shape.cornerRadius = 62f
        shape.setColor(ColorUtils.shared.queryThemePrimaryColor(activity))
        sendBtn.background = shape
    }
    val message = itemDesc + "\n" + item.itemUrl
    view.text = message

    val currentAccount = App.me.account
    val countryCode = currentAccount?.getCountryCode()
    if (countryCode != null) {
        phoneNO.setText(countryCode)
    }

    phoneNOClear.setOnClickListener {
        phoneNO.setText("")
    }

    // An empty number just closes the dialog. Otherwise spaces are stripped and a wa.me link
    // carrying the URL-encoded message is opened in the browser; exceptions there are only
    // printed. The dialog is dismissed in both cases.
    sendBtn.setOnClickListener {
        val number = phoneNO.text.toString()
        if (number.isNotEmpty()) {
            val number = number.replace(" ", "")
            val sendIntent = Intent(Intent.ACTION_VIEW)
            try {
                OpenUrlUtils.shared.openBrowser("https://wa.me/" + number + "?text=" + URLEncoder.encode(message, "UTF-8"))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        alertDialog.dismiss()
    }

    closeBtn.setOnClickListener {
        alertDialog.dismiss()
    }
    alertDialog.show()
}
