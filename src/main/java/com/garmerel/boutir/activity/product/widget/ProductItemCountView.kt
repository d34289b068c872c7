/*
 * Popup menu anchored under a view, listing titles with optional icons as MenuItemCell rows in a
 * vertical list. A tapped row first dismisses the popup, then passes its title to didSelectedItem.
 * The host window is dimmed to 0.7 alpha while the popup shows. The dismiss listener restores full
 * alpha, however the popup closes.
 */
package com.garmerel.boutir.activity.product.widget

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.PopupWindow
import com.jaychang.srv.SimpleCell
import com.garmerel.boutir.R
import kotlinx.android.synthetic.main.widget_product_item_count.view.*

class ProductItemCountView(activity: Activity, titles: List<String>, icons: List<Any?>? = null): PopupWindow(activity) {
    // Receives the selected title; if it is null, taps only dismiss the popup.
    var didSelectedItem : ((String) -> Unit)? = null

    // Kept for dimming and restoring the host window's alpha.
    private var activity : Activity? = null

    init {
        this.activity = activity
        createView(activity, titles, icons)
    }

    fun showMenu(targetView: View, xOff : Int? = null, yOff : Int? = null, gravity: Int? = null) {
        // Gravity is used only when both offsets are also given; offsets alone use the default
        // gravity, and a gravity without both offsets is ignored.
        if (xOff != null && yOff != null && gravity != null) {
            showAsDropDown(targetView, xOff, yOff, gravity)
        } else {
            if (xOff != null && yOff != null) {
                showAsDropDown(targetView, xOff, yOff)
            } else {
                showAsDropDown(targetView)
            }
        }

        // Dimming comes after showAsDropDown, so it applies only once the popup is on screen.
        backgroundAlpha(0.7f)
    }

    private fun createView(activity: Activity, titles: List<String>, icons: List<Any?>? = null) {
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.widget_product_item_count, null)
        contentView = view

        view.recycleView.useLinearVerticalMode()
        view.recycleView.setHasFixedSize(true)

        val cells = ArrayList<MenuItemCell>()
        // Without icons, every row gets a null image, so MenuItemCell hides its ImageView.
        if (icons == null) {
            for (title in titles) {
                val cell = MenuItemCell(Pair(title, null))
                cell.setOnCellClickListener(object : SimpleCell.OnCellClickListener<Pair<String, Any?>> {
                    override fun onCellClicked(item: Pair<String, Any?>) {
                        // Dismissing before the callback runs means the window alpha is already
                        // restored when the caller reacts.
                        dismiss()
                        didSelectedItem?.invoke(item.first)
                    }
                })
                cells.add(cell)
            }
        } else {
            // Rows are built only when the lists match one-to-one, e.g. three titles with three
            // icons; otherwise no cells are added and the popup opens empty.
            if (titles.size == icons.size) {
                for ((index, title) in titles.withIndex()) {
                    val cell = MenuItemCell(Pair(title, icons[index]))
                    cell.setOnCellClickListener(object : SimpleCell.OnCellClickListener<Pair<String, Any?>> {
                        override fun onCellClicked(item: Pair<String, Any?>) {
                            dismiss()
                            didSelectedItem?.invoke(item.first)
                        }
                    })
                    cells.add(cell)
                }
            }
        }

        view.recycleView.requestFocus()
        view.recycleView.isClickable = true
        view.recycleView.addCells(cells)

        // Restores full alpha on every kind of dismiss, including outside touches, not only after
        // a row tap.
        setOnDismissListener {
            backgroundAlpha(1f)
        }
    }

    private fun backgroundAlpha(bgAlpha: Float) {
        val lp = activity?.window?.attributes
        lp?.alpha = bgAlpha
        activity?.window?.attributes = lp
    }
}
