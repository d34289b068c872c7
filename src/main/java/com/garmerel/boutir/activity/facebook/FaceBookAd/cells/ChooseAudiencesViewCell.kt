/*
 * Binds one AudienceItemModel into a list row. The info text is hidden, and every row shows the
 * item's name as its title. A leaf row shows its selected state, and any other row shows an arrow
 * image.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd.cells

import android.content.Context

import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.AudienceItemModel

import kotlinx.android.synthetic.main.cell_choose_audience_item.*

class ChooseAudiencesViewCell(data: AudienceItemModel) : SimpleCell<AudienceItemModel>(data) {

    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int, context: Context, payload: Any?) {
        holder.audienceItemView.isHiddenInfo = true
        // Only leaf rows reflect isSelected; non-leaf rows get the arrow image instead.
        if (item.isLeaf) {
            holder.audienceItemView.onChangeStates(item.isSelected)
        } else {
            holder.audienceItemView.rightImageView.setImageResource(R.drawable.as_btn_arrow)
        }

        holder.audienceItemView.title = item.itemName
    }

    override fun getLayoutRes(): Int {
        return R.layout.cell_choose_audience_item
    }
}
