/*
 * Shows the products chosen so far. The list is rebuilt in full by setSelectedProducts or trimmed
 * one row at a time by onRemoveUnSelectedData, and an empty message appears whenever no cells
 * remain. Tapping a cell passes its product to the SimpleCellInterface given through setCallback;
 * the fragment itself changes nothing on a tap. The callback is read when the tap happens, so it
 * may be set before or after the cells are built.
 */
package com.garmerel.boutir.activity.product.category

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.jaychang.srv.SimpleCell
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicFragment
import com.garmerel.boutir.activity.product.category.cell.CategoryProductNewCell
import com.garmerel.boutir.activity.product.category.models.SimpleCellInterface
import com.garmerel.boutir.activity.product.category.models.SubCateProductModel
import com.garmerel.boutir.widget.theme.ThemeTextView
import kotlinx.android.synthetic.main.page_sub_cate_selected_product_list.view.*

class SubCateAddProductSelectedFragment : BasicFragment() {

    private var mListener: SimpleCellInterface? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.page_sub_cate_selected_product_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initCommon()
    }

    // All cells are cleared before adding, so passing the full current selection never duplicates
    // rows; an empty list leaves only the empty message.
    fun setSelectedProducts(selectedProducts: List<SubCateProductModel>) {
        requireView().recyclerView.removeAllCells()
        onConfirmCell(selectedProducts)
    }

    // Matches on productItem.itemId rather than object identity, so a different instance of the
    // same product still removes its row. When nothing matches, the list is unchanged, but the
    // adapter and empty message are still refreshed. Every cell's item is cast to
    // SubCateProductModel.
    fun onRemoveUnSelectedData(removeItem: SubCateProductModel) {
        val removeCell = requireView().recyclerView.allCells.find { (it.item as SubCateProductModel).productItem.itemId == removeItem.productItem.itemId }
        removeCell?.let{
            requireView().recyclerView.allCells.remove(removeCell)
        }
        requireView().recyclerView.adapter?.notifyDataSetChanged()

        requireView().emptyTextView.visibility =
            if (requireView().recyclerView.isEmpty()) View.VISIBLE else View.GONE
    }

    fun setCallback(mListener: SimpleCellInterface?) {
        this.mListener = mListener
    }

    // The empty message joins two string resources; nothing is set when mContext is null.
    private fun initCommon() {
        if (mContext != null) {
            val viewProdductCount = requireView().findViewById<ThemeTextView>(R.id.emptyTextView)
            viewProdductCount.text =
                getString(R.string.TXT_STORE_No_Product) + getString(R.string.TXT_Promotion_Campaign_Edit_Date_Select)
        }
    }

    // Cells get no SimpleCellInterface of their own. Instead, a click listener forwards the tapped
    // product to mListener, and the empty message is updated after the cells are added.
    private fun onConfirmCell(products: List<SubCateProductModel>) {
        val cells = mutableListOf<CategoryProductNewCell>()

        for (i in products.indices) {
            val item = products[i]
            val cell = CategoryProductNewCell(item, null)
            cell.setOnCellClickListener(object : SimpleCell.OnCellClickListener<SubCateProductModel> {
                override fun onCellClicked(item: SubCateProductModel) {
                    mListener?.callback(item)
                }

            })
            cells.add(cell)
        }
        requireView().recyclerView.addCells(cells)
        requireView().emptyTextView.visibility =
            if (requireView().recyclerView.isEmpty()) View.VISIBLE else View.GONE
    }

    companion object {
        @JvmStatic
        fun newInstance(): SubCateAddProductSelectedFragment {
            return SubCateAddProductSelectedFragment()
        }
    }

}
