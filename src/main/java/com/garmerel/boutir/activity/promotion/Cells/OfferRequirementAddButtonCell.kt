/*
 * Renders a row with one tappable TextView that shows the model's title and passes taps to
 * buttonCallBack. The button starts as Outline and keeps its layout styling. setButtonFillColor
 * switches it to Fill and stores fill and text colors. The optional backgroundColor tints the
 * whole row. All styling is read only in onBindViewHolder, so the setters must run before the cell
 * is bound, or the cell must be rebound.
 */
package com.garmerel.boutir.activity.promotion.Cells

import android.content.Context
import android.graphics.Color
import android.widget.TextView

import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.promotion.Models.OfferRequirementCellModel

class OfferRequirementAddButtonCell(val data: OfferRequirementCellModel) : SimpleCell<OfferRequirementCellModel>(data) {

    /**
     * Null leaves the row's layout background as it is; any value is applied to the whole
     * container on bind.
     */
    var backgroundColor: Int? = null
    var buttonCallBack: (() -> Unit)? = null
    private var buttonFillColor: Int? = null
    private var buttonType: ButtonType = ButtonType.Outline
    private var buttonTextColor: Int = Color.WHITE
    override fun getLayoutRes(): Int {
        return R.layout.cell_offer_requirement_add_button
    }

    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int, context: Context, payload: Any?) {
        holder.containerView.findViewById<TextView>(R.id.addBtn).text = data.title
        // Setting the listener on every bind replaces the old one, so a recycled view calls this
        // cell's callback.
        holder.containerView.findViewById<TextView>(R.id.addBtn).setOnClickListener {
            buttonCallBack?.invoke()
        }

        this.backgroundColor?.let { color ->
            holder.containerView.setBackgroundColor(color)
        }

        // A local copy lets the null check below smart-cast the mutable property to a non-null
        // Int.
        val buttonFillColor = buttonFillColor
        if (buttonType == ButtonType.Fill && buttonFillColor != null) {
            holder.containerView.findViewById<TextView>(R.id.addBtn).setBackgroundColor(buttonFillColor)
            holder.containerView.findViewById<TextView>(R.id.addBtn).setTextColor(buttonTextColor)
        }
    }

    /**
     * Sets type and both colors together, so Fill always has a text color; e.g. (Color.RED,
     * Color.WHITE) gives a red button with white text on the next bind.
     */
    fun setButtonFillColor(color: Int, textColor: Int) {
        this.buttonType = ButtonType.Fill
        this.buttonFillColor = color
        this.buttonTextColor = textColor
    }

    enum class ButtonType {
        Fill,
        Outline
    }
}
