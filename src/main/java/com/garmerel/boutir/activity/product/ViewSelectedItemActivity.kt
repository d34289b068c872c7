/*
 * Shows a list of products passed in through the intent, each in a pre-selected cell. Tapping a
 * cell adds or removes its product from selectedProducts and redraws only that row. The right
 * toolbar text hands the current list back to the caller, either as an activity result or by
 * posting it to LiveEventBus under the key from the "ResultCallbackKey" extra, and then closes.
 * The left icon closes without setting a result.
 */
package com.garmerel.boutir.activity.product

import android.content.Intent
import android.os.Bundle
import com.jaychang.srv.SimpleRecyclerView
import com.jeremyliao.liveeventbus.LiveEventBus
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.base.BasicActivity
import com.garmerel.boutir.activity.product.cell.ProductNewCell
import com.garmerel.boutir.activity.product.models.ProductModel
import com.garmerel.boutir.widget.NToolbar
import java.io.Serializable

class ViewSelectedItemActivity : BasicActivity() {

    companion object {
        const val SELECTEDITEMKEY = "SELECTEDITEMKEY"
    }

    override fun setLayout(): Int? {
        return R.layout.activity_view_selected_item
    }

    /**
     * Starts as the intent's products. Taps then remove or append entries, so order follows the
     * user's taps, and a re-selected product moves to the end.
     */
    var selectedProducts = mutableListOf<ProductModel>()
    /**
     * Read once, on first access. Null means the caller expects the list back as an activity
     * result rather than through the event bus.
     */
    private val resultCallbackKey: String? by lazy {
        intent.getStringExtra("ResultCallbackKey")
    }

    override fun onBindView(savedInstanceState: Bundle?) {
        initCommon()
        initEvent()
    }

    private fun initCommon() {
        (intent.getSerializableExtra(SELECTEDITEMKEY) as? List<*>)?.forEach { item ->
            selectedProducts.add(item as ProductModel)
        }

        onConfirmCell()
    }

    private fun initEvent() {
        findViewById<NToolbar>(R.id.toolbar).leftIconView.setOnClickListener {
            finish()
        }
        findViewById<NToolbar>(R.id.toolbar).rightTextView.setOnClickListener {
            if (resultCallbackKey == null) {
                val intent = Intent()
                // mutableListOf creates an ArrayList on the JVM, which is Serializable, so this
                // cast succeeds.
                intent.putExtra(SELECTEDITEMKEY, selectedProducts as Serializable)
                setResult(RESULT_OK, intent)
            } else {
                resultCallbackKey?.let {
                    LiveEventBus
                        .get(it, List::class.java)
                        .post(selectedProducts)
                }
            }
            finish()
        }
    }

    /**
     * Cells are built once from the initial list. Later taps change only selection state and never
     * add or remove rows.
     */
    private fun onConfirmCell() {
        val cells = mutableListOf<ProductNewCell>()
        selectedProducts.forEach { item ->
            ProductNewCell(item).let { cell ->
                cell.isSelected = true
                cell.showShareButton = false
                cell.showFullScreenButton = false
                // The lambda's item shadows the outer one and is the product that the cell
                // reports. Each lambda captures its own cell for the redraw.
                cell.onCellSelected = { item, isSelect ->
                    if (isSelect) {
                        selectedProducts.add(item)
                        onUpdateCellState(cell)
                    } else {
                        selectedProducts.remove(item)
                        onUpdateCellState(cell, false)
                    }
                }
                cells.add(cell)
            }
        }
        findViewById<SimpleRecyclerView>(R.id.recyclerView).addCells(cells)
    }

    private fun onUpdateCellState(cell: ProductNewCell, isSelected: Boolean = true) {
        val recyclerView = findViewById<SimpleRecyclerView>(R.id.recyclerView)
        // The row index comes from the cell's position in allCells. The payload 1 asks for a
        // partial rebind instead of a full one.
        val pos = recyclerView.allCells.indexOf(cell)
        cell.isSelected = isSelected
        findViewById<SimpleRecyclerView>(R.id.recyclerView)
            ?.adapter
            ?.notifyItemChanged(pos, 1)
    }


}
