/*
 * Shows the categories that the view model loads for one category in a vertical drag-sortable
 * list, lets the user reorder or delete them, and saves the new order through
 * SubCategoryReorderViewModel. The category comes in as an intent extra and is handed to the view
 * model when it is created. Drags and deletions call isNeedToSave(), and its LiveData enables the
 * toolbar save button. A successful update posts a sticky refresh event and closes the screen.
 * categoryReorderAdapter is assigned only after categories load, and every save path reads it.
 */
package com.garmerel.boutir.activity.product.category

import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.product.category.adapter.CategoryReorderAdapter
import com.garmerel.boutir.activity.product.category.models.CategoryTreeModel
import com.garmerel.boutir.activity.product.category.models.Resource
import com.garmerel.boutir.activity.product.category.models.searchAllParent
import com.garmerel.boutir.activity.product.category.viewmodels.SubCategoryReorderViewModel
import com.garmerel.boutir.app.EventConstantForProduct
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.widget.NToolbar
import com.woxthebox.draglistview.DragListView
import kotlin.Triple
import org.greenrobot.eventbus.EventBus
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

class SubCategoryReorderActivity : BasicActivity() {

    /**
     * Read on first use. The "category" extra must be present and be a CategoryTreeModel, because
     * the cast throws otherwise.
     */
    private val category: CategoryTreeModel by lazy {
        intent.getSerializableExtra("category") as CategoryTreeModel
    }
    /**
     * Koin passes the category to the view model's constructor, so the first access also triggers
     * the lazy read above.
     */
    val subCategoryReorderViewModel : SubCategoryReorderViewModel by viewModel{ parametersOf(
        category)}

    private lateinit var categoryReorderAdapter : CategoryReorderAdapter
    override fun setLayout(): Int {
        return R.layout.activity_subcategory_reorder
    }

    override fun onBindView(savedInstanceState: Bundle?) {
        subCategoryReorderViewModel.observe()
        val  recycle_view = findViewById<DragListView>(R.id.recyclerView).recyclerView
        recycle_view.isVerticalScrollBarEnabled = true

        updateNavigationTitle(category)

        val mDragListViewListener = object : DragListView.DragListListenerAdapter() {
            override fun onItemDragStarted(position: Int) {
            }

            override fun onItemDragEnded(fromPosition: Int, toPosition: Int) {
                // A drop back at its start position changes nothing, so the dirty flag is left
                // unchanged.
                if(fromPosition == toPosition ){
                    return
                }

                subCategoryReorderViewModel.isNeedToSave()
            }
        }

        findViewById<DragListView>(R.id.recyclerView).setDragListListener(mDragListViewListener)

        findViewById<NToolbar>(R.id.toolbar).rightTextView.setOnShakeProofClickListener {
            subCategoryReorderViewModel.save(categoryReorderAdapter.itemList)
        }.addTo()

        findViewById<NToolbar>(R.id.toolbar).leftIconView.setOnShakeProofClickListener {
            // The `!!` requires isNeedToSave to hold a value by the time the back icon is tapped.
            // Confirming saves, and the screen closes once the update succeeds. Declining calls
            // onBackPressed, the override below.
            if (subCategoryReorderViewModel.isNeedToSave.value!!){
                showConfirmDialog("", getString(R.string.TXT_STORE_Save_Before_Back), completion = { isConfirmed ->
                    if (isConfirmed) {
                        subCategoryReorderViewModel.save(categoryReorderAdapter.itemList)
                    }else{
                        onBackPressed()
                    }
                })
            }else{
                onBackPressed()
            }
        }.addTo()

        subCategoryReorderViewModel.getCategories().observe(this ,  {
            when (it) {
                is Resource.Loading -> {
                    showLoading()
                }
                is Resource.Success -> {
                    hideLoading()
                    // The loaded data is copied into a fresh ArrayList, so the adapter works on
                    // its own mutable list.
                    var list = ArrayList<CategoryTreeModel>()
                    list.addAll(it.data!!)
                    // mention we're working with a RecyclerView
                    findViewById<DragListView>(R.id.recyclerView).setLayoutManager(LinearLayoutManager(this))

                    // Each Success builds a new adapter and replaces the previous one. The third
                    // argument is the view id that the adapter uses as its drag handle.
                    categoryReorderAdapter =  CategoryReorderAdapter(list, R.layout.cell_reorder_multiple_category, R.id.category_tag_root_view, categoryReorderCallback)
                    findViewById<DragListView>(R.id.recyclerView).setAdapter(categoryReorderAdapter, true)
                    findViewById<DragListView>(R.id.recyclerView).setCanDragHorizontally(false)
                    findViewById<DragListView>(R.id.recyclerView).isDragEnabled = true
                }
                is Resource.Failure -> {
                    hideLoading()
                    showMessageDialog("${it.throwable.message}")
                }
            }
        })

        subCategoryReorderViewModel.getUpdateCategories().observe(this ,  {
            when (it) {
                is Resource.Loading -> {
                    showLoading()
                }
                is Resource.Success -> {
                    hideLoading()
                    // The event is posted sticky, so a subscriber that registers after this screen
                    // finishes still receives it.
                    EventBus.getDefault().postSticky(EventConstantForProduct.OnRefreshSubCategoryByEdit(Triple(true,false,0L)))
                    finish()
                }
                is Resource.Failure -> {
                    hideLoading()
                    showMessageDialog("${it.throwable.message}")
                }
            }
        })

        subCategoryReorderViewModel.isNeedToSave.observe(this ,  {
            // With nothing to save, the button is disabled and faded to 0.25 alpha.
            findViewById<NToolbar>(R.id.toolbar).rightTextView.isEnabled = it
            findViewById<NToolbar>(R.id.toolbar).rightTextView.alpha = if(it) 1.0f else 0.25f
        })

    }

    override fun onBackPressed() {
        // Comparing with `== true` treats a null value as "nothing to save". With unsaved changes,
        // back starts a save instead of leaving, and the screen closes only through the update
        // observer.
        if (subCategoryReorderViewModel.isNeedToSave.value == true){
            subCategoryReorderViewModel.save(categoryReorderAdapter.itemList)
        }else{
            super.onBackPressed()
        }
    }

    /**
     * Created when the activity is constructed, so it already exists when the adapter is built on
     * load.
     */
    private val categoryReorderCallback = object : CategoryReorderAdapter.Callback{
        override fun deleteCategory(category_id: Int) {
            // Items are removed by category id, and the whole list is then redrawn before the
            // screen is marked dirty.
            categoryReorderAdapter.removeItem(category_id)
            categoryReorderAdapter.notifyDataSetChanged()

            subCategoryReorderViewModel.isNeedToSave()
        }
    }

    private fun updateNavigationTitle(categoryTreeNode: CategoryTreeModel) {
        // The ancestors are reversed before joining, so a searchAllParent result of [X, Y] gives
        // the subtitle "Y / X".
        val parentTree = categoryTreeNode.searchAllParent().asReversed()
        findViewById<NToolbar>(R.id.toolbar).title = categoryTreeNode.value.name
        // A category with no ancestors shows only its own name as the title, with no subtitle.
        if (parentTree.isNotEmpty()) {
            findViewById<NToolbar>(R.id.toolbar).subtitle =
                parentTree.joinToString(" / ") { it.value.name }

            findViewById<NToolbar>(R.id.toolbar).setSubtitleTextColor(
                com.garmerel.boutir.utils.ColorUtils.shared.queryThemeLightColor(this)
            )
        }
    }

}
