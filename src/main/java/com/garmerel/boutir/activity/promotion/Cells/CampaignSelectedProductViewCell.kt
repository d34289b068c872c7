/*
 * Binds one selected campaign product, taken from the model's option, into a list row showing its
 * image, name, option summary and an editable quantity. The host sets optionCallBack and
 * quantityCallBack; the option button invokes the first, and each edit of the quantity field
 * invokes the second with the parsed number. The text watcher is attached on bind and detached on
 * unbind, so a recycled row stops reporting to this cell.
 */
package com.garmerel.boutir.activity.promotion.Cells

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import androidx.core.view.isVisible
import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.promotion.Models.OfferRequirementCellModel
import com.garmerel.boutir.utils.ImageUtils
import com.garmerel.boutir.utils.InputFilterMinMax
import kotlinx.android.synthetic.main.cell_campaign_selected_prodcut.view.*

class CampaignSelectedProductViewCell(val data: OfferRequirementCellModel): SimpleCell<OfferRequirementCellModel>(data) {
    // Invoked with no arguments when the option button is tapped; while it is null the tap does
    // nothing.
    var optionCallBack: (() -> Unit)? = null
    var quantityCallBack: ((Int) -> Unit)? = null

    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int, context: Context, payload: Any?) {
        // With a null or empty URL no load is started and the photo view is left as it was.
        if (!data.option!!.imageUrl.isNullOrEmpty()) {
            holder.containerView.photoView.let {
                ImageUtils.load(data.option!!.imageUrl, it, ImageUtils.ImageType.raw)
            }
        }
        holder.containerView.productOptionView.isVisible = data.option!!.optionDetails.isNotEmpty()
        holder.containerView.productNameView.text = data.option!!.name
        // Any selected option switches the label from the select text to the edit text.
        holder.containerView.productOptionView.text = if (data.option!!.selectedOptions.isNotEmpty())
                                                context.getText(R.string.TXT_Promotion_Campaign_Product_Option_Edit)
                                            else
                                                context.getText(R.string.TXT_Promotion_Campaign_Product_Option_Select)
        // The current quantity is written before the watcher is attached, so filling the field
        // here does not report a change through quantityCallBack.
        holder.containerView.itemsInput.setText(data.option!!.quantity.toString())
        holder.containerView.itemsInput.addTextChangedListener(quantityTextWatcher)
        holder.containerView.itemsInput.filters = arrayOf(InputFilterMinMax(1, 100))
        // Selected option names are stacked one per line, and the label is hidden when there are
        // none.
        holder.containerView.optionLabel.text = data.option!!.selectedOptionNames.joinToString("\n")
        holder.containerView.optionLabel.isVisible = data.option!!.selectedOptionNames.isNotEmpty()

        holder.containerView.productOptionView.setOnClickListener {
            optionCallBack?.invoke()
        }
    }

    override fun onUnbindViewHolder(holder: SimpleViewHolder) {
        super.onUnbindViewHolder(holder)
        // Detaching here stops the watcher from reacting to edits once the view is bound to
        // another cell.
        holder.containerView.itemsInput.removeTextChangedListener(quantityTextWatcher)
    }

    override fun getLayoutRes(): Int = R.layout.cell_campaign_selected_prodcut

    private var quantityTextWatcher: TextWatcher = object: TextWatcher {
        override fun afterTextChanged(s: Editable?) {
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // Surrounding spaces are trimmed before parsing, so " 7 " reports 7 and "12" reports
            // 12.
            val text = s.toString().trim()
            // Input that is not a number counts as a quantity of 1
            quantityCallBack?.invoke(text.toIntOrNull() ?: 1)
        }

    }
}
