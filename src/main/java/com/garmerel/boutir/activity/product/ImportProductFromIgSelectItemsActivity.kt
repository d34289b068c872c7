/*
 * Shows a paged grid of Instagram media, lets the user toggle items, and on the done button either
 * imports the selection as products or asks the view model to fetch the chosen photos. The view
 * model owns the igItems and selectedIgItems lists, and this screen mutates both directly. A
 * first-page request is made on start and again on onNewIntent. Results come back through LiveData
 * observers, which drive the loading state, fill the grid and, on completion, post a sticky
 * EventBus event and finish.
 */
package com.garmerel.boutir.activity.product

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import com.google.gson.GsonBuilder
import com.jeremyliao.liveeventbus.LiveEventBus
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.ImportIgDetailActivity
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.product.adapter.IgItemAdapter
import com.garmerel.boutir.activity.product.viewModels.ImportProductFromIgSelectItemsViewModel
import com.garmerel.boutir.app.App
import com.garmerel.boutir.app.EventConstant
import com.garmerel.boutir.manager.ApiResult
import com.garmerel.boutir.manager.DataRepository
import com.garmerel.boutir.manager.importIGProducts
import com.garmerel.boutir.model.IgItem
import com.garmerel.boutir.utils.ColorUtils
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import kotlinx.android.synthetic.main.page_import_ig_select_item.*
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.startActivity
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf
import java.io.Serializable
import java.util.HashMap

class ImportProductFromIgSelectItemsActivity: BasicActivity(){
    companion object {
        const val EXTRA_IS_IMPORT_MODE = "EXTRA_IS_IMPORT_MODE"
        const val EXTRA_PRODUCT_ID = "EXTRA_PRODUCT_ID"
        const val IMPORT_ITEMS = "IMPORT_ITEMS"
    }

    /**
     * Defaults to false when the extra is missing, which sends the done button down the add-photos
     * path.
     */
    private val isImportMode by lazy { intent.getBooleanExtra(EXTRA_IS_IMPORT_MODE, false) }
    /**
     * Read lazily, so it is taken from the intent when the Koin view model is first created with
     * it as a parameter. It may be null if the extra was not supplied.
     */
    private val productId by lazy { intent.getStringExtra(EXTRA_PRODUCT_ID) }
    private val importProductFromIgViewModel: ImportProductFromIgSelectItemsViewModel by viewModel { parametersOf(productId) }

    /**
     * This key is handed to InstagramSettingActivity as an extra, and the LiveEventBus observer in
     * initCommon listens on it for that screen's Boolean result.
     */
    private val editInstagramResultKey = "EditInstagramResultKey"

    override fun setLayout(): Int? = R.layout.page_import_ig_select_item

    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }

    private fun initCommon() {
        // Requests the first page. The response arrives through instagramMediaLiveData, observed
        // below.
        importProductFromIgViewModel.getInstagramMedia(true)

        // The adapter starts empty. setIgItems appends pages to it through addData.
        productGridview.adapter = IgItemAdapter(this, ArrayList())
        productGridview.setOnItemClickListener { _, view, position, _ ->
            onSelectItem(view, position)
        }

        // Further pages are requested only while the view model reports hasMoreData, and they pass
        // false, unlike the initial and onNewIntent loads.
        productGridview.setOnLoadMoreListener {
            if (importProductFromIgViewModel.hasMoreData) {
                importProductFromIgViewModel.getInstagramMedia(false)
            }
        }

        doneBtnView.setOnShakeProofClickListener {
            if (isImportMode){
                doImport()
            }
            else{
                doAddPhotos()
            }
        }.addTo()

        // Error shows a dialog only when the throwable has a non-null message. Any state other
        // than Loading, Error or Success is ignored.
        importProductFromIgViewModel.instagramMediaLiveData.observe(this, Observer {
            when (it){
                is ApiResult.Loading -> showLoading()
                is ApiResult.Error -> {
                    hideLoading()
                    it.throwable.message?.let{
                        showMessageDialog(it)
                    }
                }
                is ApiResult.Success -> {
                    hideLoading()
                    setIgItems(it.result)
                }
                else -> {}
            }
        })

        importProductFromIgViewModel.doAddPhotosLiveData.observe(this, Observer {
            when(it){
                is ApiResult.Loading -> showLoading()
                is ApiResult.Error -> {
                    hideLoading()
                    it.throwable.message?.let{
                        showMessageDialog(it)
                    }
                }
                is ApiResult.Success -> {
                    // Only finish once every selected image has been fetched
                    if (importProductFromIgViewModel.getIgImageCount >= importProductFromIgViewModel.selectedIgItems.size){
                        // Successes before the count is reached keep the loading indicator up.
                        // With 3 selected items, the first two successes do nothing, and the one
                        // where getIgImageCount reaches 3 hides loading, posts and finishes.
                        hideLoading()
                        // A sticky post lets a subscriber that registers later still receive
                        // idArray and imageArray.
                        EventBus.getDefault().postSticky(EventConstant.AddednewProductImageForIG(importProductFromIgViewModel.idArray, importProductFromIgViewModel.imageArray))
                        finish()
                    }
                }
                else -> {}
            }
        })

        importProductFromIgViewModel.addExistingProductPhotosLiveData.observe(this, Observer {
            when(it){
                is ApiResult.Loading -> showLoading()
                is ApiResult.Error -> {
                    hideLoading()
                    it.throwable.message?.let{
                        showMessageDialog(it)
                    }
                }
                is ApiResult.Success -> {
                    // Passes the returned result on as a sticky event before closing this screen.
                    EventBus.getDefault().postSticky(EventConstant.InstagramPhotoUploaded(it.result))
                    finish()
                }
                else -> {}
            }
        })

        // Only a true result acts. If the account still has a non-empty Instagram username the
        // media is reloaded, otherwise (no account or username) the screen closes.
        LiveEventBus.get(editInstagramResultKey, Boolean::class.java).observe(this, Observer {
            if (it){
                if (App.me.account?.instagramInfoModel?.username?.isNotEmpty() == true){
                    importProductFromIgViewModel.getInstagramMedia()
                }
                else{
                    finish()
                }
            }
        })

        // Enterprise users get theme colours queried from ColorUtils on the toolbar, grid and done
        // button.
        if (App.me.isEnterpriseUser()){
            initForEnterpriseUser()
        }
    }

    private fun initForEnterpriseUser(){
        toolbar.setBackgroundColor(ColorUtils.shared.queryThemePrimaryColor(this))
        productGridview.setBackgroundColor(ColorUtils.shared.queryThemeLightColor(this))
        doneBtnView.setBackgroundColor(ColorUtils.shared.queryThemePrimaryColor(this))
    }

    private fun initEvent() {
        toolbar.leftIconView.setOnShakeProofClickListener {
            finish()
        }.addTo()

        toolbar.rightIconView.setOnShakeProofClickListener {
            startActivity<InstagramSettingActivity>(
                "instagramSettingType" to InstagramSettingType.normal.name,
                "InstagramSettingResultKey" to editInstagramResultKey
            )
        }.addTo()
    }

    /**
     * Runs when this existing instance receives a new launch intent. The old grid and selection
     * are wiped before the first page is requested again.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        reset()
        importProductFromIgViewModel.getInstagramMedia(true)
    }

    private fun reset(){
        // Restores the title without the selection count prefix that onSelectItem adds.
        toolbar.setTitle(getString(R.string.TXT_INSTAGRAM_Select_item))
        importProductFromIgViewModel.selectedIgItems.clear()
        importProductFromIgViewModel.igItems.clear()
        productGridview.clean()
    }

    private fun setIgItems(igItems : List<IgItem>) {
        hideLoading()

        // On a refresh the page replaces the existing data instead of being appended. For example,
        // 20 loaded items followed by a refresh returning 20 leaves 20, not 40, and drops any
        // selection.
        if (importProductFromIgViewModel.isRefresh) {
            importProductFromIgViewModel.selectedIgItems.clear()
            importProductFromIgViewModel.igItems.clear()
            productGridview.clean()
        }

        // igItems must stay in the same order as the grid's data, because onSelectItem uses the
        // grid position as an index into it.
        importProductFromIgViewModel.igItems.addAll(igItems)
        productGridview.addData(igItems)
        // The done button becomes usable only after a successful media load.
        enableDoneBtn()
    }

    private fun doImport() {
        if (importProductFromIgViewModel.selectedIgItems.size == 0) {
            showMessageDialog(R.string.TXT_INSTAGRAM_Select_item)
            return
        }
        else if (importProductFromIgViewModel.selectedIgItems.size >= 9){
            showMessageDialog(R.string.TXT_Store_Instagram_Select_Product_Limited_Hint)
            return
        }

        val parameter = HashMap<String, String>()

        // serializeNulls makes null IgItem fields appear as JSON nulls instead of being omitted.
        val instagram_media_json = GsonBuilder().serializeNulls().create()
            .toJson(importProductFromIgViewModel.selectedIgItems)

        parameter["instagram_media_json"] = instagram_media_json
        showLoading()

        // The callback result is destructured into models, an ignored middle value, and error.
        // Loading is hidden before either branch runs.
        DataRepository.shared.importIGProducts(parameter){ (models, _, error)->
            hideLoading()

            if (error != null) {
                showMessageDialog(error.message)
                return@importIGProducts
            }

            val intent = Intent(this@ImportProductFromIgSelectItemsActivity, ImportIgDetailActivity::class.java)
            // The imported models are passed to ImportIgDetailActivity under IMPORT_ITEMS, this
            // activity's own key.
            intent.putExtra(IMPORT_ITEMS, models as Serializable)
            startActivity(intent)
        }
    }

    /**
     * Unlike doImport, this path has no upper limit on the selection. The fetching and its
     * progress go through doAddPhotosLiveData.
     */
    private fun doAddPhotos(){
        if (importProductFromIgViewModel.selectedIgItems.size == 0) {
            showMessageDialog(App.me.contextWithLocale.getString(R.string.TXT_INSTAGRAM_Select_item))
            return
        }

        importProductFromIgViewModel.doAddPhotos()
    }

    private fun onSelectItem(view: View, position: Int) {
        // Clicks at positions past the loaded items, such as position igItems.size, are ignored.
        if (position > importProductFromIgViewModel.igItems.size - 1) {
            return
        }

        // The row view's tag must be the adapter's ViewHolder. Its topLayer overlay is the visual
        // selection mark.
        val holder = view.tag as IgItemAdapter.ViewHolder
        val item = importProductFromIgViewModel.igItems[position]
        // The flag lives on the item object itself, so selectedIgItems holds the same instances
        // that remove later looks up.
        item.isSelected = !item.isSelected

        if (item.isSelected) {
            importProductFromIgViewModel.selectedIgItems.add(item)
            holder.topLayer!!.visibility = View.VISIBLE

        } else {
            importProductFromIgViewModel.selectedIgItems.remove(item)
            holder.topLayer!!.visibility = View.GONE
        }

        if (importProductFromIgViewModel.selectedIgItems.isNotEmpty()) {
            // With 3 items selected, the title reads the count, a space, then the select-item
            // text.
            toolbar.setTitle("${importProductFromIgViewModel.selectedIgItems.size} ${getString(R.string.TXT_INSTAGRAM_Select_item)}")
        } else {
            toolbar.setTitle(getString(R.string.TXT_INSTAGRAM_Select_item))
        }
    }

    private fun enableDoneBtn() {
        // Full opacity is set together with isEnabled so the button no longer looks disabled.
        doneBtnView.isEnabled = true
        doneBtnView.alpha = 1.0f
    }
}
