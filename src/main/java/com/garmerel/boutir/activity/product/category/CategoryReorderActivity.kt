/*
 * Lets the user reorder categories by dragging, or delete them, and then saves the new order.
 * Categories come from getCategories(). Each Success builds a new CategoryReorderAdapter over a
 * copy of the data. A finished drag that moves an item, or a delete, calls isNeedToSave_2(), and
 * the save button is enabled or greyed out by observing isNeedToSave. Saving sends the adapter's
 * current itemList to save(). When updateCategories reports Success, the activity posts a sticky
 * update event and finishes.
 */
package com.garmerel.boutir.activity.product.category

import android.os.Bundle
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.product.category.adapter.CategoryReorderAdapter
import com.garmerel.boutir.activity.product.category.models.CategoryTreeModel
import com.garmerel.boutir.activity.product.category.models.Resource
import com.garmerel.boutir.activity.product.category.viewmodels.CategoryReorderViewModel
import com.garmerel.boutir.app.EventConstantForProduct
import com.garmerel.boutir.utils.setOnShakeProofClickListener
import com.garmerel.boutir.widget.NToolbar
import com.woxthebox.draglistview.DragListView
import org.greenrobot.eventbus.EventBus
import org.koin.androidx.viewmodel.ext.android.viewModel

class CategoryReorderActivity : BasicActivity() {

    override fun setLayout(): Int? {
        return R.layout.activity_category_reorder
    }

    private val categoryReorderViewModel: CategoryReorderViewModel by viewModel()

    /**
     * This is assigned only when getCategories() delivers Success, so the toolbar handlers that
     * read it depend on that Success having arrived first.
     */
    private lateinit var categoryReorderAdapter: CategoryReorderAdapter

    override fun onBindView(savedInstanceState: Bundle?) {
        categoryReorderViewModel.observe()

        // 设置滚动条
        val recyclerView = findViewById<DragListView>(R.id.recyclerView).recyclerView
        recyclerView.isVerticalScrollBarEnabled = true
        // 设置长按拖拽的监听
        findViewById<DragListView>(R.id.recyclerView).setDragListListener(
            object : DragListView.DragListListenerAdapter() {
                override fun onItemDragStarted(position: Int) {

                }

                override fun onItemDragEnded(fromPosition: Int, toPosition: Int) {
                    // Dropping an item where it started leaves the order unchanged, so nothing is
                    // marked as needing a save.
                    if (fromPosition == toPosition) return
                    categoryReorderViewModel.isNeedToSave_2()
                }
            })

        // 保存设置
        findViewById<NToolbar>(R.id.toolbar).rightTextView.setOnShakeProofClickListener {
            // The adapter's itemList already reflects every drag and deletion, so the new order is
            // read straight from it.
            categoryReorderViewModel.save(categoryReorderAdapter.itemList)
        }.addTo()

        findViewById<NToolbar>(R.id.toolbar).leftIconView.setOnShakeProofClickListener {
            // This expects isNeedToSave to hold a value by the time the icon is tapped; the !!
            // throws if it is null.
            if (categoryReorderViewModel.isNeedToSave.value!!) {
                showConfirmDialog("", getString(R.string.TXT_STORE_Save_Before_Back)) { isSave ->
                    if (isSave) {
                        // After choosing save, the screen closes only through the Success branch
                        // of updateCategories, not here.
                        categoryReorderViewModel.save(categoryReorderAdapter.itemList)
                    } else {
                        onBackPressed()
                    }
                }
            } else {
                onBackPressed()
            }
        }.addTo()

        categoryReorderViewModel.getCategories().observe(this, Observer {
            when (it) {
                is Resource.Loading -> showLoading()
                is Resource.Success -> {

                    hideLoading()
                    // The adapter edits this new list, so removals and drags do not change the
                    // list held in the Resource. If data is null, the !! throws.
                    val copiedMutableList = mutableListOf<CategoryTreeModel>().also { list ->
                        list.addAll(it.data!!)
                    }
                    findViewById<DragListView>(R.id.recyclerView).setLayoutManager(
                        LinearLayoutManager(this))
                    categoryReorderAdapter =
                        CategoryReorderAdapter(
                            copiedMutableList,
                            R.layout.cell_reorder_multiple_category,
                            R.id.reOrderButton,
                            object : CategoryReorderAdapter.Callback {
                                override fun deleteCategory(position: Int) {
                                    categoryReorderAdapter.removeItem(position)
                                    // A full refresh after removal makes the remaining rows bind
                                    // again, so each delete button captures its row's new
                                    // position.
                                    categoryReorderAdapter.notifyDataSetChanged()
                                    categoryReorderViewModel.isNeedToSave_2()
                                }
                            }
                        )
                    // The true flag tells DragListView that all rows have a fixed size.
                    findViewById<DragListView>(R.id.recyclerView).setAdapter(
                        categoryReorderAdapter,
                        true
                    )
                    findViewById<DragListView>(R.id.recyclerView)
                        .setCanDragHorizontally(false)
                    findViewById<DragListView>(R.id.recyclerView)
                        .isDragEnabled = true
                }
                is Resource.Failure -> {
                    hideLoading()
                    // Appending an empty string turns a null message into the text "null" instead
                    // of throwing.
                    showMessageDialog(it.throwable.message + "")
                }
            }
        })

        categoryReorderViewModel.updateCategories.observe(this, Observer {
            when (it) {
                is Resource.Loading -> showLoading()
                is Resource.Success -> {
                    hideLoading()
                    // Posting it as sticky means a subscriber that registers after this activity
                    // finishes still gets the update.
                    EventBus.getDefault()
                        .postSticky(EventConstantForProduct.OnUpdateCategoryManager(true))
                    finish()
                }
                is Resource.Failure -> {
                    hideLoading()
                    showMessageDialog(it.throwable.message + "")
                }
            }
        })

        categoryReorderViewModel.isNeedToSave.observe(this, Observer { needToSave ->
            this.findViewById<NToolbar>(R.id.toolbar).rightTextView.isEnabled = needToSave
            // While there is nothing to save, the save button is disabled and faded to 25%
            // opacity.
            this.findViewById<NToolbar>(R.id.toolbar).rightTextView.alpha = if (needToSave) 1F else 0.25F
        })
    }
}
