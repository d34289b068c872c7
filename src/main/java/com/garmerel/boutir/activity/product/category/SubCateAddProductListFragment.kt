/*
 * Shows a paged, pull-to-refresh list of products to pick from, and hands all data fetching and
 * selection handling to a SubCateAddProductListener set by the host. Loading runs one way: a
 * refresh or scrolling to the end updates the page offset and calls onLoadDataArray, and the host
 * answers by calling setUpAddProductList, which clears the list only when the request was for page
 * 1. Tapping a product forwards it to didSelectedItem unless it is already added. The select-all
 * box reports its toggled state to onSelectedAll, and the host sets how it looks through
 * onChangeSelectState. The listener must be set before the view is created, or the first load
 * request is dropped.
 */
package com.garmerel.boutir.activity.product.category

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import com.jaychang.srv.OnLoadMoreListener
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicFragment
import com.garmerel.boutir.activity.product.category.cell.CategoryProductNewCell
import com.garmerel.boutir.activity.product.category.models.SimpleCellInterface
import com.garmerel.boutir.activity.product.category.models.SubCateProductModel
import com.garmerel.boutir.app.App
import com.garmerel.boutir.util.Common
import com.garmerel.boutir.utils.ColorUtils
import kotlinx.android.synthetic.main.page_sub_cate_add_product_list.view.*

class SubCateAddProductListFragment : BasicFragment() {

    // Last tapped cell position and product, stored in onChangeItemState just before the listener
    // is told.
    private var editItemTuple: Pair<Int, SubCateProductModel>? = null
    private var addProductListener: SubCateAddProductListener? = null
    // True while the pending request is for page 1, so setUpAddProductList replaces the existing
    // cells instead of appending to them.
    private var isReloadData = false
    // 1-based page number passed to onLoadDataArray; a refresh resets it to 1 and each load-more
    // adds 1.
    private var offset = 1
    // Gates load-more. It is set false right after a load-more fires and only becomes true again
    // through the value passed to setUpAddProductList, so scrolling cannot ask for another page
    // before the reply arrives.
    private var hasNextPage = true
    // Both flags come from the arguments in onViewCreated, and the select-all box is visible only
    // when both are true.
    private var multipleSelect = true
    private var canSelectAll = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.page_sub_cate_add_product_list, container, false)
    }

    // Events are wired before the first load, so a refresh or filter tap works at once. The flags
    // are read after the load request, so until then they keep their field defaults.
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initCommon()
        initEvent()
        onLoadData()
        requireView().swipeRefreshContainerView.getLoadingView().visibility = View.VISIBLE
        // requireArguments throws if the fragment was not built with arguments, as newInstance
        // does.
        multipleSelect = requireArguments().getBoolean("multipleSelect")
        canSelectAll = requireArguments().getBoolean("canSelectAll")
        enableSelectedAll(multipleSelect && canSelectAll)
    }

    // The host's reply to onLoadDataArray. Example: after a refresh the offset is 1 and
    // isReloadData is true, so old cells are removed and the new products replace them; for offset
    // 3 they are appended. It also stops a running refresh spinner and hides the loading view.
    // hasNextPage is true when the host omits it.
    fun setUpAddProductList(products: List<SubCateProductModel>, hasNextPage: Boolean = true) {
        this.hasNextPage = hasNextPage
        if (isReloadData) {
            requireView().swipeRefreshContainerView.recyclerView.removeAllCells()
        }
        onConfirmCell(products)
        requireView().swipeRefreshContainerView.getSwipeRefreshView()?.apply {
            if (isRefreshing) {
                requireView().swipeRefreshContainerView.getSwipeRefreshView()?.isRefreshing = false
            }
        }

        requireView().swipeRefreshContainerView.getLoadingView().visibility = View.GONE
    }

    // A positive filter count picks the no-search-result text, and zero or a negative count picks
    // the no-product text; the container then decides whether to show the empty view.
    fun changeAndUpdateEmptyText(filterCount: Int) {
        if (filterCount > 0) {
            requireView().swipeRefreshContainerView.setEmptyString(R.string.TXT_APP_No_Search_Result)
        } else {
            requireView().swipeRefreshContainerView.setEmptyString(R.string.TXT_STORE_No_Product)
        }
        requireView().swipeRefreshContainerView.checkAndShowEmptyView()
    }


    fun showLoadingView() {
        requireView().swipeRefreshContainerView.getLoadingView().visibility = View.VISIBLE
    }

    fun setOnLoadDataListener(listener: SubCateAddProductListener) {
        addProductListener = listener
    }

    // Tints the filter icon with the theme primary color; nothing happens when mContext is null.
    private fun initCommon() {
        mContext?.let {
            requireView().filterView.colorFilter =
                PorterDuffColorFilter(
                    ColorUtils.shared.queryThemePrimaryColor(it),
                    PorterDuff.Mode.SRC_IN
                )
        }
    }

    // Sets the select-all box's selected state, label and left icon, then rebinds all rows through
    // notifyDataSetChanged. The icon is only set when mActivity is non-null.
    fun onChangeSelectState(isSelected: Boolean = false) {
        requireView().selectAllCheckBox.isSelected = isSelected
        if (isSelected) {
            requireView().selectAllCheckBox.text = getString(R.string.TXT_App_Deselect_All)
            mActivity?.let {
                val filter1 = ContextCompat.getDrawable(it.applicationContext, R.drawable.as_ic_select)
                // Only enterprise users get the theme tint; if tinting throws, the error is logged
                // and the untinted icon is still set.
                if (App.me.isEnterpriseUser() && filter1 != null) {
                    try {
                        filter1.colorFilter = PorterDuffColorFilter(
                            ColorUtils.shared.queryThemePrimaryColor(it),
                            PorterDuff.Mode.SRC_IN
                        )
                    } catch (e: Exception) {
                        Common.d("cannot filter enterprise color")
                    }
                }
                requireView().selectAllCheckBox.setCompoundDrawablesWithIntrinsicBounds(filter1, null, null, null)
            }
        } else {
            requireView().selectAllCheckBox.text = getString(R.string.TXT_APP_Select_All)
            mActivity?.let {
                val filter2 = ContextCompat.getDrawable(it.applicationContext, R.drawable.bc_btn_choice_blank)
                if (App.me.isEnterpriseUser() && filter2 != null) {
                    try {
                        filter2.colorFilter = PorterDuffColorFilter(
                            ColorUtils.shared.queryThemePrimaryColor(it),
                            PorterDuff.Mode.SRC_IN
                        )
                    } catch (e: Exception) {
                        Common.d("cannot filter enterprise color")
                    }
                }
                requireView().selectAllCheckBox.setCompoundDrawablesWithIntrinsicBounds(filter2, null, null, null)
            }
        }
        requireView().swipeRefreshContainerView.recyclerView.adapter?.notifyDataSetChanged()
    }

    private fun initEvent() {
        // Pull-to-refresh goes back to page 1, so the reply replaces the whole list.
        requireView().swipeRefreshContainerView.getSwipeRefreshView()?.setOnRefreshListener {
            requireView().swipeRefreshContainerView.getSwipeRefreshView()?.isRefreshing = true
            offset = 1
            onLoadData()
        }

        requireView().filterView.setOnClickListener {
            addProductListener?.onFiterAction()
        }

        requireView().swipeRefreshContainerView.recyclerView.setOnLoadMoreListener(object :
            OnLoadMoreListener {
            // Requests the next page and shows the loading view. hasNextPage is cleared after the
            // request, so shouldLoadMore stays false until setUpAddProductList reports again.
            override fun onLoadMore() {
                offset += 1
                requireView().swipeRefreshContainerView.getLoadingView().visibility = View.VISIBLE
                onLoadData()
                hasNextPage = false
            }

            override fun shouldLoadMore(): Boolean {
                return hasNextPage
            }
        })

        // The box flips its own selected state and reports the new value; its label and icon
        // change only when onChangeSelectState is called.
        requireView().selectAllCheckBox.setOnClickListener {
            it.isSelected = !it.isSelected
            addProductListener?.onSelectedAll(it.isSelected)
        }
    }

    fun enableSelectedAll(enable: Boolean) {
        requireView().selectAllCheckBox.visibility = if (enable) View.VISIBLE else View.GONE
    }

    // The reload flag is taken from the offset at request time, for example offset 1 gives true
    // and offset 2 gives false, and the next setUpAddProductList reads it.
    private fun onLoadData() {
        isReloadData = offset == 1
        addProductListener?.onLoadDataArray(offset)
    }

    // Each cell's callback expects a Pair of position Int and product. Any other payload returns
    // early, while a Pair holding other types throws from the casts.
    private fun onConfirmCell(products: List<SubCateProductModel>) {
        val cells = mutableListOf<CategoryProductNewCell>()
        for (i in products.indices) {
            val item = products[i]
            val cell = CategoryProductNewCell(item, object : SimpleCellInterface {
                override fun <T> callback(data: T) {
                    val tupleParams = data as? Pair<*, *> ?: return
                    onChangeItemState(
                        Pair(
                            tupleParams.first as Int,
                            tupleParams.second as SubCateProductModel
                        )
                    )
                }
            })
            cells.add(cell)
        }
        requireView().swipeRefreshContainerView.recyclerView.addCells(cells)
    }

    // Products already marked isAdded are ignored, so only products not yet added reach
    // didSelectedItem.
    private fun onChangeItemState(tupleParams: Pair<Int, SubCateProductModel>) {
        if (tupleParams.second.isAdded) return
        editItemTuple = tupleParams
        addProductListener?.didSelectedItem(tupleParams.second)
    }

    companion object {
        /**
         * Stores both flags as arguments, which onViewCreated reads back; by default it allows
         * multiple selection without select-all.
         */
        @JvmStatic
        fun newInstance(multipleSelect: Boolean = true, canSelectAll: Boolean = false) =
            SubCateAddProductListFragment()
                .apply {
                    arguments = Bundle().apply {
                        putBoolean("multipleSelect", multipleSelect)
                        putBoolean("canSelectAll", canSelectAll)
                    }
                }
    }

}
