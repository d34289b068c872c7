/*
 * Section header cell that shows either a radio button or a toggle switch, chosen by the model's
 * type, and hides the other. Both views get the same title and selected state, so the visible one
 * always matches the model. Radio taps call checkCallBack with no argument. Switch changes call
 * switchCallBack with the new checked value. The cell never writes back to data.isSelected, so
 * callers must update the model and rebind to change what is shown.
 */
package com.garmerel.boutir.activity.promotion.Cells

import android.content.Context
import android.view.View

import androidx.appcompat.widget.AppCompatRadioButton

import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.promotion.Models.OfferRequirementHeaderModel
import com.garmerel.boutir.widget.custom.InfoSwitchView

class OfferRequirementHeaderView(val data: OfferRequirementHeaderModel): SimpleCell<OfferRequirementHeaderModel>(data) {

    var checkCallBack: (() -> Unit)? = null
    var switchCallBack: ((Boolean) -> Unit)? = null

    override fun getLayoutRes(): Int {
        return R.layout.cell_header_offer_requirement
    }

    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int, context: Context, payload: Any?) {
        // A titleResource of 0 means no title: the radio and switch keep their layout text, and
        // the switch's left container is not hidden.
        if (data.titleResource != 0) {
            holder.containerView.findViewById<AppCompatRadioButton>(R.id.radioSingle).text = context.getString(data.titleResource)
            holder.containerView.findViewById<InfoSwitchView>(R.id.switchView).getLeftContainer().visibility = View.GONE
            holder.containerView.findViewById<InfoSwitchView>(R.id.switchView).getSwitchView().text = context.getString(data.titleResource)
        }
        // Type radio shows only radioSingle and type toggle shows only switchView; any other type
        // hides both.
        holder.containerView.findViewById<AppCompatRadioButton>(R.id.radioSingle).visibility = if (data.type == OfferRequirementHeaderModel.SectionHeaderType.radio) View.VISIBLE else View.GONE
        holder.containerView.findViewById<InfoSwitchView>(R.id.switchView).visibility = if (data.type == OfferRequirementHeaderModel.SectionHeaderType.toggle) View.VISIBLE else View.GONE
        holder.containerView.findViewById<AppCompatRadioButton>(R.id.radioSingle).isChecked = data.isSelected
        holder.containerView.findViewById<InfoSwitchView>(R.id.switchView).setChecked(data.isSelected)
        holder.containerView.findViewById<AppCompatRadioButton>(R.id.radioSingle).setOnClickListener {
            checkCallBack?.invoke()
        }

        // Assigned again on each bind, so a recycled switch reports to this cell's callback.
        holder.containerView.findViewById<InfoSwitchView>(R.id.switchView).getSwitchView().setOnCheckedChangeListener { _, isChecked ->
            switchCallBack?.invoke(isChecked)
        }
    }
}
