/*
 * Binds one field of the ad detail form into a row. The content text and line count come from the
 * CreateAdDetailFormModel, then formCellType picks the title. The ad name and ad description types
 * set a localized title and show the bottom line. Any other type sets no title here and leaves the
 * line hidden.
 */
package com.garmerel.boutir.activity.facebook.FaceBookAd.cells

import android.content.Context
import android.graphics.Color
import android.view.View

import com.jaychang.srv.kae.SimpleCell
import com.jaychang.srv.kae.SimpleViewHolder
import com.garmerel.boutir.R
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.AdDetailFromCellType
import com.garmerel.boutir.activity.facebook.FaceBookAd.models.CreateAdDetailFormModel
import com.garmerel.boutir.utils.ColorUtils

import kotlinx.android.synthetic.main.cell_create_ad_detail_input_view.*

class CreateAdInputViewCell(data: CreateAdDetailFormModel) : SimpleCell<CreateAdDetailFormModel>(data) {

    // When true, onBindViewHolder hides the right icon.
    var isHiddenArrowImage = false

    override fun onBindViewHolder(holder: SimpleViewHolder, position: Int, context: Context, payload: Any?) {
        holder.itemInfoView.setShowRightIcon(item.isEdit)
        // Hidden on every bind so a reused holder does not keep the line from an earlier row; only
        // the two typed branches show it again.
        holder.bottomLineView.visibility = View.GONE

        holder.itemInfoView.setContentText(item.titleMessage)
        // White is the default for entered content; the empty ad name case below turns it grey.
        holder.itemInfoView.setContentColor(Color.WHITE)
        holder.itemInfoView.setContentLine(item.numberLine)
        holder.itemInfoView.setShowRightIcon(!isHiddenArrowImage)
        when (item.formCellType) {
            AdDetailFromCellType.writeAdName -> {
                holder.itemInfoView.setTitle(context.getString(R.string.TXT_Facebook_Create_Detail_Ad_Title))
                // Show the hint in grey while no ad name has been entered
                if (item.titleMessage.isNullOrEmpty()) {
                    holder.itemInfoView.setContentText(context.getString(R.string.TXT_Facebook_Create_Detail_Ad_Title_Hint))
                    holder.itemInfoView.setContentColor(ColorUtils.shared.getColor(context, R.color.greyCC))
                }

                holder.bottomLineView.visibility = View.VISIBLE
            }
            AdDetailFromCellType.writeAdDesc -> {
                holder.itemInfoView.setTitle(context.getString(R.string.TXT_Facebook_Create_Detail_Ad_Desc))
                holder.bottomLineView.visibility = View.VISIBLE
            }

            else -> {}
        }
    }

    override fun getLayoutRes(): Int {
        return R.layout.cell_create_ad_detail_input_view
    }
}
