/*
 * Numeric input row that binds a title, a starting value, a hint label and an optional input
 * filter, then reports typed quantities through quantityCallBack. A null value shows "0", and a
 * null label clears the hint. One TextWatcher belongs to each cell: it is added on bind and
 * removed on unbind, so a recycled EditText stops reporting to a cell it no longer shows. Text
 * that does not parse as an Int is reported as 1.
 */
package com.garmerel.boutir.activity.promotion.Cells

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText

import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.promotion.Models.OfferRequirementCellModel
import com.garmerel.boutir.utils.InputFilterMinMax
import com.garmerel.boutir.widget.theme.ThemeTextView

class OfferRequirementTextInputCell(val data: OfferRequirementCellModel): SimpleCell<OfferRequirementCellModel>(data) {

    var quantityCallBack: ((Int) -> Unit)? = null

    override fun getLayoutRes(): Int {
        return R.layout.cell_offer_requirement_text_input
    }

    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int, context: Context, payload: Any?) {
        holder.containerView.findViewById<ThemeTextView>(R.id.title).text = data.title
        // The text is set before this cell's watcher is attached, so filling in the stored value
        // does not call quantityCallBack.
        if (data.value != null) {
            holder.containerView.findViewById<AppCompatEditText>(R.id.input).setText(data.value)
        } else {
            holder.containerView.findViewById<AppCompatEditText>(R.id.input).setText("0")
        }

        // Removing first keeps the same watcher from being added twice when this cell is bound to
        // the same view again.
        holder.containerView.findViewById<AppCompatEditText>(R.id.input).removeTextChangedListener(quantityTextWatcher)
        holder.containerView.findViewById<AppCompatEditText>(R.id.input).addTextChangedListener(quantityTextWatcher)

        if (data.label != null) {
            holder.containerView.findViewById<TextView>(R.id.inputHint).text = data.label
        } else {
            holder.containerView.findViewById<TextView>(R.id.inputHint).text = ""
        }

        // The filter gets bounds 1 and maxLimit converted with toInt(); with no limit, the empty
        // array replaces every filter, including any set in the layout.
        if (data.maxLimit != null) {
            holder.containerView.findViewById<AppCompatEditText>(R.id.input).filters = arrayOf(InputFilterMinMax(1, data.maxLimit!!.toInt()))
        } else {
            holder.containerView.findViewById<AppCompatEditText>(R.id.input).filters = arrayOf()
        }
    }

    /**
     * Pairs with the add in onBindViewHolder, so edits on a reused view never reach this cell's
     * callback.
     */
    override fun onUnbindViewHolder(holder: SimpleViewHolder) {
        super.onUnbindViewHolder(holder)
        holder.containerView.findViewById<AppCompatEditText>(R.id.input).removeTextChangedListener(quantityTextWatcher)
    }

    /**
     * Created once per cell, so removeTextChangedListener finds the same instance that was added.
     */
    private val quantityTextWatcher = object: TextWatcher{
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // Runs on every edit; e.g. " 12 " gives 12, while "" or "abc" gives null and is
            // reported as 1.
            var quantity = s.toString().trim().toIntOrNull()
            quantityCallBack?.invoke(quantity ?: 1)
        }

        // Only onTextChanged does work; the other two methods exist because the interface requires
        // them.
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun afterTextChanged(s: Editable?) {
        }
    }
}
